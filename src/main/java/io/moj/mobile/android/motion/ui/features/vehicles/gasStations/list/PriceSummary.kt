/*
 * Price statistics for stations; the default averageRange is 0F..0F, against which any positive
 * price rates HIGH.
 */
package io.moj.mobile.android.motion.ui.features.vehicles.gasStations.list

data class PriceSummary(
    val min: Float = 0F,
    val max: Float = 0F,
    val count: Int = 0,
    val averageRange: ClosedFloatingPointRange<Float> = 0F..0F

)

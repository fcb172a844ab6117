package io.moj.mobile.android.motion.util

import io.moj.java.sdk.model.Trip
import io.moj.java.sdk.model.enums.DistanceUnit
import io.moj.java.sdk.model.enums.SpeedUnit
import io.moj.mobile.android.motion.data.util.UnitConversionManager

/** The trip's length in the user's distance unit; 0 when unknown. */
fun Trip.getConvertedDistance(unitManager: UnitConversionManager): Float = unitManager.convert(distance)

/** The trip's average speed (length over duration) in the user's speed unit; 0 when unknown. */
fun Trip.getAverageSpeed(unitManager: UnitConversionManager): Float {
    val hours = (duration ?: 0L) / 3_600_000f
    if (hours <= 0f) return 0f
    val kilometers = distance?.let { d ->
        when {
            d.distanceUnit != null && d.value != null -> d.distanceUnit.convertTo(DistanceUnit.KILOMETERS).convert(d.value)
            d.baseValue != null -> (d.baseDistanceUnit ?: DistanceUnit.KILOMETERS).convertTo(DistanceUnit.KILOMETERS).convert(d.baseValue)
            else -> null
        }
    } ?: return 0f
    return unitManager.getConverter(SpeedUnit.KILOMETERS_PER_HOUR).convert(kilometers / hours)
}

@JvmName("averageSpeedOf")
fun getAverageSpeed(trip: Trip, unitManager: UnitConversionManager): Float = trip.getAverageSpeed(unitManager)

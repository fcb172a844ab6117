/*
 * Rates a fuel price against a PriceSummary's average band as high, average or good, each with a
 * label, text color and background resource.
 */
package io.moj.mobile.android.motion.ui.features.vehicles.gasStations.list

import androidx.annotation.ColorRes
import androidx.annotation.DrawableRes
import androidx.annotation.StringRes
import io.moj.mobile.android.motion.R

enum class PriceIndicator(
    @StringRes val nameRes: Int,
    @ColorRes val nameColorRes: Int,
    @DrawableRes val backgroundRes: Int
) {
    HIGH(
        R.string.gas_stations_price_high,
        R.color.red,
        R.drawable.background_gas_station_price_high
    ),
    AVERAGE(
        R.string.gas_stations_price_average,
        R.color.pumpkin_orange,
        R.drawable.background_gas_station_price_average
    ),
    GOOD(
        R.string.gas_stations_price_good,
        android.R.color.white,
        R.drawable.background_gas_station_price_good
    );

    companion object {
        /**
         * Above the range end gives HIGH, below its start gives GOOD, and inside or on either
         * bound gives AVERAGE. With a range of 3.0..3.5, a price of 3.6 gives HIGH, 2.9 gives GOOD
         * and 3.5 gives AVERAGE. A null price or summary also gives AVERAGE.
         */
        fun valueOf(value: Float?, priceSummary: PriceSummary?): PriceIndicator {
            val averageRange = priceSummary?.averageRange
            return if (value != null && averageRange != null) {
                val average = averageRange.endInclusive
                when {
                    value > average -> HIGH
                    value < averageRange.start -> GOOD
                    else -> AVERAGE
                }
            } else {
                AVERAGE
            }
        }
    }
}

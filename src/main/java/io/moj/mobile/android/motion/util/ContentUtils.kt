package io.moj.mobile.android.motion.util

import android.content.Context
import android.text.format.DateUtils
import androidx.annotation.StringRes
import io.moj.java.sdk.model.enums.DistanceUnit
import io.moj.java.sdk.model.enums.FuelEfficiencyUnit
import io.moj.java.sdk.model.enums.SpeedUnit
import io.moj.mobile.android.motion.R
import io.moj.mobile.android.motion.data.util.UnitConversionManager
import java.math.BigDecimal
import java.math.RoundingMode
import java.text.DecimalFormat
import java.text.DecimalFormatSymbols
import java.util.Locale

/**
 * Formatting of values for display: numbers, unit labels and dates.
 */
object ContentUtils {

    /**
     * The value rounded to at most maxDecimals decimals and shown with at least minDecimals
     * (trailing zeros beyond those are dropped): (45.63, 1) gives "45.6", (45.0, 1) gives "45".
     * step rounds the last decimal to a multiple of it: (0.073, 2, 2, 5.0) gives "0.05". A
     * missing value is 0. The device's language picks the decimal separator.
     */
    @JvmStatic
    @JvmOverloads
    fun roundForSignificance(value: Float?, maxDecimals: Int, minDecimals: Int = 0, step: Double = 1.0): String {
        val decimals = maxDecimals.coerceAtLeast(0)
        val unit = BigDecimal.ONE.movePointLeft(decimals).multiply(BigDecimal.valueOf(step))
        val number = BigDecimal(((value ?: 0f).takeUnless { it.isNaN() || it.isInfinite() } ?: 0f).toString())
        val rounded = if (unit.signum() > 0) {
            number.divide(unit, 0, RoundingMode.HALF_UP).multiply(unit).setScale(decimals, RoundingMode.HALF_UP)
        } else {
            number.setScale(decimals, RoundingMode.HALF_UP)
        }
        val format = DecimalFormat("0", DecimalFormatSymbols.getInstance(Locale.getDefault())).apply {
            minimumFractionDigits = minDecimals.coerceIn(0, decimals)
            maximumFractionDigits = decimals
            isGroupingUsed = false
        }
        return format.format(rounded)
    }

    @StringRes
    @JvmStatic
    fun getLabel(unit: DistanceUnit?): Int = when (unit) {
        DistanceUnit.MILES -> R.string.mi
        DistanceUnit.METERS -> R.string.unit_label_meters
        else -> R.string.km
    }

    @JvmStatic
    fun getLabel(context: Context, unit: DistanceUnit?): String = context.getString(getLabel(unit))

    @StringRes
    @JvmStatic
    fun getLabel(unit: SpeedUnit?): Int = if (unit == SpeedUnit.MILES_PER_HOUR) R.string.mph else R.string.kmph

    @StringRes
    @JvmStatic
    fun getLabel(unit: UnitConversionManager.VolumeUnit?): Int =
        if (unit == UnitConversionManager.VolumeUnit.GALLONS) R.string.unit_label_volume_gallons else R.string.unit_label_volume_liters

    @StringRes
    @JvmStatic
    fun getLabel(unit: FuelEfficiencyUnit?): Int =
        if (unit == FuelEfficiencyUnit.MPG) R.string.unit_label_fuel_efficiency_mpg else R.string.unit_label_fuel_efficiency_l_100km

    /** The day of a trip, e.g. "Mon, Jan 5"; empty without a time. */
    @JvmStatic
    fun formatTripDate(context: Context, millis: Long?): String {
        millis ?: return ""
        return DateUtils.formatDateTime(
            context, millis,
            DateUtils.FORMAT_SHOW_DATE or DateUtils.FORMAT_SHOW_WEEKDAY or DateUtils.FORMAT_ABBREV_ALL
        )
    }

    /** Month and day in numbers, e.g. "1/5" (chart axes). */
    @JvmStatic
    fun formatMonthDayNumeric(context: Context, millis: Long): String =
        DateUtils.formatDateTime(context, millis, DateUtils.FORMAT_NUMERIC_DATE or DateUtils.FORMAT_NO_YEAR)
}

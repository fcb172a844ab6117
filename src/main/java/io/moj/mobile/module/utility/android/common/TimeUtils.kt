package io.moj.mobile.module.utility.android.common

import android.content.Context
import android.icu.text.MeasureFormat
import android.icu.util.Measure
import android.icu.util.MeasureUnit
import android.os.Build
import android.text.format.DateFormat
import android.text.format.DateUtils

import io.moj.mobile.module.utility.android.os.ResourceUtils

import org.joda.time.DateTime
import org.joda.time.format.DateTimeFormat
import org.joda.time.format.DateTimeFormatter

import java.util.Date
import java.util.concurrent.TimeUnit

/**
 * Times as the screens show them, in the device's time zone and the context's locale.
 */
object TimeUtils {

    /**
     * How long ago (or ahead) the time is, to the minute: "Just now"/"0 minutes ago", "5 minutes
     * ago", "2 hours ago", "Yesterday", then dates. The context is not needed for the text.
     */
    fun getRelativeTimeSpanString(context: Context?, timestamp: Long): CharSequence =
        DateUtils.getRelativeTimeSpanString(timestamp, System.currentTimeMillis(), DateUtils.MINUTE_IN_MILLIS)

    /**
     * Formats a time of day the way the device shows the clock: "14:05" with the 24-hour setting,
     * otherwise "2:05 PM" (in the context's locale).
     */
    fun getTimeLocaleFormatterTimestamp(context: Context): DateTimeFormatter {
        val pattern = if (DateFormat.is24HourFormat(context)) "HH:mm" else "h:mm a"
        return DateTimeFormat.forPattern(pattern).withLocale(ResourceUtils.getLocale(context))
    }

    /** The time of day of the timestamp, as [getTimeLocaleFormatterTimestamp] formats it. */
    fun formatTime(context: Context, timestamp: Long): String =
        getTimeLocaleFormatterTimestamp(context).print(timestamp)

    /** The date of the timestamp in the locale's medium style, such as "Jan 5, 2024". */
    fun formatServerTimestampMedium(context: Context, timestamp: Long): String =
        java.text.DateFormat.getDateInstance(java.text.DateFormat.MEDIUM, ResourceUtils.getLocale(context))
            .format(Date(timestamp))

    /**
     * A duration in seconds as days, hours and minutes in the locale's short units, leaving out
     * leading zero parts and seconds: 3725 gives "1 hr, 2 min", 90061 "1 day, 1 hr, 1 min", and
     * anything under a minute "0 min". Before API 24 the units are symbols: "1h 2min".
     */
    fun convertDurationToDaysHoursMinutes(context: Context, durationSeconds: Float): String {
        val totalMinutes = TimeUnit.SECONDS.toMinutes(durationSeconds.toLong().coerceAtLeast(0))
        val days = totalMinutes / (24 * 60)
        val hours = totalMinutes / 60 % 24
        val minutes = totalMinutes % 60

        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.N) {
            // android.icu exists from API 24; older releases get unit symbols.
            return when {
                days > 0 -> "${days}d ${hours}h ${minutes}min"
                hours > 0 -> "${hours}h ${minutes}min"
                else -> "${minutes}min"
            }
        }

        val parts = ArrayList<Measure>()
        if (days > 0) parts.add(Measure(days, MeasureUnit.DAY))
        if (days > 0 || hours > 0) parts.add(Measure(hours, MeasureUnit.HOUR))
        parts.add(Measure(minutes, MeasureUnit.MINUTE))

        return MeasureFormat.getInstance(ResourceUtils.getLocale(context), MeasureFormat.FormatWidth.SHORT)
            .formatMeasures(*parts.toTypedArray())
    }

    /** Local midnight at the start of the timestamp's day, in millis. */
    fun getBeginningOfDay(timestamp: Long): Long = DateTime(timestamp).withTimeAtStartOfDay().millis

    /** The last millisecond of today, local time. */
    fun getEndOfToday(): DateTime = DateTime.now().withTimeAtStartOfDay().plusDays(1).minusMillis(1)
}

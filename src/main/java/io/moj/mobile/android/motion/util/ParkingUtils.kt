package io.moj.mobile.android.motion.util

import android.content.Context
import io.moj.mobile.android.motion.R
import java.util.concurrent.TimeUnit

object ParkingUtils {

    /**
     * The time between two epoch-millisecond stamps in whole minutes, as "2 h 10 min", "2 h" or
     * "45 min" (a negative span counts as 0).
     */
    fun getParkingDurationString(context: Context, startTimestamp: Long, endTimestamp: Long): String {
        val minutes = TimeUnit.MILLISECONDS.toMinutes((endTimestamp - startTimestamp).coerceAtLeast(0L))
        val hours = (minutes / 60).toInt()
        val rest = (minutes % 60).toInt()
        return when {
            hours == 0 -> context.getString(R.string.parking_duration_minutes, rest)
            rest == 0 -> context.getString(R.string.parking_duration_hours, hours)
            else -> context.getString(R.string.parking_duration_hours_minutes, hours, rest)
        }
    }
}

/*
 * Checks, under the US English locale set by the Robolectric config, that TimeUtils renders
 * relative spans, clock times under both 12- and 24-hour settings, and medium dates. It also
 * checks day, hour and minute durations, the day-bound helpers, and the lcm extension on integer
 * lists.
 */
package io.moj.mobile.module.utility.android.common

import android.content.Context
import android.provider.Settings
import org.robolectric.RuntimeEnvironment
import org.joda.time.DateTime
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config

@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "en-rUS")
class TimeUtilsTest {

    private val context: Context = RuntimeEnvironment.getApplication()

    @Test
    fun relativeTimesAndTimesOfDay() {
        val now = System.currentTimeMillis()
        // A null context is passed here and a real one on the next line, and both calls are
        // expected to give the English phrase.
        assertEquals("5 minutes ago", TimeUtils.getRelativeTimeSpanString(null, now - 5 * 60_000L).toString())
        assertEquals("2 hours ago", TimeUtils.getRelativeTimeSpanString(context, now - 2 * 3_600_000L).toString())

        val afternoon = DateTime(2024, 3, 5, 14, 5).millis
        // The 12/24 setting is written just before each formatTime call, so the same instant reads
        // as 14:05 and then as 2:05 PM.
        Settings.System.putString(context.contentResolver, Settings.System.TIME_12_24, "24")
        assertEquals("14:05", TimeUtils.formatTime(context, afternoon))
        Settings.System.putString(context.contentResolver, Settings.System.TIME_12_24, "12")
        assertEquals("2:05 PM", TimeUtils.formatTime(context, afternoon))
        assertEquals("Mar 5, 2024", TimeUtils.formatServerTimestampMedium(context, afternoon))
    }

    @Test
    fun durationsAndDayBounds() {
        // The argument is in seconds, and leftover seconds are dropped: 59 seconds gives 0 min.
        assertEquals("0 min", TimeUtils.convertDurationToDaysHoursMinutes(context, 59f))
        // 3725 seconds is 3600 + 120 + 5, so 1 hr and 2 min remain once the 5 seconds are dropped.
        assertEquals("1 hr, 2 min", TimeUtils.convertDurationToDaysHoursMinutes(context, 3725f))
        // 90061 seconds is 86400 + 3600 + 60 + 1, so one of each unit.
        assertEquals("1 day, 1 hr, 1 min", TimeUtils.convertDurationToDaysHoursMinutes(context, 90061f))

        val afternoon = DateTime(2024, 3, 5, 14, 5)
        assertEquals(DateTime(2024, 3, 5, 0, 0).millis, TimeUtils.getBeginningOfDay(afternoon.millis))
        // The end of today is one millisecond before the next local midnight.
        assertEquals(DateTime.now().withTimeAtStartOfDay().plusDays(1).millis - 1, TimeUtils.getEndOfToday().millis)
        assertEquals(6, listOf(2, 3).lcm())
        // The 4 already covers 2 and 1, so the result stays 4.
        assertEquals(4, listOf(2, 4, 1).lcm())
    }
}

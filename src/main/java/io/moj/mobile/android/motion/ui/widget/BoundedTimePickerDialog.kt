package io.moj.mobile.android.motion.ui.widget

import android.app.TimePickerDialog
import android.content.Context
import android.widget.TimePicker
import org.joda.time.DateTime

/**
 * A time picker for the day of [iniTimestamp] whose time must fall between [after] and [before]
 * (timestamps in milliseconds; 0 for no bound). A time earlier than [after] is turned back and
 * reported to the [OnHourSelectionListener] (onPastTimeSelected); one later than [before] is
 * turned back to the last time allowed.
 */
class BoundedTimePickerDialog(
    context: Context,
    themeResId: Int,
    listener: OnTimeSetListener?,
    hourOfDay: Int,
    minute: Int,
    is24HourView: Boolean,
    private val before: Long,
    private val after: Long,
    private val iniTimestamp: Long
) : TimePickerDialog(context, themeResId, listener, hourOfDay, minute, is24HourView) {

    interface OnHourSelectionListener {
        fun onPastTimeSelected()
    }

    private var onHourSelectionListener: OnHourSelectionListener? = null
    private var lastHour = hourOfDay
    private var lastMinute = minute

    fun setOnHourSelectionListener(listener: OnHourSelectionListener?) {
        onHourSelectionListener = listener
    }

    override fun onTimeChanged(view: TimePicker, hourOfDay: Int, minute: Int) {
        super.onTimeChanged(view, hourOfDay, minute)
        val time = timestampOf(hourOfDay, minute)
        when {
            after > 0 && time < after -> {
                updateTime(lastHour, lastMinute)
                onHourSelectionListener?.onPastTimeSelected()
            }
            before > 0 && time > before -> {
                val latest = DateTime(before)
                updateTime(latest.hourOfDay, latest.minuteOfHour)
            }
            else -> {
                lastHour = hourOfDay
                lastMinute = minute
            }
        }
    }

    /** The time of day on the day of iniTimestamp, in milliseconds. */
    fun timestampOf(hourOfDay: Int, minute: Int): Long =
        DateTime(iniTimestamp).withTime(hourOfDay, minute, 0, 0).millis
}

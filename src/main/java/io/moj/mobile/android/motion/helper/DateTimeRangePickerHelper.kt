package io.moj.mobile.android.motion.helper

import android.content.Intent
import androidx.fragment.app.Fragment
import androidx.fragment.app.FragmentManager
import io.moj.mobile.android.motion.R
import io.moj.mobile.android.motion.ui.shared.DatePickerDialogFragment
import io.moj.mobile.android.motion.ui.shared.TimePickerDialogFragment

/**
 * Asks for the end of a time range that starts at [startTimestampInMillis]: an end day (not before
 * the start day), then a time on that day (not before the start). The pickers answer the target
 * fragment, which hands their results to [onActivityResult]; subclasses decide the steps and tell
 * the [listener].
 */
open class DateTimeRangePickerHelper(
    protected val fragmentManager: FragmentManager,
    var targetFragment: Fragment
) {

    interface Listener {
        fun onDateTimeRangeSelected(startTimestampInMillis: Long, durationInMillis: Long)
        fun onStartDateCancelled()
    }

    var listener: Listener? = null
    var startTimestampInMillis: Long = 0L
    var durationInMillis: Long = 0L

    /** Called from the target's onResume, with the (possibly recreated) target. */
    open fun onResume(targetFragment: Fragment) {
        this.targetFragment = targetFragment
    }

    /** Called from the target's onActivityResult. */
    open fun onActivityResult(requestCode: Int, responseCode: Int, data: Intent?) {}

    /** The day picker, opened on the current end. */
    protected fun launchEndDatePicker(requestCode: Int, tag: String) {
        val title = targetFragment.requireContext().getString(R.string.date_time_range_end_date)
        DatePickerDialogFragment.newInstance(title, startTimestampInMillis + durationInMillis, startTimestampInMillis..Long.MAX_VALUE).apply {
            @Suppress("DEPRECATION")
            setTargetFragment(targetFragment, requestCode)
        }.show(fragmentManager, tag)
    }

    /** The time picker for the current end day, opened on the current end. */
    protected fun launchEndTimePicker(requestCode: Int, tag: String) {
        val title = targetFragment.requireContext().getString(R.string.date_time_range_end_time)
        TimePickerDialogFragment.newInstance(title, startTimestampInMillis + durationInMillis, 0L, startTimestampInMillis).apply {
            @Suppress("DEPRECATION")
            setTargetFragment(targetFragment, requestCode)
        }.show(fragmentManager, tag)
    }

    companion object {
        val TAG_END_DATE_PICKER: String = DatePickerDialogFragment.TAG
        val TAG_END_TIME_PICKER: String = TimePickerDialogFragment.TAG
    }
}

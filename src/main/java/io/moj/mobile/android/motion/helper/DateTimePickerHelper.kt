/*
 * Runs a two-step flow, end date then end time, that turns the user's choices into a duration from
 * a fixed start timestamp and reports the range to the inherited listener. requestDateTimeEnd
 * stores the start and opens the date dialog. onActivityResult routes each result by request code
 * to the next step. onResume must get the recreated fragment so that surviving dialogs deliver
 * their results to it.
 */
package io.moj.mobile.android.motion.helper

import android.app.Activity.RESULT_OK
import android.content.Intent
import androidx.fragment.app.Fragment
import androidx.fragment.app.FragmentManager
import io.moj.mobile.android.motion.ui.shared.DatePickerDialogFragment
import io.moj.mobile.android.motion.ui.shared.TimePickerDialogFragment

class DateTimePickerHelper(
        fragmentManager: FragmentManager,
        targetFragment: Fragment
) : DateTimeRangePickerHelper(fragmentManager, targetFragment) {

    fun requestDateTimeEnd(startTimestampInMillis: Long, durationInMillis: Long) {
        val endDatePickerFragment =
                fragmentManager.findFragmentByTag(DatePickerDialogFragment.TAG)

        if (endDatePickerFragment?.isResumed != true) {
            this.startTimestampInMillis = startTimestampInMillis
            this.durationInMillis = durationInMillis
            launchEndDatePicker(
                    REQUEST_CODE_END_DATE,
                    TAG_END_DATE_PICKER)
        }
    }

    override fun onResume(targetFragment: Fragment) {
        this.targetFragment = targetFragment
        fragmentManager.findFragmentByTag(TAG_END_DATE_PICKER)?.setTargetFragment(targetFragment, REQUEST_CODE_END_DATE)
        fragmentManager.findFragmentByTag(TAG_END_TIME_PICKER)?.setTargetFragment(targetFragment, REQUEST_CODE_END_TIME)
    }

    override fun onActivityResult(
            requestCode: Int,
            responseCode: Int,
            data: Intent?
    ) {
        when (requestCode) {
            REQUEST_CODE_END_DATE -> {
                if (responseCode == RESULT_OK) {
                    // Duration is the chosen timestamp minus the start. For example, a start of
                    // 1,000,000 and a choice of 4,600,000 give 3,600,000 ms.
                    durationInMillis = DatePickerDialogFragment.getResultTimestamp(data) - startTimestampInMillis
                    launchEndTimePicker(REQUEST_CODE_END_TIME, TAG_END_TIME_PICKER)
                } else {
                    listener?.onStartDateCancelled()
                }
            }
            REQUEST_CODE_END_TIME -> {
                if (responseCode == RESULT_OK) {
                    durationInMillis = TimePickerDialogFragment.getResultTimestamp(data) - startTimestampInMillis
                    listener?.onDateTimeRangeSelected(startTimestampInMillis, durationInMillis)
                } else {
                    // Cancelling the time step reopens the date step instead of ending the flow.
                    launchEndDatePicker(REQUEST_CODE_END_DATE, TAG_END_DATE_PICKER)
                }
            }
        }
    }

    companion object {

        private const val REQUEST_CODE_END_DATE = 95
        private const val REQUEST_CODE_END_TIME = 94
    }
}

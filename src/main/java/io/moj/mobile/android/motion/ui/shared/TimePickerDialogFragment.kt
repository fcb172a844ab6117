/*
 * Shows a time picker that starts from a timestamp in the arguments and returns the chosen time as
 * epoch millis in an Intent extra through onResult. onCreateDialog builds a
 * BoundedTimePickerDialog from the start time, the before and after bounds and the device
 * 12/24-hour setting. It registers this fragment as both the time-set and the hour-selection
 * listener. onTimeSet keeps the date of the start timestamp and replaces only the hour and minute,
 * while onPastTimeSelected shows a non-cancelable warning whose button reports an OK result with
 * no data. Callers read the millis back with getResultTimestamp, which yields 0 when no time was
 * reported.
 */
package io.moj.mobile.android.motion.ui.shared

import android.app.Activity
import android.app.Dialog
import android.app.TimePickerDialog
import android.content.DialogInterface
import android.content.Intent
import android.os.Bundle
import android.text.format.DateFormat
import android.view.LayoutInflater
import android.widget.TextView
import android.widget.TimePicker

import io.moj.mobile.android.motion.R
import io.moj.mobile.android.motion.analytics.Screen
import io.moj.mobile.android.motion.ui.widget.BoundedTimePickerDialog
import io.moj.mobile.module.utility.android.view.ThemeUtils

import org.joda.time.DateTime

class TimePickerDialogFragment : ResultDialogFragment(), TimePickerDialog.OnTimeSetListener,
        BoundedTimePickerDialog.OnHourSelectionListener, DialogInterface.OnClickListener {

    /**
     * Set in onCreateDialog; onTimeSet reuses its date, so onCreateDialog must run first.
     */
    private var iniTimestamp = 0L

    override fun onCreateDialog(savedInstanceState: Bundle?): Dialog {
        val args = arguments!!
        val now = DateTime.now()
        // Falls back to the current time when no timestamp argument is present; a timestamp at
        // 10:15 local time opens the dial at 10:15.
        iniTimestamp = args.getLong(ARG_INI_TIMESTAMP, now.millis)
        val dateTime = DateTime(iniTimestamp)
        val hourOfDay = dateTime.hourOfDay
        val minuteOfHour = dateTime.minuteOfHour
        val title = args.getString(ARG_TITLE)
        val before = args.getLong(ARG_BEFORE, 0)
        // Both bounds default to 0 when absent and are applied inside BoundedTimePickerDialog.
        val after = args.getLong(ARG_AFTER, 0)
        val context = context!!
        // Resolves the datePickerDialogTheme attribute of the current theme to a style resource
        // id, which is used as the picker's theme.
        val themedContext = ThemeUtils.getTypedValue(context, R.attr.datePickerDialogTheme).resourceId
        val dialog = BoundedTimePickerDialog(context, themedContext, this,
                hourOfDay, minuteOfHour, DateFormat.is24HourFormat(context),
                before, after, iniTimestamp)
        dialog.setOnHourSelectionListener(this)
        // The default header is replaced only when a title string is present in the arguments.
        if (title != null) {
            val titleView = LayoutInflater.from(context)
                    .inflate(R.layout.view_picker_header, null) as TextView
            titleView.text = title
            dialog.setCustomTitle(titleView)
        }
        return dialog
    }

    override fun onTimeSet(timePicker: TimePicker, hour: Int, minute: Int) {
        val data = Intent()
        // Keeps the year, month, day, seconds and millis of the start timestamp in the default
        // zone and swaps in the hour and minute, so a start of 09:30:45 and a pick of 14:05 gives
        // 14:05:45 on the same day.
        val time = DateTime(iniTimestamp)
                .withHourOfDay(hour)
                .withMinuteOfHour(minute)
        data.putExtra(EXTRA_TIME_MILLIS, time.millis)
        onResult(Activity.RESULT_OK, data)
        dismiss()
    }

    override fun onPastTimeSelected() {
        // Show dialog warning user about the wrong hour
        // First check if it's added to avoid adding another fragment to the backStack
        val manager = fragmentManager!!
        val fragment = manager.findFragmentByTag(TAG_ALERT_DIALOG_WRONG_HOUR)
        // Also shows a new warning when a fragment with that tag exists but is not resumed, such
        // as one being torn down.
        if (fragment == null || !fragment.isResumed) {
            val alertDialog = AlertDialogFragment.Builder(context!!)
                    .title(R.string.parking_time_picker_wrong_hour_title)
                    .message(R.string.parking_time_picker_wrong_hour_msg)
                    .positiveButton(R.string.ok)
                    .cancelable(false)
                    .target(this, REQUEST_CODE_WRONG_HOUR)
                    .build()
            // The warning's button click comes back to onClick in this fragment.
            alertDialog.setOnClickListener(this)
            alertDialog.show(manager, TAG_ALERT_DIALOG_WRONG_HOUR)
        }
    }

    override fun onClick(dialog: DialogInterface, which: Int) {
        // Dismiss the warning and report a result without a time
        dialog.dismiss()
        // Null data means getResultTimestamp returns 0 for this result.
        onResult(Activity.RESULT_OK, null)
    }

    override fun getScreen(): Screen? = null

    companion object {
        val TAG: String = TimePickerDialogFragment::class.java.simpleName

        private const val ARG_TITLE = "ARG_TITLE"
        private const val ARG_INI_TIMESTAMP = "ARG_INI_TIMESTAMP"
        private const val ARG_BEFORE = "ARG_BEFORE"
        private const val ARG_AFTER = "ARG_AFTER"

        private const val EXTRA_TIME_MILLIS = "EXTRA_TIME_MILLIS"

        private const val REQUEST_CODE_WRONG_HOUR = 0
        private const val TAG_ALERT_DIALOG_WRONG_HOUR = "TAG_ALERT_DIALOG_WRONG_HOUR"

        /**
         * Separate from newInstance so code that creates the fragment itself can reuse the same
         * argument keys.
         */
        fun newArguments(title: String, iniTimestamp: Long, before: Long, after: Long): Bundle {
            val args = Bundle()
            args.putString(ARG_TITLE, title)
            args.putLong(ARG_INI_TIMESTAMP, iniTimestamp)
            args.putLong(ARG_BEFORE, before)
            args.putLong(ARG_AFTER, after)
            return args
        }

        fun newInstance(title: String, iniTimestamp: Long, before: Long, after: Long): TimePickerDialogFragment {
            val fragment =  TimePickerDialogFragment()
            fragment.arguments = newArguments(title, iniTimestamp, before, after)
            return fragment
        }

        /**
         * Returns 0 both for a null Intent and for an Intent that lacks the extra.
         */
        fun getResultTimestamp(result: Intent?): Long {
            result?.let {
                return it.getLongExtra(EXTRA_TIME_MILLIS, 0)
            }
            return 0
        }
    }
}

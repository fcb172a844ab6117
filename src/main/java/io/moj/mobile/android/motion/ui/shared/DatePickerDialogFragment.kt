package io.moj.mobile.android.motion.ui.shared

import android.app.Activity
import android.app.DatePickerDialog
import android.app.Dialog
import android.content.Intent
import android.os.Bundle
import android.view.LayoutInflater
import android.widget.DatePicker
import android.widget.TextView
import io.moj.mobile.android.motion.R
import io.moj.mobile.module.utility.android.view.ThemeUtils
import org.joda.time.DateTime
import java.util.Date

/**
 * Date picker seeded with a timestamp and bounded by a range of timestamps. It answers RESULT_OK
 * with the picked day at the time of day of the seed (read with [getResultTimestamp] or
 * [getDate]); a cancel answers RESULT_CANCELED.
 */
class DatePickerDialogFragment : ResultDialogFragment(), DatePickerDialog.OnDateSetListener {

    private var iniTimestamp = 0L

    override fun onCreateDialog(savedInstanceState: Bundle?): Dialog {
        val args = requireArguments()
        val context = requireContext()
        val min = args.getLong(ARG_MIN, 0L)
        val max = args.getLong(ARG_MAX, Long.MAX_VALUE)
        iniTimestamp = args.getLong(ARG_INI_TIMESTAMP, System.currentTimeMillis()).coerceIn(min, max)
        val date = DateTime(iniTimestamp)
        val theme = ThemeUtils.getTypedValue(context, R.attr.datePickerDialogTheme).resourceId
        val dialog = DatePickerDialog(context, theme, this, date.year, date.monthOfYear - 1, date.dayOfMonth)
        if (min > 0L) dialog.datePicker.minDate = min
        if (max < Long.MAX_VALUE) dialog.datePicker.maxDate = max
        args.getString(ARG_TITLE)?.let { title ->
            val titleView = LayoutInflater.from(context).inflate(R.layout.view_picker_header, null) as TextView
            titleView.text = title
            dialog.setCustomTitle(titleView)
        }
        return dialog
    }

    override fun onDateSet(view: DatePicker, year: Int, month: Int, dayOfMonth: Int) {
        // Only the day changes: the time of day stays that of the seed.
        val picked = DateTime(iniTimestamp)
            .withDate(year, month + 1, dayOfMonth)
        onResult(Activity.RESULT_OK, Intent().putExtra(EXTRA_TIME_MILLIS, picked.millis))
    }

    override fun getScreen() = null

    companion object {
        val TAG: String = DatePickerDialogFragment::class.java.simpleName

        private const val ARG_TITLE = "ARG_TITLE"
        private const val ARG_INI_TIMESTAMP = "ARG_INI_TIMESTAMP"
        private const val ARG_MIN = "ARG_MIN"
        private const val ARG_MAX = "ARG_MAX"
        private const val EXTRA_TIME_MILLIS = "EXTRA_TIME_MILLIS"

        /** [range] bounds the days that can be picked (timestamps in milliseconds). */
        fun newInstance(title: String?, iniTimestamp: Long, range: LongRange = 0L..Long.MAX_VALUE) =
            DatePickerDialogFragment().apply {
                arguments = Bundle().apply {
                    putString(ARG_TITLE, title)
                    putLong(ARG_INI_TIMESTAMP, iniTimestamp)
                    putLong(ARG_MIN, range.first)
                    putLong(ARG_MAX, range.last)
                }
            }

        /** The picked time in milliseconds, 0 for a result without one. */
        fun getResultTimestamp(data: Intent?): Long = data?.getLongExtra(EXTRA_TIME_MILLIS, 0L) ?: 0L

        /** The picked date, null for a result without one. */
        fun getDate(data: Intent?): Date? =
            data?.takeIf { it.hasExtra(EXTRA_TIME_MILLIS) }?.let { Date(getResultTimestamp(it)) }
    }
}

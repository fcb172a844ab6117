/*
 * Drives the trip-export settings screen. The constructor fills in header and row titles, wires a
 * full-history switch and tappable rows for start date, end date, cars, units, CSV and PDF, and
 * keeps the subtitle TextViews it later rewrites. The host pushes state in through setStartDate,
 * setEndDate, setAssetList and setUnit, which store values and refresh subtitles. Clicks and
 * switch toggles are passed to a single Listener together with that stored state. While the
 * full-history switch is on, the date rows are greyed out and ignore taps, and sends pass 0 for
 * both timestamps.
 */
package io.moj.mobile.android.motion.ui.settings.tripexport

import android.text.format.DateUtils
import android.util.TypedValue
import android.view.View
import android.widget.CompoundButton
import android.widget.ImageView
import android.widget.TextView
import androidx.annotation.ColorRes
import androidx.appcompat.widget.SwitchCompat
import androidx.core.content.ContextCompat
import io.moj.mobile.android.motion.R
import io.moj.mobile.android.motion.data.model.Asset
import io.moj.mobile.android.motion.data.model.MeasurementUnit
import io.moj.mobile.android.motion.util.AssetDeviceUtils
import io.moj.mobile.android.motion.util.VehicleUtils
import io.moj.mobile.module.utility.android.common.TimeUtils

/**
 * Registers itself as the switch's checked-change listener and as every tappable row's click
 * listener, so one onClick dispatches by view id.
 */
class SettingsExportTripPresenter(private val root: View) : CompoundButton.OnCheckedChangeListener, View.OnClickListener {
    /**
     * Both timestamps stay 0 until setStartDate or setEndDate is called. Each is handed back when
     * its row is tapped, and the start value is also the lower bound for sends while full history
     * is off.
     */
    private var startDateTimestamp: Long = 0
    private var endDateTimestamp: Long = 0
    /**
     * Null until setUnit is called. It is passed unchanged to onUnitsClicked and to both send
     * callbacks.
     */
    private var unit : MeasurementUnit? = null

    /**
     * Optional. With no listener, onClick does nothing and onCheckedChanged only recolors the date
     * rows.
     */
    private var listener: Listener? = null


    private val historySwitch: SwitchCompat
    private val startDateTitleTextView: TextView
    private val startDateTextView: TextView
    private val endDateTitleTextView: TextView
    private val endDateTextView: TextView
    private val carsContainer: View
    private val carsTextView: TextView
    private val unitsTextView : TextView

    init {

        val exportHeaderContainer = root.findViewById<View>(R.id.container_export_header)
        val exportHeaderTextView = exportHeaderContainer.findViewById<TextView>(R.id.txt_title)
        exportHeaderTextView.setText(R.string.settings_export_header_range)

        val exportFormatContainer = root.findViewById<View>(R.id.container_format_header)
        val exportFormatTextView = exportFormatContainer.findViewById<TextView>(R.id.txt_title)
        exportFormatTextView.setText(R.string.settings_export_header_format)


        // History
        val historyContainer = root.findViewById<View>(R.id.container_history)
        val historyTextView = historyContainer.findViewById<TextView>(R.id.txt_title)
        historyTextView.setText(R.string.settings_export_full_history)
        // The history row itself takes no clicks, so only its switch reacts.
        historyContainer.isClickable = false

        historySwitch = historyContainer.findViewById(R.id.switch_value)
        historySwitch.setOnCheckedChangeListener(this)

        // Start date
        val startDateContainer = root.findViewById<View>(R.id.container_start_date)
        startDateContainer.setOnClickListener(this)

        startDateTitleTextView = startDateContainer.findViewById(R.id.txt_title)
        startDateTitleTextView.setText(R.string.settings_export_start_date)

        startDateTextView = startDateContainer.findViewById(R.id.txt_subtitle)

        // End date
        val endDateContainer = root.findViewById<View>(R.id.container_end_date)
        endDateContainer.setOnClickListener(this)

        endDateTitleTextView = endDateContainer.findViewById(R.id.txt_title)
        endDateTitleTextView.setText(R.string.settings_export_end_date)

        endDateTextView = endDateContainer.findViewById(R.id.txt_subtitle)

        // Cars container
        carsContainer = root.findViewById(R.id.container_cars)
        carsContainer.setOnClickListener(this)

        // Cars header text
        val carsTitleTextView = carsContainer.findViewById<TextView>(R.id.txt_title)
        carsTitleTextView.setText(R.string.settings_export_cars)

        carsTextView = carsContainer.findViewById(R.id.txt_subtitle)

        // Units container
        val unitsContainer = root.findViewById<View>(R.id.container_units)
        unitsContainer.setOnClickListener(this)

        val unitsTitleTextView = unitsContainer.findViewById<TextView>(R.id.txt_title)
        unitsTitleTextView.setText(R.string.settings_export_units)

        unitsTextView = unitsContainer.findViewById(R.id.txt_subtitle)

        //Email icon theme color
        val typedValue = TypedValue()
        // Resolves the theme attribute to a color resource id. ContextCompat.getColor turns that
        // id into the tint applied to both email icons below.
        root.context.theme.resolveAttribute(R.attr.accentOneColor, typedValue, true)

        val accentOneColor = ContextCompat.getColor(root.context, typedValue.resourceId)

        // Send CSV
        val sendCsvContainer = root.findViewById<View>(R.id.container_csv)
        sendCsvContainer.setOnClickListener(this)
        initSetting(sendCsvContainer, R.string.settings_export_send_csv, R.drawable.ic_email_black_24dp, accentOneColor)

        // Send PDF
        val sendPdfContainer = root.findViewById<View>(R.id.container_pdf)
        sendPdfContainer.setOnClickListener(this)
        initSetting(sendPdfContainer, R.string.settings_export_send_pdf, R.drawable.ic_email_black_24dp, accentOneColor)
    }

//  ===============================================================================================
// Event Handler Methods
//  ===============================================================================================

    override fun onClick(v: View) {
        // Every click is dropped while no listener is set.
        listener?.let { listener ->
            when (v.id) {
                // Start date
                R.id.container_start_date -> if (!historySwitch.isChecked) {
                    // Date taps are ignored while full history is checked, matching the greyed-out
                    // rows.
                    listener.onStartDateClicked(startDateTimestamp)
                }
                // End date
                R.id.container_end_date -> if (!historySwitch.isChecked) {
                    listener.onEndDateClicked(endDateTimestamp)
                }
                // Units
                R.id.container_units -> {
                    listener.onUnitsClicked(unit)
                }
                // Cars
                R.id.container_cars -> listener.onCarsClicked()

                // Send as CSV or PDF
                R.id.container_csv, R.id.container_pdf -> {
                    // Full history sends 0 for both bounds. Otherwise the start is the stored
                    // start date and the end is TimeUtils' end of the current day. For example,
                    // with history off and a start set last week, the range runs from that start
                    // to the end of today.
                    val startTimestamp = if (historySwitch.isChecked) {
                        0L
                    } else {
                        startDateTimestamp
                    }
                    val endTimestamp = if (historySwitch.isChecked) {
                        0L
                    } else {
                        TimeUtils.getEndOfToday().millis
                    }

                    // Send CSV
                    if (v.id == R.id.container_csv) {
                        // Both send rows share the range computed above; only the callback they
                        // trigger differs.
                        listener.onSendAsCsvClicked(startTimestamp, endTimestamp, unit)
                    } else {
                        listener.onSendAsPdfClicked(startTimestamp, endTimestamp, unit)
                    }
                }
            }
        }
    }

    /**
     * Greys the four date texts when checked and restores their earlier colors when unchecked.
     * setTextViewColor saves each view's current color in its tag so that restoreTextViewColor can
     * put it back. Unchecking before any check leaves the colors alone, because the tags hold no
     * Int yet.
     */
    override fun onCheckedChanged(buttonView: CompoundButton, isChecked: Boolean) {
        if (isChecked) {
            setTextViewColor(startDateTitleTextView, R.color.pinkish_grey)
            setTextViewColor(endDateTitleTextView, R.color.pinkish_grey)
            setTextViewColor(startDateTextView, R.color.pinkish_grey)
            setTextViewColor(endDateTextView, R.color.pinkish_grey)
        } else {
            restoreTextViewColor(startDateTitleTextView)
            restoreTextViewColor(endDateTitleTextView)
            restoreTextViewColor(startDateTextView)
            restoreTextViewColor(endDateTextView)
        }
        // The toggle is reported after the recoloring, and the colors change whether or not a
        // listener is set.
        listener?.onFullHistoryToggled(isChecked)
    }
//  ===============================================================================================
// Helper Methods
//  ===============================================================================================

    fun setStartDate(startDateTimestamp: Long) {
        // Stores the value used by date-row taps and by sends, then shows it as the today label or
        // as a medium date.
        this.startDateTimestamp = startDateTimestamp
        setSubTitleText(startDateTextView, formatDateTimestamp(startDateTimestamp))
    }

    fun setEndDate(endDateTimestamp: Long) {
        this.endDateTimestamp = endDateTimestamp
        setSubTitleText(endDateTextView, formatDateTimestamp(endDateTimestamp))
    }

    /**
     * A timestamp falling on the current day shows the R.string.today label. Any other timestamp
     * goes through TimeUtils.formatServerTimestampMedium.
     */
    private fun formatDateTimestamp(dateTimestamp: Long): String {
        return if (DateUtils.isToday(dateTimestamp)) {
            root.context.getString(R.string.today)
        } else {
            TimeUtils.formatServerTimestampMedium(root.context, dateTimestamp)
        }
    }

    /**
     * The cars row is shown only when both lists are non-null and there are at least two assets.
     * With one asset or null input the row is hidden and its subtitle is left as it was.
     */
    fun setAssetList(assets: List<Asset>?, selectedVehicles: List<String>?) {

        if (null != assets && null != selectedVehicles && assets.size > 1) {
            // Pulls each asset's nested vehicle, which may be null; the ids of these vehicles are
            // matched against selectedVehicles.
            val vehicles = assets.map {
                it.vehicle?.vehicle
            }

            // Worked cases with 3 assets: 1 selected id shows that vehicle's normalized name, 3
            // selected ids show the all-cars string, and 2 selected ids show AssetDeviceUtils'
            // combined name string. These branches compare list sizes only, not the ids
            // themselves.
            if (selectedVehicles.size == 1) {
                for (vehicle in vehicles) {
                    // If the single selected id matches no vehicle, the loop ends without touching
                    // the subtitle, so the previous text stays.
                    if (selectedVehicles.contains(vehicle?.id)) {
                        setSubTitleText(carsTextView, VehicleUtils.normalizeVehicleName(root.context, vehicle))
                        break
                    }
                }
            } else if (assets.size == selectedVehicles.size) {
                setSubTitleText(carsTextView, R.string.settings_export_all_cars)
            } else {
                val formattedAssetNameString = AssetDeviceUtils.getFormattedAssetNameString(root.context, selectedVehicles, assets)
                setSubTitleText(carsTextView, formattedAssetNameString)
            }

            carsContainer.visibility = View.VISIBLE
        } else {
            carsContainer.visibility = View.GONE
        }
    }

    fun setUnit(unit : MeasurementUnit?) {
        this.unit = unit
        // A null unit maps to resource id 0, which hides the subtitle.
        setSubTitleText(unitsTextView, unit?.resId ?: 0)
    }

    fun setListener(listener: Listener) {
        this.listener = listener
    }

//  ===============================================================================================
// Setting Item Init Methods
//  ===============================================================================================

    private fun initSetting(container: View, titleResId: Int, iconResId: Int, iconColor: Int) {

        // Icon
        val iconImageView = container.findViewById<ImageView>(R.id.img_setting_item_icon)
        iconImageView.setImageResource(iconResId)
        iconImageView.setColorFilter(iconColor)

        // Title
        val titleTextView = container.findViewById<TextView>(R.id.txt_title)
        titleTextView.setText(titleResId)
    }

    /**
     * Overload for resource ids. An id of 0 means no text and hides the view.
     */
    private fun setSubTitleText(textView: TextView, subTitleResId: Int) {

        if (subTitleResId == 0) {
            textView.visibility = View.GONE
        } else {
            textView.setText(subTitleResId)
            textView.visibility = View.VISIBLE
        }
    }

    /**
     * Overload for strings. Null hides the view, while an empty string is still set and the view
     * stays visible.
     */
    private fun setSubTitleText(textView: TextView, text: String?) {

        if (text == null) {
            textView.visibility = View.GONE
        } else {
            textView.text = text
            textView.visibility = View.VISIBLE
        }
    }

    private fun setTextViewColor(textView: TextView, @ColorRes textColorResId: Int) {

        // The tag keeps the color being replaced, and restoreTextViewColor later reads it back.
        textView.tag = textView.currentTextColor
        textView.setTextColor(ContextCompat.getColor(textView.context, textColorResId))
    }

    private fun restoreTextViewColor(textView: TextView) {

        val color = textView.tag

        // Only an Int tag is treated as a saved color. Any other tag, or no tag, leaves the text
        // color unchanged.
        if (color is Int) {
            textView.setTextColor(color)
        }
    }

    /**
     * Callbacks from this presenter. Date and send callbacks receive millisecond timestamps taken
     * from the setters, and send timestamps are 0 when full history is selected.
     */
    interface Listener {

        /**
         * Fired on every switch change, after the date rows have been recolored.
         */
        fun onFullHistoryToggled(isChecked: Boolean)

        /**
         * Receives the stored start value, which is 0 if setStartDate was never called.
         */
        fun onStartDateClicked(startDateTimestamp: Long)

        fun onEndDateClicked(endDateTimestamp: Long)

        /**
         * The user has tapped the Units setting row.  The current assets units is passed in as unit.
         *
         * @param unit the MeasurementUnit
         */
        fun onUnitsClicked(unit: MeasurementUnit?)

        fun onCarsClicked()

        fun onSendAsCsvClicked(startDateTimestamp: Long, endDateTimestamp: Long, unit : MeasurementUnit?)

        fun onSendAsPdfClicked(startDateTimestamp: Long, endDateTimestamp: Long, unit : MeasurementUnit?)
    }
}

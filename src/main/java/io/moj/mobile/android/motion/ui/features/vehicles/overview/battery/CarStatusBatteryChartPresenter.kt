/*
 * Draws a line chart of daily battery voltage for the last two weeks and fills a voltage and date
 * readout for whichever point the user selects. setBatteryData groups the raw aggregates into one
 * weighted-average point per day and folds the oldest days into pairs until at most 15 points
 * remain. It then plots them and records each point's end timestamp in columnToTimestampMap. That
 * map is shared with the x-axis formatter and onValueSelected, so it must be rebuilt before either
 * reads it. The vehicle stored by setBatteryData is later used by onValueSelected and by the
 * battery alert click handler.
 */
package io.moj.mobile.android.motion.ui.features.vehicles.overview.battery

import android.content.Context
import android.text.format.DateUtils
import android.view.View
import android.widget.TextView

import androidx.annotation.StringRes
import androidx.collection.SparseArrayCompat

import com.github.mikephil.charting.charts.Chart
import com.github.mikephil.charting.charts.LineChart
import com.github.mikephil.charting.components.AxisBase
import com.github.mikephil.charting.components.LimitLine
import com.github.mikephil.charting.data.Entry
import com.github.mikephil.charting.data.LineData
import com.github.mikephil.charting.data.LineDataSet
import com.github.mikephil.charting.formatter.AxisValueFormatter
import com.github.mikephil.charting.highlight.Highlight
import com.github.mikephil.charting.listener.OnChartValueSelectedListener

import io.moj.java.sdk.model.Vehicle
import io.moj.java.sdk.model.enums.VoltageUnit
import io.moj.java.sdk.model.values.Aggregate
import io.moj.java.sdk.model.values.Voltage
import io.moj.mobile.android.motion.R
import io.moj.mobile.android.motion.analytics.Event
import io.moj.mobile.android.motion.data.model.VehicleAggregate
import io.moj.mobile.android.motion.data.util.UnitConversionManager
import io.moj.mobile.android.motion.ui.settings.notifications.details.NotificationDetailActivity
import io.moj.mobile.android.motion.util.ChartUtils
import io.moj.mobile.android.motion.util.ContentUtils
import io.moj.mobile.android.motion.util.LocalTimeUtils
import io.moj.mobile.android.motion.util.VehicleUtils
import io.moj.mobile.android.motion.util.extension.getFormattedBatteryAlertTimestamp
import io.moj.mobile.android.motion.util.extension.hasBatteryAlert
import io.moj.mobile.module.utility.android.common.TimeUtils
import io.moj.mobile.module.utility.android.extension.resolveColorAttr
import io.moj.mobile.module.utility.android.validation.SanityUtils
import io.moj.mobile.module.utility.android.view.ViewUtils

import java.util.Locale

import kotlin.math.min

import org.joda.time.DateTime
import org.joda.time.DateTimeZone

/**
 * isZte selects the low-battery threshold, the y-axis lower bound and the y-axis label count used
 * throughout.
 */
class CarStatusBatteryChartPresenter(private val root: View,
                                     private val unitManager: UnitConversionManager,
                                     private val isZte: Boolean)
    : OnChartValueSelectedListener, View.OnClickListener {
    private val voltageTextView: TextView = root.findViewById(R.id.txt_voltage)
    private val dateTextView: TextView = root.findViewById(R.id.txt_date)
    private val dateUnitTextView: TextView = root.findViewById(R.id.date_time_unit)
    private val chartTitleTextView: TextView = root.findViewById(R.id.txt_title)
    private val chart: LineChart = root.findViewById(R.id.chart_battery)
    private val infoViews: View = root.findViewById(R.id.battery_info_container)
    private val emptyChartData: TextView = root.findViewById(R.id.no_chart_data_message)
    private val context: Context = root.context
    /**
     * Maps each plotted x index (0, 1, 2, …) to the endDate millis of that point; cleared and
     * refilled by setBatteryData.
     */
    private val columnToTimestampMap = SparseArrayCompat<Long>()
    private val mediumSeverityLimitLine: LimitLine
    /**
     * Last vehicle passed to setBatteryData; null until then, in which case onClick does nothing
     * and the last-point time label is not used.
     */
    private var vehicle: Vehicle? = null

    init {
        ChartUtils.formatLineChart(chart)

        // The dashed threshold line sits at 11.5 V for ZTE and 11.2 V otherwise; it is created
        // once and re-attached on every data update.
        mediumSeverityLimitLine = LimitLine(if (isZte) ZTE_LOW_BATTERY_VOLTAGE_THRESHOLD else CALAMP_LOW_BATTERY_VOLTAGE_THRESHOLD)
        mediumSeverityLimitLine.label = context.getString(R.string.car_status_battery_graph_limit_line_medium)
        ChartUtils.formatLimitLine(context, mediumSeverityLimitLine, root.context.resolveColorAttr(R.attr.statusTwoColor))

        chartTitleTextView.setTextColor(root.context.resolveColorAttr(R.attr.bodyTextTwoColor))

        with(infoViews) {
            visibility = View.GONE
        }

        // The whole card stays hidden until setBatteryData or showEmptyChart makes it visible.
        root.visibility = View.GONE

        with(chart) {
            // Style the text shown when the chart has no data
            with(getPaint(Chart.PAINT_INFO)) {
                textSize = ViewUtils.spToPx(context.resources, 17)
                color = context.resolveColorAttr(R.attr.bodyTextOneColor)
            }
            // Set y axis formatter
            with(axisLeft) {
                valueFormatter = AxisFormatter(yAxisFormatter())
            }
            // Disable right y axis
            with(axisRight) {
                isEnabled = false
            }
            // Set x axis formatter
            with(xAxis) {
                valueFormatter = AxisFormatter(xAxisFormatter())
            }
            // Tapping a point routes to onValueSelected below.
            setOnChartValueSelectedListener(this@CarStatusBatteryChartPresenter)
        }
    }

    override fun onNothingSelected() {}

    override fun onValueSelected(e: Entry, h: Highlight) {
        // Track line graph clicked
        Event.CAR_OVERVIEW_BATTERY_VOLTAGE_GRAPH_TAPPED.track(context)

        // Shows the tapped value with one decimal in the user's locale, e.g. 12.34 becomes "12.3"
        // or "12,3".
        voltageTextView.text = String.format(Locale.getDefault(), "%.1f", e.y)

        val lineDataSetForEntry = chart.lineData.getDataSetForEntry(e)
        // x is the column index set in setBatteryData, so it looks up that column's end timestamp
        // and formats it as a date.
        var timestamp = columnToTimestampMap[e.x.toInt()]?.let {
            DateUtils.formatDateTime(root.context, it, DATE_FORMAT_WITH_YEAR)
        }

        @StringRes var resId = R.string.car_status_battery_date

        // Only points whose timestamp falls after midnight today, in the default time zone, can
        // switch to the time-of-day label.
        if (DateTime.now(DateTimeZone.getDefault())
                .withMillis(columnToTimestampMap[e.x.toInt()]!!)
                .isAfter(DateTime.now(DateTimeZone.getDefault())
                    .withTimeAtStartOfDay())) {
            // True when the tapped entry is the final one in its data set, i.e. its index plus one
            // equals the entry count.
            val isLastEntry = lineDataSetForEntry.entryCount == lineDataSetForEntry.getEntryIndex(e) + 1
            val currentVehicle = vehicle
            if (isLastEntry && currentVehicle != null) {
                resId = R.string.car_status_battery_time
                // For today's last point the readout shows the time of the vehicle's battery
                // reading instead of a date, matching the value that replaced that point's y.
                timestamp = TimeUtils.getTimeLocaleFormatterTimestamp(context).print(currentVehicle.battery.timestamp)
            }
        }

        dateTextView.text = timestamp
        dateUnitTextView.setText(resId)
    }

    // Plots the daily average battery voltage of the last days and marks the low battery threshold.
    internal fun setBatteryData(data: List<VehicleAggregate>?, vehicle: Vehicle?) {
        // Stored before any early return so onClick and onValueSelected see this vehicle even when
        // there is nothing to plot.
        this.vehicle = vehicle
        val chartData = mutableListOf<Entry>()

        // The alert is shown or hidden here to match the given vehicle.
        vehicle?.let { checkBatteryAlert(it) }

        data?.let {
            // An empty list clears the chart, the timestamp map and the info views, shows the view
            // and returns. A null list falls through to the empty-chart branch below.
            if (data.isEmpty()) {
                columnToTimestampMap.clear()
                chart.data = null
                infoViews.visibility = View.GONE
                root.visibility = View.VISIBLE
                return
            }

            columnToTimestampMap.clear()

            var filteredData: List<VehicleAggregate> = getFilteredData(data)

            // Keeping at most 30 days guarantees 2 × (size − 15) ≤ size, so the pairing loop below
            // never reads past the end of the list.
            if (filteredData.size > MAX_DATAPOINTS_TO_DISPLAY * 2) {
                val itemsCount = filteredData.size - 1
                filteredData = filteredData.subList(itemsCount - MAX_DATAPOINTS_TO_DISPLAY * 2, itemsCount)
            }

            val chartVoltage = Voltage()
            var aggregateIndex = 0
            // Number of pair merges still needed to bring the day count down to 15. For example,
            // 17 days give 2: days 0 and 1 are averaged, then day 3 is used alone, and days 4–16
            // follow as single points, for 15 points in total.
            var startAveragingIndex = filteredData.size - 15
            var index = 0

            while (index < filteredData.size) {
                var avgVoltage: Float?
                val aggregateTimestamp: Long?
                val currentAggregate = filteredData[index]

                if (startAveragingIndex > 0) {
                    // Merge two consecutive days into one point until the remaining days fit the chart.
                    index++
                    val nextAggregate = filteredData[index]
                    // On the last merge only the second day's average is used, and the first day
                    // of the pair is dropped.
                    if (startAveragingIndex == 1) {
                        avgVoltage = nextAggregate.average
                    } else {
                        avgVoltage = getAverage(currentAggregate, nextAggregate)
                    }
                    aggregateTimestamp = nextAggregate.endDate
                    startAveragingIndex--
                } else {
                    avgVoltage = currentAggregate.average
                    aggregateTimestamp = currentAggregate.endDate
                }

                // If we still have a valid value, we will add to our list.
                if (avgVoltage != null && avgVoltage > 0) {
                    chartVoltage.value = SanityUtils.getValue(avgVoltage)
                    // Units come from the aggregate at the current index; an unknown or missing
                    // key is treated as millivolts before conversion.
                    chartVoltage.voltageUnit = VoltageUnit.fromKey(filteredData[index].units) ?: VoltageUnit.MILLIVOLTS
                    // Formatting with Locale.US always yields a dot separator, so toFloat can
                    // parse the value back, rounded to one decimal, e.g. 12.347 becomes 12.3.
                    val y = String
                                    .format(Locale.US, "%.1f",
                                            unitManager.convert(chartVoltage))
                                    .toFloat()

                    chartData.add(Entry(aggregateIndex.toFloat(), y))
                    columnToTimestampMap.put(aggregateIndex, aggregateTimestamp)
                    aggregateIndex++
                }
                index++
            }

            // Title shows the date range from the first to the last plotted point.
            if (columnToTimestampMap.size() > 0) {
                chartTitleTextView.text = context.getString(R.string.car_status_battery_life_period_title,
                        DateUtils.formatDateTime(root.context, columnToTimestampMap[0]!!, DATE_FORMAT_WITH_YEAR),
                        DateUtils.formatDateTime(root.context, columnToTimestampMap[aggregateIndex - 1]!!, DATE_FORMAT_WITH_YEAR))
            }

            with(chart.xAxis) {
                // The forced label count never exceeds 7 or the number of days, so short series do
                // not get more labels than columns.
                setLabelCount(min(AXIS_X_LABEL_COUNT, filteredData.size), true)
                setAxisMinValue(0f)
                setAxisMaxValue((aggregateIndex - 1).toFloat())
            }
            with(chart.axisLeft) {
                setLabelCount(if (isZte) AXIS_Y_LABEL_COUNT_ZTE else AXIS_Y_LABEL_COUNT_CALAMP, true)
                // Existing limit lines are removed first so repeated calls do not stack copies of
                // the threshold line.
                removeAllLimitLines()
                addLimitLine(mediumSeverityLimitLine)
            }
        }

        // Reached with a null list, or when every day was dropped for having no positive voltage;
        // the card shows but the readout stays hidden.
        if (chartData.isEmpty()) {
            root.visibility = View.VISIBLE
            infoViews.visibility = View.GONE
            return
        }

        // The newest point is overwritten with the vehicle's current battery baseValue, taken as
        // is without unit conversion.
        vehicle?.battery?.baseValue?.let {
            chartData[chartData.size - 1].y = it.toFloat()
        }
        root.visibility = View.VISIBLE
        infoViews.visibility = View.VISIBLE

        val lineDataSet = LineDataSet(chartData, context.getString(R.string.car_status_battery_volts))
        ChartUtils.formatLineDataSet(context,
                lineDataSet,
                context.resolveColorAttr(R.attr.accentOneColor)
        )

        // Widen the y axis range so every point fits with a margin.
        var maxValue = AXIS_Y_MAX
        for (value in chartData) {
            if (value.y + 0.5f > maxValue) {
                maxValue = value.y + 0.5f
            }
        }
        chart.axisLeft.setAxisMaxValue(maxValue)

        // The bottom of the axis is at most 11 for ZTE or 10 otherwise, and drops to the lowest
        // point minus 0.5, e.g. 9.8 V gives 9.3.
        var minValue = if (isZte) AXIS_Y_MIN_ZTE else AXIS_Y_MIN_CALAMP
        for (value in chartData) {
            if (value.y - 0.5f < minValue) {
                minValue = value.y - 0.5f
            }
        }
        chart.axisLeft.setAxisMinValue(minValue)
        chart.setMarkerView(CircleChartMarker(context).forDataSets(lineDataSet))
        chart.data = LineData(lineDataSet)
        chart.invalidate()

        // When nothing is highlighted yet, the latest point on data set 0 starts out selected.
        if (!chart.valuesToHighlight() && lineDataSet.entryCount > 0) {
            chart.highlightValue(chartData[chartData.size - 1].x, 0)
        }
    }

    override fun onClick(v: View?) {
        if (v?.id == R.id.battery_alert) {
            // Opens the battery prediction detail for the stored vehicle, passing the predictive
            // warning timestamp converted to millis, which may be null.
            vehicle?.let {
                root.context.startActivity(NotificationDetailActivity
                        .newIntentForBatteryPrediction(root.context, it.id,
                                vehicleName = VehicleUtils.normalizeVehicleName(context, it),
                                timestamp = io.moj.java.sdk.utils.TimeUtils.convertTimestampToMillis(
                                        it.predictiveMaintenance?.batteryPredictiveWarning?.timestamp),
                                isRead = false))

            }
        }
    }

    /**
     * Only reveals the card; it does not clear chart data or the info views.
     */
    fun showEmptyChart() {
        root.visibility = View.VISIBLE
    }

    /**
     * This method and resetEmptyMessage toggle between the chart and the no-data message, and each
     * undoes the other.
     */
    fun setEmptyMessage() {
        chart.visibility = View.GONE
        emptyChartData.visibility = View.VISIBLE
    }

    fun resetEmptyMessage() {
        chart.visibility = View.VISIBLE
        emptyChartData.visibility = View.GONE
    }

    /**
     * Shows the alert row with its formatted time and makes it clickable through onClick, or hides
     * it when the vehicle has no battery alert.
     */
    private fun checkBatteryAlert(vehicle: Vehicle) {
        val batteryAlert = root.findViewById<View>(R.id.battery_alert)
        if (vehicle.hasBatteryAlert()) {
            batteryAlert.visibility = View.VISIBLE
            val eventTime = batteryAlert.findViewById<TextView>(R.id.txt_event_time)
            eventTime.text = vehicle.getFormattedBatteryAlertTimestamp(batteryAlert.context)
            batteryAlert.setOnClickListener(this)
        } else {
            batteryAlert.visibility = View.GONE
        }
    }

    private fun getFilteredData(data: List<VehicleAggregate>): List<VehicleAggregate> {
        val dailyData: MutableList<MutableList<VehicleAggregate>> = ArrayList()
        val now = DateTime(LocalTimeUtils.getCurrentLocalTime(context))
        // Cutoff is midnight 14 days before the current local time, so up to 15 calendar days,
        // including today, are kept.
        val time: Long = now.minusDays(MINUS_DAYS_FROM_NOW).withTime(0, 0, 0, 0).millis
        var currentDateTime: Long = 0
        var index = -1

        for (aggregate in data) {
            aggregate.endDate?.let { endDate ->
                if (endDate >= time) {
                    val epochTime = DateTime(endDate).withTime(0, 0, 0, 0).millis
                    // A new day group starts whenever the day differs from the previous kept
                    // aggregate. The input is expected in endDate order, because the same day
                    // appearing non-adjacently would form a separate group.
                    if (currentDateTime != epochTime) {
                        currentDateTime = epochTime
                        dailyData.add(mutableListOf())
                        index++
                    }

                    dailyData[index].add(aggregate)
                }
            }
        }

        val sortedValues: MutableList<VehicleAggregate> = ArrayList()

        // Create a single VehicleAggregate per day.
        for (aggregates in dailyData) {
            val averageAggregate = VehicleAggregate()
            var averageVoltage = 0f
            var totalCount = 0
            var endDate: Long? = null

            for (aggregate in aggregates) {
                val avgVoltage = aggregate.average
                val count = aggregate.count

                if (avgVoltage != null && count != null && aggregate.endDate != null) {
                    // Count-weighted mean. For example, 12.0 V × 2 plus 13.0 V × 1 gives 37.0 / 3
                    // ≈ 12.33 V.
                    averageVoltage += avgVoltage * count
                    totalCount += count
                    // The day's endDate becomes that of its last aggregate with a complete
                    // average, count and endDate.
                    endDate = aggregate.endDate
                }
            }

            averageAggregate.apply {
                // A day with no complete aggregates gets average 0 and a null endDate, which
                // setBatteryData then skips.
                average = if (totalCount != 0) averageVoltage / totalCount else 0f
                count = totalCount
                this.endDate = endDate
            }

            sortedValues.add(averageAggregate)
        }

        return sortedValues
    }

    // Returns average voltage of 2 voltages. If one is null, it returns other's average.
    private fun getAverage(aggregate1: Aggregate, aggregate2: Aggregate): Float? {
        // An aggregate counts only if it has an average and a non-zero count. When both count, the
        // plain unweighted mean is returned, e.g. 12.0 and 12.6 give 12.3.
        return if (aggregate1.average != null && SanityUtils.getValue(aggregate1.count) != 0) {
            if (aggregate2.average != null && SanityUtils.getValue(aggregate2.count) != 0) {
                ((aggregate1.average!! + aggregate2.average!!) / 2)
            } else {
                aggregate1.average
            }
        } else {
            if (aggregate2.average != null && SanityUtils.getValue(aggregate2.count) != 0) {
                aggregate2.average
            } else {
                null
            }
        }
    }

    /**
     * Y labels use one decimal in the default locale.
     */
    private fun yAxisFormatter(): (Float) -> String = {
        String.format(Locale.getDefault(), "%.1f", it)
    }

    /**
     * X labels come from columnToTimestampMap, and positions without a mapped column get an empty
     * label.
     */
    private fun xAxisFormatter(): (Float) -> String = {
        if (columnToTimestampMap[it.toInt()] == null) "" else {
            ContentUtils.formatMonthDayNumeric(context, columnToTimestampMap[it.toInt()]!!)
        }
    }

    /**
     * Adapts a Float-to-String lambda to the chart library's axis formatter interface, and reports
     * 0 decimal digits.
     */
    inner class AxisFormatter(private val formatter: (Float) -> String) : AxisValueFormatter {
        override fun getFormattedValue(value: Float, axis: AxisBase?): String = formatter.invoke(value)
        override fun getDecimalDigits(): Int = 0
    }

    companion object {
        /**
         * Length of the look-back window in days; it is public and also sets
         * MAX_DATAPOINTS_TO_DISPLAY.
         */
        const val MINUS_DAYS_FROM_NOW = 14
        /**
         * 15 points: the 14 past days plus today.
         */
        private const val MAX_DATAPOINTS_TO_DISPLAY = MINUS_DAYS_FROM_NOW + 1
        private const val DATE_FORMAT_WITH_YEAR = 65556
        private const val AXIS_X_LABEL_COUNT = 7
        /**
         * Lower bounds and label counts differ by device type, with ZTE axes starting at 11 and
         * others at 10.
         */
        private const val AXIS_Y_MIN_ZTE = 11f
        private const val AXIS_Y_MIN_CALAMP = 10f
        private const val AXIS_Y_MAX = 14f

        private const val AXIS_Y_LABEL_COUNT_ZTE = 8
        private const val AXIS_Y_LABEL_COUNT_CALAMP = 9

        private const val ZTE_LOW_BATTERY_VOLTAGE_THRESHOLD = 11.5f
        private const val CALAMP_LOW_BATTERY_VOLTAGE_THRESHOLD = 11.2f
    }
}

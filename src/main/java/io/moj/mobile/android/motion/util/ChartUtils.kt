package io.moj.mobile.android.motion.util

import android.content.Context
import androidx.annotation.ColorInt
import com.github.mikephil.charting.charts.LineChart
import com.github.mikephil.charting.components.LimitLine
import com.github.mikephil.charting.data.LineDataSet

/**
 * The look of the app's line charts (the battery voltage chart). Needs from the chart library,
 * beyond what the stand-in has: Chart.setTouchEnabled, Chart.getDescription().setEnabled,
 * Chart.getLegend().setEnabled, AxisBase.setDrawGridLines, LimitLine.setLineColor/setTextColor/
 * setLineWidth, LineDataSet.setColor/setCircleColor/setLineWidth/setDrawValues.
 */
object ChartUtils {

    /** No legend, description or right axis; values are read by tapping the points. */
    fun formatLineChart(chart: LineChart) {
        chart.axisRight.isEnabled = false
        chart.axisLeft.setDrawGridLines(false)
        chart.xAxis.setDrawGridLines(false)
        chart.description.isEnabled = false
        chart.legend.isEnabled = false
        chart.setTouchEnabled(true)
    }

    @Suppress("UNUSED_PARAMETER")
    fun formatLimitLine(context: Context, line: LimitLine, @ColorInt color: Int) {
        line.lineColor = color
        line.textColor = color
        line.lineWidth = 1f
    }

    @Suppress("UNUSED_PARAMETER")
    fun formatLineDataSet(context: Context, dataSet: LineDataSet, @ColorInt color: Int) {
        dataSet.color = color
        dataSet.setCircleColor(color)
        dataSet.lineWidth = 2f
        dataSet.setDrawValues(false)
    }
}

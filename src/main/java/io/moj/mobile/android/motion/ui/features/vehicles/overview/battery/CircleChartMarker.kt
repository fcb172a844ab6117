package io.moj.mobile.android.motion.ui.features.vehicles.overview.battery

import android.content.Context
import android.graphics.PorterDuff
import android.widget.ImageView
import com.github.mikephil.charting.components.MarkerView
import com.github.mikephil.charting.data.Entry
import com.github.mikephil.charting.data.LineDataSet
import com.github.mikephil.charting.highlight.Highlight
import io.moj.mobile.android.motion.R

/**
 * The ring drawn on the highlighted point of a line chart, in the colour of the data set the point
 * belongs to (the first given set when it is none of them).
 */
class CircleChartMarker(context: Context) : MarkerView(context, R.layout.view_chart_circle_marker) {

    private val circleView: ImageView = findViewById(R.id.img_chart_marker)
    private var dataSets: List<LineDataSet> = emptyList()

    /** The sets whose points this marker may highlight; returns this marker. */
    fun forDataSets(vararg dataSets: LineDataSet): CircleChartMarker {
        this.dataSets = dataSets.toList()
        return this
    }

    override fun refreshContent(e: Entry, highlight: Highlight) {
        val set = dataSets.firstOrNull { it.getEntryIndex(e) >= 0 } ?: dataSets.firstOrNull()
        set?.let { circleView.setColorFilter(it.color, PorterDuff.Mode.SRC_IN) }
        super.refreshContent(e, highlight)
    }
}

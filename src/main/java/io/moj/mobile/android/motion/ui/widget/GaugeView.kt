/*
 * Fills a DecoView ring gauge with up to two value arcs on a 0–100 scale. Both entry points delete
 * all existing series first, so repeated calls replace the arcs rather than stacking them.
 * setupGaugeView also adds grey background series before the arcs, sized from whichever value is
 * present, and draws its arcs at a fixed dp width. setupGaugeViewForTripDetails skips the
 * background and takes its line width from a dimension resource. Track insets are multiples of a
 * 3.5 dp unit, and a lone second value takes the first track's position.
 */
package io.moj.mobile.android.motion.ui.widget

import android.content.Context
import android.content.res.Resources
import android.graphics.PointF
import android.util.TypedValue
import android.view.View

import androidx.annotation.IdRes

import com.hookedonplay.decoviewlib.DecoView
import com.hookedonplay.decoviewlib.charts.SeriesItem

import io.moj.mobile.android.motion.R
import io.moj.mobile.module.utility.android.extension.resolveColorAttr

object GaugeView {

    /**
     * Arc width in dp, turned into pixels by getDimension in setupGaugeView.
     */
    private const val TRACK_WIDTH = 7f

    /**
     * Multipliers of the 3.5 dp inset unit; at density 2 the unit is 7 px, so the first track is
     * inset 3.5 px and the second 18.2 px, further in than the first.
     */
    private const val OFFSET_TRACK_1 = 0.5f
    private const val OFFSET_TRACK_2 = 2.6f

    /**
     * Every series uses this range, so track values act as percentages; values outside it are
     * passed to the builder unchanged.
     */
    private const val RANGE_MAX = 100f
    private const val RANGE_MIN = 0f

    /**
     * Width in dp of the thin grey remainder arc added in setupGaugeViewBackGroundAndBoarder.
     */
    private const val BOARDER_WIDTH = 1f

    fun setupGaugeViewForTripDetails(context: Context, decoView: DecoView, firstTrackValue: Int? = null,
                                     secondTrackValue: Int? = null) {

        // Clears earlier series so that rebinding shows only the current values.
        decoView.deleteAll()


        // 3.5 dp converted to pixels, the base unit that both inset offsets multiply.
        val insetUnit = getDimension(context.resources, 3.5f)

        // Unlike setupGaugeView, the width comes from a pixel dimension resource, not from
        // TRACK_WIDTH converted from dp.
        val trackWidth = context.resources.getDimensionPixelSize(R.dimen.score_line_width)

        if (firstTrackValue != null) {
            decoView.addSeries(SeriesItem.Builder(context.resolveColorAttr(R.attr.accentOneColor))
                    .setRange(RANGE_MIN, RANGE_MAX, firstTrackValue * 1f)
                    .setLineWidth(trackWidth.toFloat())
                    .setInset(PointF(insetUnit * OFFSET_TRACK_1, insetUnit * OFFSET_TRACK_1))
                    .build())
        }

        if (secondTrackValue != null) {
            // With no first value, the second arc uses OFFSET_TRACK_1, so a lone arc sits where
            // the first track would be.
            if (firstTrackValue == null) {
                decoView.addSeries(SeriesItem.Builder(context.resolveColorAttr(R.attr.buttonTwoForegroundColor))
                        .setRange(RANGE_MIN, RANGE_MAX, secondTrackValue * 1f)
                        .setLineWidth(trackWidth.toFloat())
                        .setInset(PointF(insetUnit * OFFSET_TRACK_1, insetUnit * OFFSET_TRACK_1))
                        .build())
            } else {

                decoView.addSeries(SeriesItem.Builder(context.resolveColorAttr(R.attr.buttonTwoForegroundColor))
                        .setRange(RANGE_MIN, RANGE_MAX, secondTrackValue * 1f)
                        .setLineWidth(trackWidth.toFloat())
                        .setInset(PointF(insetUnit * OFFSET_TRACK_2, insetUnit * OFFSET_TRACK_2))
                        .build())
            }
        }

    }

    fun setupGaugeView(root: View, @IdRes viewId: Int, firstTrackValue: Int?, secondTrackValue: Int?) {
        val dynamicArcView = root.findViewById<DecoView>(viewId)
        // If the id does not resolve to a view, the call does nothing instead of throwing.
        if (dynamicArcView != null) {
            dynamicArcView.deleteAll()

            val insetUnit = getDimension(root.resources, 3.5f)

            // Background series are added before any value arc, so they come first in the view's
            // series list.
            setupGaugeViewBackGroundAndBoarder(root.resources, dynamicArcView, firstTrackValue, secondTrackValue)

            if (firstTrackValue != null) {
                dynamicArcView.addSeries(SeriesItem.Builder(root.context.resolveColorAttr(R.attr.accentOneColor))
                        .setRange(RANGE_MIN, RANGE_MAX, firstTrackValue * 1f)
                        .setLineWidth(getDimension(root.resources, TRACK_WIDTH))
                        .setInset(PointF(insetUnit * OFFSET_TRACK_1, insetUnit * OFFSET_TRACK_1))
                        .build())
            }

            if (secondTrackValue != null) {
                if (firstTrackValue == null) {
                    dynamicArcView.addSeries(SeriesItem.Builder(root.context.resolveColorAttr(R.attr.buttonTwoForegroundColor))
                            .setRange(RANGE_MIN, RANGE_MAX, secondTrackValue * 1f)
                            .setLineWidth(getDimension(root.resources, TRACK_WIDTH))
                            .setInset(PointF(insetUnit * OFFSET_TRACK_1, insetUnit * OFFSET_TRACK_1))
                            .build())
                } else {
                    dynamicArcView.addSeries(SeriesItem.Builder(root.context.resolveColorAttr(R.attr.buttonTwoForegroundColor))
                            .setRange(RANGE_MIN, RANGE_MAX, secondTrackValue * 1f)
                            .setLineWidth(getDimension(root.resources, TRACK_WIDTH))
                            .setInset(PointF(insetUnit * OFFSET_TRACK_2, insetUnit * OFFSET_TRACK_2))
                            .build())
                }
            }

        }
    }

    //region Utils
    private fun getDimension(resources: Resources, value: Float): Float {
        // Converts dp to pixels using the display density; for example, 3.5 dp at density 3 gives
        // 10.5 px.
        return TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP,
                value, resources.displayMetrics)
    }

    private fun setupGaugeViewBackGroundAndBoarder(resources: Resources,
                                                   dynamicArcView: DecoView,
                                                   firstTrackValue: Int?,
                                                   secondTrackValue: Int?) {
        // Only one value sizes the background: the first value if present, otherwise the second;
        // when both are null, nothing is added.
        if (firstTrackValue != null) {
            // Full-range series in pie style, a filled grey shape behind the arcs.
            dynamicArcView.addSeries(SeriesItem.Builder(resources.getColor(R.color.greyish_brown_4))
                    .setRange(RANGE_MIN, RANGE_MAX, RANGE_MAX)
                    .setChartStyle(SeriesItem.ChartStyle.STYLE_PIE)
                    .build())

            // Remainder arc: for a first value of 70 it spans 30 of 100, and it is set to spin
            // counterclockwise.
            dynamicArcView.addSeries(SeriesItem.Builder(resources.getColor(R.color.greyish_brown_4))
                    .setRange(RANGE_MIN, RANGE_MAX, (RANGE_MAX - firstTrackValue) * 1f)
                    .setSpinClockwise(false)
                    .setLineWidth(getDimension(resources, BOARDER_WIDTH))
                    .build())
        } else if (secondTrackValue != null) {
            // The same pair of series as above, sized from the second value.
            dynamicArcView.addSeries(SeriesItem.Builder(resources.getColor(R.color.greyish_brown_4))
                    .setRange(RANGE_MIN, RANGE_MAX, RANGE_MAX)
                    .setChartStyle(SeriesItem.ChartStyle.STYLE_PIE)
                    .build())

            dynamicArcView.addSeries(SeriesItem.Builder(resources.getColor(R.color.greyish_brown_4))
                    .setRange(RANGE_MIN, RANGE_MAX, (RANGE_MAX - secondTrackValue) * 1f)
                    .setSpinClockwise(false)
                    .setLineWidth(getDimension(resources, BOARDER_WIDTH))
                    .build())
        }
    }
    //endregion
}

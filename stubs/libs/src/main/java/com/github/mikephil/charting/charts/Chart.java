// Stands in for MPAndroidChart (com.github.PhilJay:MPAndroidChart 3.0), which no registry serves.
// A renderer, so a plain stand-in: it keeps what the app gives it (CarStatusBatteryChartPresenter)
// and draws nothing.
package com.github.mikephil.charting.charts;

import android.content.Context;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;

import com.github.mikephil.charting.components.Description;
import com.github.mikephil.charting.components.Legend;
import com.github.mikephil.charting.components.MarkerView;
import com.github.mikephil.charting.components.XAxis;
import com.github.mikephil.charting.data.Entry;
import com.github.mikephil.charting.highlight.Highlight;
import com.github.mikephil.charting.listener.OnChartValueSelectedListener;

/**
 * A chart View holding its data, x axis, description, legend, marker, selection listener and
 * highlighted value. highlightValue selects an entry and calls the marker and the listener back as
 * the library does; with touch enabled, a tap highlights the entry nearest to it along the x axis.
 */
public abstract class Chart<T> extends View {
    /** The paint of the text shown when the chart has no data. */
    public static final int PAINT_INFO = 7;

    private final Paint infoPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final XAxis xAxis = new XAxis();
    private final Description description = new Description();
    private final Legend legend = new Legend();
    private boolean touchEnabled = true;
    private T data;
    private OnChartValueSelectedListener selectionListener;
    private MarkerView markerView;
    private Highlight[] indicesToHighlight;

    public Chart(Context context) {
        super(context);
    }

    public Chart(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public Chart(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    /** The paint for which; only PAINT_INFO is kept. */
    public Paint getPaint(int which) {
        return which == PAINT_INFO ? infoPaint : null;
    }

    public XAxis getXAxis() {
        return xAxis;
    }

    public Description getDescription() {
        return description;
    }

    public Legend getLegend() {
        return legend;
    }

    /** Whether the chart answers touches (a tap highlights a value). */
    public void setTouchEnabled(boolean enabled) {
        this.touchEnabled = enabled;
    }

    public boolean isTouchEnabled() {
        return touchEnabled;
    }

    /**
     * With touch enabled and data set, a tap (finger lifted) highlights the entry of the first data
     * set nearest to the x value under the finger; the chart spans its entries' x range over its
     * width.
     */
    @Override
    public boolean onTouchEvent(MotionEvent event) {
        if (!touchEnabled || data == null) {
            return false;
        }
        if (event.getActionMasked() == MotionEvent.ACTION_UP) {
            float[] range = xRange(0);
            if (range != null) {
                float fraction = getWidth() > 0 ? Math.max(0f, Math.min(1f, event.getX() / getWidth())) : 0f;
                highlightValue(range[0] + fraction * (range[1] - range[0]), 0);
            }
            performClick();
        }
        return true;
    }

    @Override
    public boolean performClick() {
        return super.performClick();
    }

    public T getData() {
        return data;
    }

    public void setData(T data) {
        this.data = data;
        invalidate();
    }

    public void setOnChartValueSelectedListener(OnChartValueSelectedListener listener) {
        this.selectionListener = listener;
    }

    public void setMarkerView(MarkerView markerView) {
        this.markerView = markerView;
    }

    /** Whether a value is highlighted. */
    public boolean valuesToHighlight() {
        return indicesToHighlight != null && indicesToHighlight.length > 0 && indicesToHighlight[0] != null;
    }

    /** The highlighted values, or null (for a run to read). */
    public Highlight[] getHighlighted() {
        return indicesToHighlight;
    }

    /**
     * Highlights the entry nearest to x in the data set at dataSetIndex and calls the listener back:
     * onValueSelected with that entry, or onNothingSelected when there is none.
     */
    public void highlightValue(float x, int dataSetIndex) {
        Entry entry = data == null ? null : entryFor(x, dataSetIndex);
        Highlight highlight = entry == null ? null : new Highlight(entry.getX(), entry.getY(), dataSetIndex);
        indicesToHighlight = highlight == null ? null : new Highlight[]{highlight};
        if (highlight != null && markerView != null) {
            markerView.refreshContent(entry, highlight);
        }
        if (selectionListener != null) {
            if (highlight == null) {
                selectionListener.onNothingSelected();
            } else {
                selectionListener.onValueSelected(entry, highlight);
            }
        }
        invalidate();
    }

    /** The entry nearest to x in the data set at dataSetIndex, or null. */
    protected abstract Entry entryFor(float x, int dataSetIndex);

    /** The lowest and highest x of the entries in the data set at dataSetIndex, or null when it has none. */
    protected abstract float[] xRange(int dataSetIndex);
}

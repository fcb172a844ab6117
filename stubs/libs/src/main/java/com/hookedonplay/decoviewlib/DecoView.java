// Stands in for DecoView (com.hookedonplay:decoviewlib), which no registry serves. A renderer, so a
// plain stand-in: it keeps the series the app gives it (GaugeView, for the trip score gauges of
// CarTimelineAdapter, TripCompleteAdapter, LastTripCardPresenterImpl and TripDetailFragment) and
// draws nothing.
package com.hookedonplay.decoviewlib;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;

import com.hookedonplay.decoviewlib.charts.SeriesItem;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/** An arc chart View holding its series in the order they were added. */
public class DecoView extends View {
    private final List<SeriesItem> series = new ArrayList<>();

    public DecoView(Context context) {
        super(context);
    }

    public DecoView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public DecoView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    /** Adds a series and returns its index. */
    public int addSeries(SeriesItem item) {
        series.add(item);
        invalidate();
        return series.size() - 1;
    }

    /** Removes every series. */
    public void deleteAll() {
        series.clear();
        invalidate();
    }

    /** The series, in the order they were added (for a run to read). */
    public List<SeriesItem> getSeries() {
        return Collections.unmodifiableList(series);
    }
}

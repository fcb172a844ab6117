// Stands in for MPAndroidChart (com.github.PhilJay:MPAndroidChart 3.0), which no registry serves.
// A renderer, so a plain stand-in: it keeps what the app gives it (CarStatusBatteryChartPresenter)
// and draws nothing.
package com.github.mikephil.charting.charts;

import android.content.Context;
import android.util.AttributeSet;

import com.github.mikephil.charting.components.YAxis;
import com.github.mikephil.charting.data.Entry;
import com.github.mikephil.charting.data.LineData;
import com.github.mikephil.charting.data.LineDataSet;

/** A line chart: LineData with a left and a right y axis. */
public class LineChart extends Chart<LineData> {
    private final YAxis axisLeft = new YAxis();
    private final YAxis axisRight = new YAxis();

    public LineChart(Context context) {
        super(context);
    }

    public LineChart(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public LineChart(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    public YAxis getAxisLeft() {
        return axisLeft;
    }

    public YAxis getAxisRight() {
        return axisRight;
    }

    public LineData getLineData() {
        return getData();
    }

    @Override
    protected Entry entryFor(float x, int dataSetIndex) {
        LineData data = getData();
        if (dataSetIndex < 0 || dataSetIndex >= data.getDataSetCount()) {
            return null;
        }
        LineDataSet set = data.getDataSetByIndex(dataSetIndex);
        Entry nearest = null;
        // A linear scan that keeps the earliest of equally near entries, so entries need not be
        // sorted by x here, unlike MPAndroidChart, whose data sets find an entry by binary search
        // over x-sorted values.
        for (Entry entry : set.getValues()) {
            if (nearest == null || Math.abs(entry.getX() - x) < Math.abs(nearest.getX() - x)) {
                nearest = entry;
            }
        }
        return nearest;
    }

    @Override
    protected float[] xRange(int dataSetIndex) {
        LineData data = getData();
        if (data == null || dataSetIndex < 0 || dataSetIndex >= data.getDataSetCount()) {
            return null;
        }
        float[] range = null;
        for (Entry entry : data.getDataSetByIndex(dataSetIndex).getValues()) {
            if (range == null) {
                range = new float[]{entry.getX(), entry.getX()};
            } else {
                range[0] = Math.min(range[0], entry.getX());
                range[1] = Math.max(range[1], entry.getX());
            }
        }
        return range;
    }
}

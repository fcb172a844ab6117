// Stands in for MPAndroidChart (com.github.PhilJay:MPAndroidChart 3.0), which no registry serves.
// A renderer, so a plain stand-in: it keeps what the app gives it (CarStatusBatteryChartPresenter)
// and draws nothing.
package com.github.mikephil.charting.data;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/** The data sets of a line chart. */
public class LineData {
    private final List<LineDataSet> dataSets;

    public LineData(LineDataSet... dataSets) {
        this.dataSets = new ArrayList<>(Arrays.asList(dataSets));
    }

    public int getDataSetCount() {
        return dataSets.size();
    }

    public LineDataSet getDataSetByIndex(int index) {
        return dataSets.get(index);
    }

    /** The data set holding e, or null. */
    public LineDataSet getDataSetForEntry(Entry e) {
        for (LineDataSet set : dataSets) {
            if (set.getEntryIndex(e) >= 0) {
                return set;
            }
        }
        return null;
    }
}

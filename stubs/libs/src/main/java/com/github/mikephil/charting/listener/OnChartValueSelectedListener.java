// Stands in for MPAndroidChart (com.github.PhilJay:MPAndroidChart 3.0), which no registry serves.
// A renderer, so a plain stand-in: it keeps what the app gives it (CarStatusBatteryChartPresenter)
// and draws nothing.
package com.github.mikephil.charting.listener;

import com.github.mikephil.charting.data.Entry;
import com.github.mikephil.charting.highlight.Highlight;

/** Told when a value is selected or the selection is cleared. */
public interface OnChartValueSelectedListener {
    void onValueSelected(Entry e, Highlight h);

    void onNothingSelected();
}

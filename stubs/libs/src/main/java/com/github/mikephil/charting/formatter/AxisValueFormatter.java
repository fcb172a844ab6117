// Stands in for MPAndroidChart (com.github.PhilJay:MPAndroidChart 3.0), which no registry serves.
// A renderer, so a plain stand-in: it keeps what the app gives it (CarStatusBatteryChartPresenter)
// and draws nothing.
package com.github.mikephil.charting.formatter;

import com.github.mikephil.charting.components.AxisBase;

/** Turns an axis value into its label. */
public interface AxisValueFormatter {
    String getFormattedValue(float value, AxisBase axis);

    int getDecimalDigits();
}

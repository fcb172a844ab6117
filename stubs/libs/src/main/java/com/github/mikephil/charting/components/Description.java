// Stands in for MPAndroidChart (com.github.PhilJay:MPAndroidChart 3.0), which no registry serves.
// A renderer, so a plain stand-in: it keeps what the app gives it (CarStatusBatteryChartPresenter)
// and draws nothing.
package com.github.mikephil.charting.components;

/** The text shown in a corner of the chart; a chart shows it while it is enabled. */
public class Description extends ComponentBase {
}

// Stands in for DecoView (com.hookedonplay:decoviewlib), which no registry serves. A renderer, so a
// plain stand-in: it keeps the series the app gives it (GaugeView, for the trip score gauges of
// CarTimelineAdapter, TripCompleteAdapter, LastTripCardPresenterImpl and TripDetailFragment) and
// draws nothing.
package com.hookedonplay.decoviewlib.charts;

import android.graphics.PointF;

/** One arc: its colour, range and value, line width, inset, style and direction. */
public class SeriesItem {
    /** How the arc is drawn. */
    public enum ChartStyle {
        STYLE_DONUT,
        STYLE_PIE
    }

    private final int color;
    private final float minValue;
    private final float maxValue;
    private final float initialValue;
    private final float lineWidth;
    private final PointF inset;
    private final ChartStyle chartStyle;
    private final boolean spinClockwise;

    private SeriesItem(Builder builder) {
        color = builder.color;
        minValue = builder.minValue;
        maxValue = builder.maxValue;
        initialValue = builder.initialValue;
        lineWidth = builder.lineWidth;
        inset = builder.inset;
        chartStyle = builder.chartStyle;
        spinClockwise = builder.spinClockwise;
    }

    public int getColor() {
        return color;
    }

    public float getMinValue() {
        return minValue;
    }

    public float getMaxValue() {
        return maxValue;
    }

    public float getInitialValue() {
        return initialValue;
    }

    public float getLineWidth() {
        return lineWidth;
    }

    public PointF getInset() {
        return inset;
    }

    public ChartStyle getChartStyle() {
        return chartStyle;
    }

    public boolean getSpinClockwise() {
        return spinClockwise;
    }

    /** Builds a SeriesItem; a donut from 0 to 100 at 0, 30 wide, clockwise, unless set. */
    public static class Builder {
        private final int color;
        private float minValue = 0f;
        private float maxValue = 100f;
        private float initialValue = 0f;
        private float lineWidth = 30f;
        private PointF inset;
        private ChartStyle chartStyle = ChartStyle.STYLE_DONUT;
        private boolean spinClockwise = true;

        public Builder(int color) {
            this.color = color;
        }

        public Builder setRange(float minValue, float maxValue, float initialValue) {
            this.minValue = minValue;
            this.maxValue = maxValue;
            this.initialValue = initialValue;
            return this;
        }

        public Builder setLineWidth(float lineWidth) {
            this.lineWidth = lineWidth;
            return this;
        }

        public Builder setInset(PointF inset) {
            this.inset = inset;
            return this;
        }

        public Builder setChartStyle(ChartStyle chartStyle) {
            this.chartStyle = chartStyle;
            return this;
        }

        public Builder setSpinClockwise(boolean spinClockwise) {
            this.spinClockwise = spinClockwise;
            return this;
        }

        public SeriesItem build() {
            return new SeriesItem(this);
        }
    }
}

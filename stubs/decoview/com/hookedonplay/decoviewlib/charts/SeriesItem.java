/*
 * Stand-in for DecoView's com.hookedonplay.decoviewlib.charts.SeriesItem (bmarrdev), which no
 * registry here serves: one series of a DecoView, its colour, range, starting value, line width,
 * style, label and whether it shows before an EVENT_SHOW.
 */
package com.hookedonplay.decoviewlib.charts;

public class SeriesItem {

    public enum ChartStyle { STYLE_PIE }

    private final Builder builder;

    private SeriesItem(Builder builder) {
        this.builder = builder;
    }

    public int getColor() {
        return builder.color;
    }

    public float getMinValue() {
        return builder.min;
    }

    public float getMaxValue() {
        return builder.max;
    }

    public float getInitialValue() {
        return builder.initial;
    }

    public boolean getInitialVisibility() {
        return builder.visible;
    }

    public float getLineWidth() {
        return builder.lineWidth;
    }

    /**
     * The stub's DecoView never reads this, so a donut or line style still draws as a pie.
     */
    public ChartStyle getChartStyle() {
        return builder.style;
    }

    public SeriesLabel getSeriesLabel() {
        return builder.label;
    }

    public static class Builder {
        private final int color;
        private float min = 0;
        private float max = 100;
        private float initial = 0;
        private boolean visible = true;
        private float lineWidth = 30;
        private ChartStyle style = ChartStyle.STYLE_PIE;
        private SeriesLabel label;

        public Builder(int color) {
            this.color = color;
        }

        public Builder setRange(float min, float max, float initial) {
            this.min = min;
            this.max = max;
            this.initial = initial;
            return this;
        }

        public Builder setInitialVisibility(boolean visible) {
            this.visible = visible;
            return this;
        }

        public Builder setLineWidth(float lineWidth) {
            this.lineWidth = lineWidth;
            return this;
        }

        public Builder setChartStyle(ChartStyle style) {
            this.style = style;
            return this;
        }

        public Builder setSeriesLabel(SeriesLabel label) {
            this.label = label;
            return this;
        }

        public SeriesItem build() {
            return new SeriesItem(this);
        }
    }
}

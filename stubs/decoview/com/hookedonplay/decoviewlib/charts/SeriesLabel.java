/*
 * Stand-in for DecoView's com.hookedonplay.decoviewlib.charts.SeriesLabel (bmarrdev), which no
 * registry here serves: a series' label, a format string given the series' current value
 * (e.g. "42%%" shows "42%").
 */
package com.hookedonplay.decoviewlib.charts;

import java.util.Locale;

public class SeriesLabel {

    private final String text;

    private SeriesLabel(String text) {
        this.text = text;
    }

    public String getDisplayString(float value) {
        return String.format(Locale.getDefault(), text, value);
    }

    public static class Builder {
        private final String text;

        public Builder(String text) {
            this.text = text;
        }

        public SeriesLabel build() {
            return new SeriesLabel(text);
        }
    }
}

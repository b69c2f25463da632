/*
 * Stand-in for MPAndroidChart's com.github.mikephil.charting.components.Description (PhilJay),
 * which no registry here serves: a text the chart writes in its lower right corner.
 */
package com.github.mikephil.charting.components;

public class Description {

    private String text = "Description Label";
    private int textColor = 0xFF000000;

    public String getText() {
        return text;
    }

    public void setTextColor(int color) {
        textColor = color;
    }

    public int getTextColor() {
        return textColor;
    }
}

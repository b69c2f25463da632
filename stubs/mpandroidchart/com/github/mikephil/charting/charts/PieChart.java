/*
 * Stand-in for MPAndroidChart's com.github.mikephil.charting.charts.PieChart (PhilJay), which no
 * registry here serves. A view that draws the slices of its PieData as arcs, in the data set's
 * colours, with an optional hole, values, slice labels, legend and description. Only the members
 * the app uses.
 */
package com.github.mikephil.charting.charts;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.view.View;

import com.github.mikephil.charting.components.Description;
import com.github.mikephil.charting.components.Legend;
import com.github.mikephil.charting.data.PieData;
import com.github.mikephil.charting.data.PieDataSet;
import com.github.mikephil.charting.data.PieEntry;

import java.util.List;

public class PieChart extends View {

    private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Legend legend = new Legend();
    private final RectF oval = new RectF();
    private Description description = new Description();
    private PieData data;
    private boolean drawSliceText = true;
    private boolean drawHole = true;

    public PieChart(Context context) {
        this(context, null);
    }

    public PieChart(Context context, AttributeSet attrs) {
        super(context, attrs);
        paint.setTextSize(12 * getResources().getDisplayMetrics().scaledDensity);
    }

    public void setData(PieData data) {
        this.data = data;
    }

    public PieData getData() {
        return data;
    }

    public void setDescription(Description description) {
        this.description = description;
    }

    public Legend getLegend() {
        return legend;
    }

    public void setDrawSliceText(boolean enabled) {
        drawSliceText = enabled;
    }

    public void setDrawHoleEnabled(boolean enabled) {
        drawHole = enabled;
    }

    @Override
    protected void onDraw(Canvas canvas) {
        // With no data, the stub draws nothing; MPAndroidChart writes its no-data text instead.
        if (data == null) {
            return;
        }
        PieDataSet set = data.getDataSet();
        List<PieEntry> entries = set.getEntries();
        float lineHeight = paint.getFontSpacing();
        float bottom = getHeight() - getPaddingBottom() - (legend.isEnabled() ? lineHeight * 1.5f : 0);
        float size = Math.min(getWidth() - getPaddingLeft() - getPaddingRight(), bottom - getPaddingTop());
        float cx = getPaddingLeft() + (getWidth() - getPaddingLeft() - getPaddingRight()) / 2f;
        float cy = getPaddingTop() + (bottom - getPaddingTop()) / 2f;
        float radius = size / 2f;
        oval.set(cx - radius, cy - radius, cx + radius, cy + radius);

        float total = 0;
        for (PieEntry entry : entries) {
            total += entry.getValue();
        }
        paint.setStyle(Paint.Style.FILL);
        paint.setTextAlign(Paint.Align.CENTER);
        float angle = 270;
        for (int i = 0; total > 0 && i < entries.size(); i++) {
            float sweep = 360 * entries.get(i).getValue() / total;
            paint.setColor(set.getColor(i));
            canvas.drawArc(oval, angle, sweep, true, paint);
            angle += sweep;
        }
        if (drawHole) {
            paint.setColor(Color.WHITE);
            // Only the hole is drawn; MPAndroidChart also draws a translucent ring just outside it
            // by default.
            canvas.drawCircle(cx, cy, radius / 2, paint);
        }
        // values and slice labels at the middle of each slice
        angle = 270;
        for (int i = 0; total > 0 && i < entries.size(); i++) {
            PieEntry entry = entries.get(i);
            float sweep = 360 * entry.getValue() / total;
            double middle = Math.toRadians(angle + sweep / 2);
            float x = cx + (float) Math.cos(middle) * radius * 0.75f;
            float y = cy + (float) Math.sin(middle) * radius * 0.75f;
            // Values are drawn white, like the slice labels, and unformatted; MPAndroidChart's
            // default value colour is black.
            paint.setColor(Color.WHITE);
            if (data.isDrawValuesEnabled()) {
                canvas.drawText(String.valueOf(entry.getValue()), x, y, paint);
            }
            if (drawSliceText && entry.getLabel() != null) {
                canvas.drawText(entry.getLabel(), x, y + lineHeight, paint);
            }
            angle += sweep;
        }
        if (legend.isEnabled()) {
            paint.setTextAlign(Paint.Align.LEFT);
            float x = getPaddingLeft();
            float y = getHeight() - getPaddingBottom() - lineHeight / 2;
            for (int i = 0; i < entries.size(); i++) {
                paint.setColor(set.getColor(i));
                canvas.drawRect(x, y - lineHeight / 2, x + lineHeight / 2, y, paint);
                x += lineHeight;
                String label = entries.get(i).getLabel() == null ? "" : entries.get(i).getLabel();
                paint.setColor(Color.DKGRAY);
                canvas.drawText(label, x, y, paint);
                x += paint.measureText(label) + lineHeight;
            }
        }
        if (description != null && description.getText().length() > 0) {
            paint.setTextAlign(Paint.Align.RIGHT);
            paint.setColor(description.getTextColor());
            canvas.drawText(description.getText(), getWidth() - getPaddingRight(), getHeight() - getPaddingBottom() - lineHeight / 4, paint);
        }
    }
}

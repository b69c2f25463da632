/*
 * Stand-in for DecoView (com.hookedonplay.decoviewlib.DecoView, bmarrdev), which no registry here
 * serves. A view that draws its series as pie arcs from the top, clockwise, each filled to its
 * current value within its range, with the last shown label in the middle; events show series or
 * move a series' value, animated after their delay. Only the members the app uses.
 */
package com.hookedonplay.decoviewlib;

import android.animation.ValueAnimator;
import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.view.View;

import com.hookedonplay.decoviewlib.charts.SeriesItem;
import com.hookedonplay.decoviewlib.events.DecoEvent;

import java.util.ArrayList;
import java.util.List;

public class DecoView extends View {

    private final List<SeriesItem> series = new ArrayList<>();
    private final List<float[]> states = new ArrayList<>(); // per series: {value, alpha}
    private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final RectF oval = new RectF();

    public DecoView(Context context) {
        this(context, null);
    }

    public DecoView(Context context, AttributeSet attrs) {
        super(context, attrs);
        paint.setTextAlign(Paint.Align.CENTER);
    }

    /** Adds a series on top of the others; returns its index. */
    public int addSeries(SeriesItem item) {
        series.add(item);
        states.add(new float[]{item.getInitialValue(), item.getInitialVisibility() ? 1 : 0});
        invalidate();
        return series.size() - 1;
    }

    public void addEvent(final DecoEvent event) {
        postDelayed(new Runnable() {
            @Override
            public void run() {
                for (int i = 0; i < series.size(); i++) {
                    if (event.getIndex() < 0 || event.getIndex() == i) {
                        boolean move = event.getEventType() == DecoEvent.EventType.EVENT_MOVE;
                        animate(states.get(i), move ? 0 : 1,
                                move ? event.getEndPosition() : (event.getShow() ? 1 : 0), event.getDuration());
                    }
                }
            }
        }, event.getDelay());
    }

    private void animate(final float[] state, final int field, float to, long duration) {
        ValueAnimator animator = ValueAnimator.ofFloat(state[field], to);
        animator.setDuration(duration);
        animator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
            @Override
            public void onAnimationUpdate(ValueAnimator animation) {
                state[field] = (Float) animation.getAnimatedValue();
                invalidate();
            }
        });
        animator.start();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        float width = getWidth() - getPaddingLeft() - getPaddingRight();
        float height = getHeight() - getPaddingTop() - getPaddingBottom();
        float radius = Math.min(width, height) / 2f;
        float cx = getPaddingLeft() + width / 2f;
        float cy = getPaddingTop() + height / 2f;
        String label = null;
        for (int i = 0; i < series.size(); i++) {
            SeriesItem item = series.get(i);
            float[] state = states.get(i);
            if (state[1] <= 0) {
                continue;
            }
            // The line width only insets the oval, and every series is filled as a wedge whatever
            // its chart style; DecoView itself strokes donut and line series as arcs of that
            // width.
            float inset = Math.min(item.getLineWidth() / 2f, radius / 2f);
            oval.set(cx - radius + inset, cy - radius + inset, cx + radius - inset, cy + radius - inset);
            float range = item.getMaxValue() - item.getMinValue();
            float sweep = range == 0 ? 0 : 360 * Math.max(0, Math.min(1, (state[0] - item.getMinValue()) / range));
            paint.setStyle(Paint.Style.FILL);
            paint.setColor(item.getColor());
            paint.setAlpha(Math.round(Color.alpha(item.getColor()) * Math.min(1, state[1])));
            canvas.drawArc(oval, 270, sweep, true, paint);
            if (item.getSeriesLabel() != null) {
                label = item.getSeriesLabel().getDisplayString(state[0]);
            }
        }
        if (label != null) {
            paint.setColor(Color.WHITE);
            paint.setTextSize(radius / 3f);
            canvas.drawText(label, cx, cy - (paint.ascent() + paint.descent()) / 2, paint);
        }
    }
}

/*
 * Stand-in for android-spinnerwheel's antistatic.spinnerwheel.AbstractWheel, which no registry here
 * serves. Here it is a concrete vertical wheel that a layout can name directly
 * (<antistatic.spinnerwheel.AbstractWheel .../>): it draws the adapter's items around the current
 * one, scrolls and flings with the finger, settles on an item, and tells its changing listeners
 * when the current item changes. Only the members the app uses.
 */
package antistatic.spinnerwheel;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.View;
import android.widget.OverScroller;

import antistatic.spinnerwheel.adapters.ArrayWheelAdapter;

import java.util.ArrayList;
import java.util.List;

public class AbstractWheel extends View {

    private static final int VISIBLE_ITEMS = 3;

    private final List<OnWheelChangedListener> changingListeners = new ArrayList<>();
    private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final OverScroller scroller;
    private final GestureDetector gestures;
    private ArrayWheelAdapter<?> adapter;
    private int currentItem;
    /** Scroll position in pixels: item i is centred at i * itemHeight(). */
    private float position;
    private boolean touching;

    public AbstractWheel(Context context) {
        this(context, null);
    }

    public AbstractWheel(Context context, AttributeSet attrs) {
        super(context, attrs);
        paint.setTextAlign(Paint.Align.CENTER);
        scroller = new OverScroller(context);
        gestures = new GestureDetector(context, new GestureDetector.SimpleOnGestureListener() {
            @Override
            public boolean onDown(MotionEvent e) {
                scroller.forceFinished(true);
                return true;
            }

            @Override
            public boolean onScroll(MotionEvent e1, MotionEvent e2, float dx, float dy) {
                scrollTo(position + dy);
                return true;
            }

            @Override
            public boolean onFling(MotionEvent e1, MotionEvent e2, float vx, float vy) {
                scroller.fling(0, Math.round(position), 0, Math.round(-vy), 0, 0, 0, maxPosition());
                postInvalidateOnAnimation();
                return true;
            }
        });
    }

    /**
     * Only an ArrayWheelAdapter is taken here, while the library's wheel accepts any
     * WheelViewAdapter.
     */
    public void setViewAdapter(ArrayWheelAdapter<?> adapter) {
        this.adapter = adapter;
        int count = adapter == null ? 0 : adapter.getItemsCount();
        currentItem = Math.max(0, Math.min(currentItem, count - 1));
        position = currentItem * itemHeight();
        requestLayout();
        invalidate();
    }

    public int getCurrentItem() {
        return currentItem;
    }

    public void setCurrentItem(int index) {
        if (adapter == null || adapter.getItemsCount() == 0) {
            return;
        }
        // An index outside the items is clamped to the nearest end here, so setCurrentItem(-1)
        // selects item 0, while the library's non-cyclic wheel ignores such an index and keeps its
        // current item.
        index = Math.max(0, Math.min(index, adapter.getItemsCount() - 1));
        if (index != currentItem) {
            scroller.forceFinished(true);
            position = index * itemHeight();
            changeCurrent(index);
            invalidate();
        }
    }

    public void addChangingListener(OnWheelChangedListener listener) {
        changingListeners.add(listener);
    }

    public void removeChangingListener(OnWheelChangedListener listener) {
        changingListeners.remove(listener);
    }

    private void changeCurrent(int index) {
        int old = currentItem;
        currentItem = index;
        for (OnWheelChangedListener listener : new ArrayList<>(changingListeners)) {
            listener.onChanged(this, old, index);
        }
    }

    private float itemHeight() {
        return (adapter == null ? 24 * getResources().getDisplayMetrics().scaledDensity : adapter.getTextSizePixels()) * 2;
    }

    private int maxPosition() {
        return adapter == null ? 0 : Math.round(Math.max(0, adapter.getItemsCount() - 1) * itemHeight());
    }

    private void scrollTo(float to) {
        position = Math.max(0, Math.min(to, maxPosition()));
        int index = Math.round(position / itemHeight());
        if (adapter != null && index != currentItem && index < adapter.getItemsCount()) {
            changeCurrent(index);
        }
        invalidate();
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        if (!isEnabled() || adapter == null) {
            return false;
        }
        int action = event.getActionMasked();
        touching = action != MotionEvent.ACTION_UP && action != MotionEvent.ACTION_CANCEL;
        if (action == MotionEvent.ACTION_DOWN && getParent() != null) {
            getParent().requestDisallowInterceptTouchEvent(true);
        }
        gestures.onTouchEvent(event);
        if (!touching) {
            postInvalidateOnAnimation();
        }
        return true;
    }

    @Override
    public void computeScroll() {
        if (scroller.computeScrollOffset()) {
            scrollTo(scroller.getCurrY());
            postInvalidateOnAnimation();
        } else if (!touching && adapter != null) {
            // settle on the nearest item
            int target = Math.round(currentItem * itemHeight());
            if (Math.round(position) != target) {
                scroller.startScroll(0, Math.round(position), 0, target - Math.round(position), 200);
                postInvalidateOnAnimation();
            }
        }
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        int height = Math.round(itemHeight() * VISIBLE_ITEMS) + getPaddingTop() + getPaddingBottom();
        setMeasuredDimension(getDefaultSize(getSuggestedMinimumWidth(), widthMeasureSpec),
                resolveSize(height, heightMeasureSpec));
    }

    @Override
    protected void onDraw(Canvas canvas) {
        if (adapter == null) {
            return;
        }
        float itemHeight = itemHeight();
        float centreY = getPaddingTop() + (getHeight() - getPaddingTop() - getPaddingBottom()) / 2f;
        float centreX = getWidth() / 2f;
        paint.setTextSize(adapter.getTextSizePixels());
        // lines around the current item
        paint.setColor(adapter.getTextColor());
        paint.setAlpha(isEnabled() ? 160 : 60);
        canvas.drawLine(0, centreY - itemHeight / 2, getWidth(), centreY - itemHeight / 2, paint);
        canvas.drawLine(0, centreY + itemHeight / 2, getWidth(), centreY + itemHeight / 2, paint);
        for (int i = 0; i < adapter.getItemsCount(); i++) {
            float y = centreY + i * itemHeight - position;
            float distance = Math.abs(y - centreY) / itemHeight;
            if (distance > VISIBLE_ITEMS / 2f + 1) {
                continue;
            }
            paint.setColor(adapter.getTextColor());
            paint.setAlpha(Math.round(255 * Math.max(0.15f, 1 - distance / (VISIBLE_ITEMS / 2f + 1)) * (isEnabled() ? 1 : 0.5f)));
            canvas.drawText(String.valueOf(adapter.getItemText(i)), centreX, y - (paint.ascent() + paint.descent()) / 2, paint);
        }
    }
}

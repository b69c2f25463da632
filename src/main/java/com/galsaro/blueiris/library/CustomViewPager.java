/*
 * Filters touch events before ViewPager sees them. Both the intercept path and the touch path ask
 * isSwipeAllowed, so a refused event neither starts a drag nor moves one already under way. In
 * LEFT mode the decision depends on the x of the last ACTION_DOWN, so each gesture must be seen
 * from its first event.
 */
package com.galsaro.blueiris.library;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;

import androidx.viewpager.widget.ViewPager;

/**
 * A ViewPager whose swiping can be turned off (NONE: the tabs, which change page only through the
 * bottom navigation) or limited to one way (LEFT: the setup wizard, where the user may swipe back
 * to the page on the left, while moving on is left to the pages' own buttons). Pages set in code
 * with setCurrentItem are never blocked.
 */
public class CustomViewPager extends ViewPager {

    public enum SwipeDirection { ALL, LEFT, NONE }

    private SwipeDirection allowedDirection = SwipeDirection.ALL;
    /**
     * X of the last ACTION_DOWN; read only in LEFT mode.
     */
    private float downX;

    public CustomViewPager(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void setAllowedSwipeDirection(SwipeDirection direction) {
        allowedDirection = direction;
    }

    @Override
    public boolean onInterceptTouchEvent(MotionEvent event) {
        // Returning false here leaves the touch to the child views.
        return isSwipeAllowed(event) && super.onInterceptTouchEvent(event);
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        return isSwipeAllowed(event) && super.onTouchEvent(event);
    }

    private boolean isSwipeAllowed(MotionEvent event) {
        if (allowedDirection == SwipeDirection.ALL) return true;
        if (allowedDirection == SwipeDirection.NONE) return false;
        // ACTION_DOWN always passes, so ViewPager sees the gesture begin. Example: after a down at
        // 300, a move to 340 (+40) passes and a move to 250 (−50) is refused; up and cancel always
        // pass.
        if (event.getAction() == MotionEvent.ACTION_DOWN) {
            downX = event.getX();
            return true;
        }
        // LEFT: the finger must move right, which brings in the page on the left.
        return event.getAction() != MotionEvent.ACTION_MOVE || event.getX() - downX >= 0;
    }
}

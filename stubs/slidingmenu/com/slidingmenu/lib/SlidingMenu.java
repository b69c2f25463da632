/*
 * Stand-in for SlidingMenu (com.slidingmenu.lib.SlidingMenu, jfeinstein10), which no registry here
 * serves. The menu ("behind" view) slides in from the left over the content; the sliding itself is
 * handed on to androidx's DrawerLayout. Only the members the app uses.
 */
package com.slidingmenu.lib;

import android.content.Context;
import android.util.TypedValue;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import androidx.core.view.GravityCompat;
import androidx.drawerlayout.widget.DrawerLayout;

/**
 * Unlike the library's SlidingMenu, which is a RelativeLayout, this one is a DrawerLayout, so its
 * layout params, lock modes and drawer listeners are DrawerLayout's.
 */
public class SlidingMenu extends DrawerLayout {

    private final FrameLayout content;
    private final FrameLayout behind;
    /** Where the menu is, or is sliding to. */
    private boolean menuShowing;

    public SlidingMenu(Context context) {
        super(context);
        content = new FrameLayout(context);
        addView(content, new DrawerLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
        behind = new FrameLayout(context);
        // the menu is opaque and takes the touches that land on it
        TypedValue background = new TypedValue();
        if (context.getTheme().resolveAttribute(android.R.attr.colorBackground, background, true)
                && background.type >= TypedValue.TYPE_FIRST_COLOR_INT && background.type <= TypedValue.TYPE_LAST_COLOR_INT) {
            behind.setBackgroundColor(background.data);
        }
        behind.setClickable(true);
        // The menu width is fixed at 280 dp here and the menu always sits at the start edge,
        // whereas the library takes the width from a behind offset or width the app sets and can
        // put the menu on either side.
        int width = Math.round(280 * getResources().getDisplayMetrics().density);
        addView(behind, new DrawerLayout.LayoutParams(width, ViewGroup.LayoutParams.MATCH_PARENT, GravityCompat.START));
        // the user slides it too
        addDrawerListener(new SimpleDrawerListener() {
            @Override
            public void onDrawerOpened(View drawerView) {
                menuShowing = true;
            }

            @Override
            public void onDrawerClosed(View drawerView) {
                menuShowing = false;
            }
        });
    }

    /** Shows the given view as the content above the menu. */
    public void setContent(View view) {
        content.removeAllViews();
        content.addView(view);
    }

    /** Shows the given view as the menu behind the content. */
    public void setMenu(View view) {
        behind.removeAllViews();
        behind.addView(view);
    }

    /** Whether the user may slide the menu in; when disabled the menu stays closed. */
    public boolean isSlidingEnabled() {
        return getDrawerLockMode(behind) != LOCK_MODE_LOCKED_CLOSED;
    }

    public void setSlidingEnabled(boolean enabled) {
        setDrawerLockMode(enabled ? LOCK_MODE_UNLOCKED : LOCK_MODE_LOCKED_CLOSED, behind);
        if (!enabled) {
            menuShowing = false;
        }
    }

    public boolean isMenuShowing() {
        return menuShowing;
    }

    /** Slides the menu open. */
    public void showMenu() {
        menuShowing = true;
        openDrawer(behind);
    }

    /** Slides the menu closed, showing the content. */
    public void showContent() {
        menuShowing = false;
        closeDrawer(behind);
    }

    /** Opens the menu if it is closed, closes it if it is open. */
    public void toggle() {
        if (isMenuShowing()) {
            showContent();
        } else {
            showMenu();
        }
    }
}

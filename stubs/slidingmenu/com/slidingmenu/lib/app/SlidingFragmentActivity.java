/*
 * Stand-in for SlidingMenu's com.slidingmenu.lib.app.SlidingFragmentActivity, which no registry here
 * serves. It is an AppCompatActivity (the app's activity uses getSupportActionBar()) whose content
 * view sits in a SlidingMenu, with the behind view as the side menu. Only the members the app uses.
 */
package com.slidingmenu.lib.app;

import android.view.View;
import android.view.ViewGroup;

import androidx.appcompat.app.AppCompatActivity;

import com.slidingmenu.lib.SlidingMenu;

public class SlidingFragmentActivity extends AppCompatActivity {

    private SlidingMenu slidingMenu;

    public SlidingMenu getSlidingMenu() {
        if (slidingMenu == null) {
            slidingMenu = new SlidingMenu(this);
        }
        return slidingMenu;
    }

    @Override
    public void setContentView(int layoutResID) {
        setContentView(getLayoutInflater().inflate(layoutResID, getSlidingMenu(), false));
    }

    @Override
    public void setContentView(View view) {
        getSlidingMenu().setContent(view);
        if (slidingMenu.getParent() == null) {
            super.setContentView(slidingMenu, new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
        }
    }

    @Override
    public void setContentView(View view, ViewGroup.LayoutParams params) {
        view.setLayoutParams(params);
        setContentView(view);
    }

    public void setBehindContentView(int layoutResID) {
        setBehindContentView(getLayoutInflater().inflate(layoutResID, getSlidingMenu(), false));
    }

    /**
     * Nothing here checks that both views were set, while the library's activity throws
     * IllegalStateException after onCreate when setContentView or setBehindContentView was not
     * called.
     */
    public void setBehindContentView(View view) {
        getSlidingMenu().setMenu(view);
    }

    /** Opens the side menu if it is closed, closes it if it is open. */
    public void toggle() {
        getSlidingMenu().toggle();
    }
}

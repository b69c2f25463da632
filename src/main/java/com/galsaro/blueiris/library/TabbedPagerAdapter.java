/*
 * Gives the tabbed pager five fragments, fetched once from the activity in tab order: home, camera
 * list, alert list, log and info. A pager index is therefore a list index. setPrimaryItem
 * remembers the page being shown, and restoreState prints any failure while restoring saved state
 * instead of passing it on.
 */
package com.galsaro.blueiris.library;

import android.os.Parcelable;
import android.view.ViewGroup;

import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentPagerAdapter;

import java.util.ArrayList;

public class TabbedPagerAdapter extends FragmentPagerAdapter {
    private static final String TAG = "TabbedPagerAdapter";
    private BlueIrisActivity mActivity;

    private ArrayList<BaseFragment> fragments;

    private BaseFragment currentFragment;
    private int currentFragmentPosition;

    TabbedPagerAdapter(BlueIrisActivity baseActivity, FragmentManager fm) {	// collects each tab's Fragment from the Activity
        super(fm);

        fragments = new ArrayList<>();
        mActivity = baseActivity;
        fragments.clear();
        fragments.add(mActivity.getHomeFragment());
        fragments.add(mActivity.getCameraListFragment());
        fragments.add(mActivity.getAlertListFragment());
        fragments.add(mActivity.getLogFragment());
        fragments.add(mActivity.getInfoFragment());
    }

    @Override
    public BaseFragment getItem(int pos) {	// call those init'd Fragments as needed
        return fragments.get(pos);
    }

    @Override
    public int getCount() {
        return fragments.size();	// return the total number of fragments (tabs)
    }

    @Override
    public void setPrimaryItem(ViewGroup container, int position, Object object) {
        // The fields change only when a different fragment object becomes primary. Repeated calls
        // for the same page leave them as they are.
        if(getCurrentFragment() != object){
            currentFragment = ((BaseFragment) object);
            currentFragmentPosition = position;
        }
        super.setPrimaryItem(container, position, object);

    }

    public BaseFragment getCurrentFragment() {
        return currentFragment;
    }

    @Override
    public void restoreState(Parcelable state, ClassLoader loader) {
        try {
            super.restoreState(state, loader);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }
}

package com.galsaro.blueiris.library;

import android.os.Bundle;
import android.view.View;

import androidx.fragment.app.Fragment;

/**
 * Base of the app's screens: caches the BlueIris application object from onCreate onward,
 * offers unbindDrawables for teardown and lets a container turn this screen's menu on or off.
 */
public class BaseFragment extends Fragment {
    protected BlueIris application;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        application = (BlueIris) getActivity().getApplication();
    }

    protected void unbindDrawables(View view) {
        BaseDialogFragment.unbindDrawables(view);
    }

    /**
     * Shows or hides this fragment's options menu items; callers then invalidate the menu.
     */
    public void setMenu(boolean show) {
        setHasOptionsMenu(show);
    }
}

/*
 * Hosts the alert tab: it inflates a container layout, then places the activity's alert list
 * fragment in it under the tag alert_list_root. setMenu takes the tag the activity reports for the
 * top of the alert back stack and finds the fragment with that tag in the activity's fragment
 * manager. If that fragment has the expected type, setMenu forwards the show flag and asks for the
 * options menu to be rebuilt. The host must be a BlueIrisActivity, since onViewCreated and setMenu
 * cast to it.
 */
package com.galsaro.blueiris.library;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentTransaction;

public class TabbedAlertListRootFragment extends BaseFragment {
    private static final String TAG = "TabbedAlertListRootFrag";

    public static TabbedAlertListRootFragment newInstance() {
        return new TabbedAlertListRootFragment();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        //inflate view
        View view = inflater.inflate(R.layout.fragment_root_alert, null);
        return view;
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        FragmentTransaction ft = getActivity().getSupportFragmentManager().beginTransaction();
        // The child comes from the activity and goes into the activity's fragment manager, not a
        // child manager, so setMenu can later find it by this tag.
        ft.replace(R.id.root_alert, ((BlueIrisActivity)getActivity()).getAlertListRootFragment(), "alert_list_root");
        ft.commit();
    }

    @Override
    public void setMenu(boolean show) {
        // Without an attached activity nothing is forwarded. Each check compares the tag from
        // getTopOfAlertBackStack with one known tag. Where a tag shares a name with one in the
        // camera tab it ends in 2 here, e.g. camera_preview_alert2 against camera_preview_alert,
        // and both tabs search the same activity fragment manager.
        if (getActivity() != null) {
            if (((BlueIrisActivity) getActivity()).getTopOfAlertBackStack().equals("alert_list_root")) {
                Fragment fragment = getActivity().getSupportFragmentManager().findFragmentByTag("alert_list_root");
                if (fragment instanceof AlertListFragment) {
                    ((AlertListFragment) fragment).setMenu(show);
                    // Asks the activity to recreate its options menu after the flag changes.
                    getActivity().invalidateOptionsMenu();
                }
            }
            if (((BlueIrisActivity) getActivity()).getTopOfAlertBackStack().equals("camera_preview_alert2")) {
                Fragment fragment = getActivity().getSupportFragmentManager().findFragmentByTag("camera_preview_alert2");
                if (fragment instanceof CameraPreviewFragment) {
                    ((CameraPreviewFragment) fragment).setMenu(show);
                    getActivity().invalidateOptionsMenu();
                }
            }
            // alert_preview is matched to a CameraPreviewFragment, the same type as the
            // camera_preview tags.
            if (((BlueIrisActivity) getActivity()).getTopOfAlertBackStack().equals("alert_preview")) {
                Fragment fragment = getActivity().getSupportFragmentManager().findFragmentByTag("alert_preview");
                if (fragment instanceof CameraPreviewFragment) {
                    ((CameraPreviewFragment) fragment).setMenu(show);
                    getActivity().invalidateOptionsMenu();
                }
            }
            if (((BlueIrisActivity) getActivity()).getTopOfAlertBackStack().equals("camera_preview_clip2")) {
                Fragment fragment = getActivity().getSupportFragmentManager().findFragmentByTag("camera_preview_clip2");
                if (fragment instanceof CameraPreviewFragment) {
                    ((CameraPreviewFragment) fragment).setMenu(show);
                    getActivity().invalidateOptionsMenu();
                }
            }
            if (((BlueIrisActivity) getActivity()).getTopOfAlertBackStack().equals("camera_preview_swipe_alert2")) {
                Fragment fragment = getActivity().getSupportFragmentManager().findFragmentByTag("camera_preview_swipe_alert2");
                if (fragment instanceof CameraPreviewFragment) {
                    ((CameraPreviewFragment) fragment).setMenu(show);
                    getActivity().invalidateOptionsMenu();
                }
            }
            if (((BlueIrisActivity) getActivity()).getTopOfAlertBackStack().equals("camera_clips2")) {
                Fragment fragment = getActivity().getSupportFragmentManager().findFragmentByTag("camera_clips2");
                // camera_clips2 is the only tag here whose fragment must be a
                // CameraClipsCalendarFragment.
                if (fragment instanceof CameraClipsCalendarFragment) {
                    ((CameraClipsCalendarFragment) fragment).setMenu(show);
                    getActivity().invalidateOptionsMenu();
                }
            }
        }
    }

    public void turnOffListMenu() {
        Fragment fragment = getActivity().getSupportFragmentManager().findFragmentByTag("alert_list_root");
        if (fragment instanceof AlertListFragment) {
            ((CameraListFragment) fragment).setMenu(false);
        }
    }

    /**
     * Hides the menu of the fragment tagged camera_preview; unlike setMenu it doesn't check the
     * back stack or call invalidateOptionsMenu.
     */
    public void turnOffPreviewMenu() {
        Fragment fragment = getActivity().getSupportFragmentManager().findFragmentByTag("camera_preview");
        if (fragment instanceof CameraPreviewFragment) {
            ((CameraPreviewFragment) fragment).setMenu(false);
        }
    }
}

/*
 * Hosts the camera tab: it inflates a container layout and places the activity's camera list
 * fragment in root_frame under the tag camera_list_root. It then relays menu visibility to
 * whichever known fragment the activity reports at the top of its camera back stack. It mirrors
 * the alert tab root, but it uses getTopOfBackStack and tags without the 2 suffix, and its host
 * must be a BlueIrisActivity.
 */
package com.galsaro.blueiris.library;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentTransaction;

public class TabbedCameraListRootFragment extends BaseFragment {
    private static final String TAG = "TabedCameraListRootFrag";

    public static TabbedCameraListRootFragment newInstance() {
        return new TabbedCameraListRootFragment();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        //inflate view
        View view = inflater.inflate(R.layout.fragment_root, null);
        return view;
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        FragmentTransaction ft = getActivity().getSupportFragmentManager().beginTransaction();
        // Added through the activity's fragment manager, so the findFragmentByTag calls in setMenu
        // on that same manager can find it.
        ft.replace(R.id.root_frame, ((BlueIrisActivity)getActivity()).getCameraListRootFragment(), "camera_list_root");

        // commit is asynchronous, so the fragment can be found only after the transaction runs on
        // the main thread.
        ft.commit();
    }

    @Override
    public void setMenu(boolean show) {
        // Nothing happens without an attached activity. Each branch runs only when
        // getTopOfBackStack returns its tag and the fragment found under that tag has the listed
        // type; it then forwards show and asks the activity to recreate its options menu.
        if (getActivity() != null) {
            if (((BlueIrisActivity)getActivity()).getTopOfBackStack().equals("camera_list_root")) {
                Fragment fragment = getActivity().getSupportFragmentManager().findFragmentByTag("camera_list_root");
                if (fragment instanceof CameraListFragment) {
                    ((CameraListFragment)fragment).setMenu(show);
                    getActivity().invalidateOptionsMenu();
                }
            }
            if (((BlueIrisActivity)getActivity()).getTopOfBackStack().equals("camera_preview_alert")) {
                Fragment fragment = getActivity().getSupportFragmentManager().findFragmentByTag("camera_preview_alert");
                if (fragment instanceof CameraPreviewFragment) {
                    ((CameraPreviewFragment)fragment).setMenu(show);
                    getActivity().invalidateOptionsMenu();
                }
            }
            // camera_preview is also the tag that the alert tab's turnOffPreviewMenu looks up.
            if (((BlueIrisActivity)getActivity()).getTopOfBackStack().equals("camera_preview")) {
                Fragment fragment = getActivity().getSupportFragmentManager().findFragmentByTag("camera_preview");
                if (fragment instanceof CameraPreviewFragment) {
                    ((CameraPreviewFragment)fragment).setMenu(show);
                    getActivity().invalidateOptionsMenu();
                }
            }
            if (((BlueIrisActivity)getActivity()).getTopOfBackStack().equals("camera_preview_clip")) {
                Fragment fragment = getActivity().getSupportFragmentManager().findFragmentByTag("camera_preview_clip");
                if (fragment instanceof CameraPreviewFragment) {
                    ((CameraPreviewFragment)fragment).setMenu(show);
                    getActivity().invalidateOptionsMenu();
                }
            }
            if (((BlueIrisActivity)getActivity()).getTopOfBackStack().equals("camera_preview_swipe_alert")) {
                Fragment fragment = getActivity().getSupportFragmentManager().findFragmentByTag("camera_preview_swipe_alert");
                if (fragment instanceof CameraPreviewFragment) {
                    ((CameraPreviewFragment)fragment).setMenu(show);
                    getActivity().invalidateOptionsMenu();
                }
            }
            // camera_clips expects a CameraClipsCalendarFragment rather than a preview fragment.
            if (((BlueIrisActivity)getActivity()).getTopOfBackStack().equals("camera_clips")) {
                Fragment fragment = getActivity().getSupportFragmentManager().findFragmentByTag("camera_clips");
                if (fragment instanceof CameraClipsCalendarFragment) {
                    ((CameraClipsCalendarFragment)fragment).setMenu(show);
                    getActivity().invalidateOptionsMenu();
                }
            }
        }
    }
}

/*
 * Shows the activity's info root fragment inside this fragment's root_help container under the tag
 * "help_root". When setIsDialog(true) was called before the view is created, it uses its own child
 * fragment manager and passes the dialog flag on to the info fragment. Otherwise it uses the
 * activity's fragment manager.
 */
package com.galsaro.blueiris.library;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;

public class TabbedHelpRootFragment extends BaseFragment {
    private static final String TAG = "TabbedHelpRootFragment";

    private boolean isDialog = false;

    public TabbedHelpRootFragment() {
    }

    public static TabbedHelpRootFragment newInstance() {
        return new TabbedHelpRootFragment();
    }

    public void setIsDialog(boolean flag) {
        isDialog = flag;
    }
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_root_help, null);
        return view;
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        FragmentManager thisFragmentManager;
        FragmentTransaction transaction;

        // The flag is read only here, so setIsDialog must be called before onViewCreated to take
        // effect.
        if (isDialog) {
            thisFragmentManager = getChildFragmentManager();
        } else {
            thisFragmentManager = getActivity().getSupportFragmentManager();
        }

        InfoFragment helpFragment = ((BlueIrisActivity) getActivity()).getInfoRootFragment();
        helpFragment.setIsDialog(isDialog);

        transaction = thisFragmentManager.beginTransaction();
        transaction.replace(R.id.root_help, helpFragment, "help_root");
        transaction.commit();
    }
}

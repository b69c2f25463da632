package com.galsaro.blueiris.library;

import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;

import androidx.fragment.app.DialogFragment;

/**
 * Base dialog that stores the BlueIris application object and offers unbindDrawables for teardown.
 */
public class BaseDialogFragment extends DialogFragment {
    private static final String TAG = "BaseDialogFragment";
    //==================================================================================================
    protected BlueIris application;
    //==================================================================================================

    /**
     * this is needed to prevent memory leaks by removing references on drawables and views
     * @param view the view that needs to have references removed
     */
    protected static void unbindDrawables(View view) {
        // Walks the tree depth-first, clearing background callbacks so drawables stop referencing
        // views. A null view is ignored.
        if (view != null) {
            if (view.getBackground() != null) {
                view.getBackground().setCallback(null);
            }
            if (view instanceof ViewGroup) {
                for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                    unbindDrawables(((ViewGroup) view).getChildAt(i));
                }
                // Some ViewGroups such as AdapterView throw on removeAllViews, so that failure is
                // swallowed.
                try {
                    ((ViewGroup) view).removeAllViews();
                } catch (Exception ex) {
                    //nothing we can do
                }
            }
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Assumes the fragment is attached and the application class is BlueIris; otherwise this
        // throws.
        application = (BlueIris)getActivity().getApplication();
    }
}

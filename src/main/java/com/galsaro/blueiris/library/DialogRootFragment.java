/*
 * Hosts a single child fragment inside a dialog and builds a shared toolbar around it, whose
 * title, Done/Cancel, Save and control buttons are adjusted to the child's concrete type. The
 * caller must pass the child through setDialogFragment before the view is created; otherwise
 * onCreateView dismisses the dialog at once. Children report back through the SetupWizard,
 * ServerEditListener and SettingsListener callbacks, which this class turns into dismissals, new
 * dialogs or calls on the hosting BlueIrisActivity. For camera previews it adds a menu that
 * toggles stored overlay preferences and shows or hides the toolbar according to screen
 * orientation.
 */
package com.galsaro.blueiris.library;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.os.Bundle;
import android.os.SystemClock;
import android.os.Vibrator;
import android.preference.PreferenceManager;
import android.util.Log;
import android.view.Display;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.TextView;

import androidx.appcompat.widget.Toolbar;
import androidx.core.view.MenuCompat;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;

import com.galsaro.blueiris.library.model.QRCode;

public class DialogRootFragment extends BaseDialogFragment implements SetupWizardFragment.SetupWizard, ServerLoginEditFragment.ServerEditListener, SettingsFragment.SettingsListener {

    private static final String TAG = DialogRootFragment.class.getSimpleName();
    /**
     * Set only by setDialogFragment and read in onCreateView, where dialogTag becomes the tag of
     * the child transaction.
     */
    private String dialogTitle;
    private String dialogTag;
    private Fragment dialogFragment;
    /**
     * Kept so setTitle can reach the toolbar after the view has been inflated.
     */
    private View theView;
    /**
     * Stays null when the "vibrate" preference is off or the service lookup throws, so every click
     * handler checks it before vibrating.
     */
    private Vibrator myVib = null;
    private SharedPreferences app_preferences;
    /**
     * Shared by all the camera menu handlers; created in onCreateView only when a child fragment
     * exists.
     */
    private SharedPreferences.Editor editor;
    private Toolbar myToolbar;
    /**
     * Boxed Booleans assigned only in the camera preview branch; the toggle handlers unbox them,
     * so they are used only after that branch has set them.
     */
    private Boolean bVideoOverlays, bMotionRectangles;
    /**
     * Debounce timestamp for the control button; starting at 0 lets the first click through.
     */
    private long mLastClickTime = 0;


    public static DialogRootFragment newInstance() {

        return new DialogRootFragment();
    }


    @Override
    public void onDismiss(DialogInterface dialog) {
        // Runs before super so the activity's log view is refreshed whenever a user settings
        // dialog closes, by any route.
        if (dialogFragment instanceof UserSettingsFragment)
            ((BlueIrisActivity) getActivity()).refreshLogFragment();

        super.onDismiss(dialog);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        // Inflated with no parent, so the layout's root parameters are not applied here; the
        // window size is set in onStart instead.
        View v = inflater.inflate(R.layout.fragment_dialog, null);
        theView = v;

        if (dialogFragment != null) {
            FragmentManager childFragmentManager = getChildFragmentManager();
            FragmentTransaction childFragmentTransaction = childFragmentManager.beginTransaction();
            childFragmentTransaction.replace(R.id.root_dialog, dialogFragment, dialogTag);
            childFragmentTransaction.commit();

            // Forces the replace to run now rather than later, so the child is attached to the
            // container before the toolbar is wired to it.
            childFragmentManager.executePendingTransactions();


            app_preferences = PreferenceManager.getDefaultSharedPreferences(getActivity());
            try {
                // The preference defaults to true, so vibration is on unless the user has turned
                // it off.
                if (app_preferences.getBoolean("vibrate", true)) {
                    myVib = (Vibrator) getActivity().getSystemService(Context.VIBRATOR_SERVICE);
                }
            } catch (Exception e) {e.printStackTrace();}
            editor = app_preferences.edit();

            myToolbar = (Toolbar) v.findViewById(R.id.my_toolbar);
            myToolbar.setBackgroundColor(getActivity().getColor(R.color.blue_iris));
            myToolbar.setVisibility(View.VISIBLE);

            TextView text = (TextView) myToolbar.findViewById(R.id.toolbar_title);
            text.setText(dialogTitle);
            TextView save_action = (TextView) myToolbar.findViewById(R.id.toolbar_save);
            TextView done_action = (TextView) myToolbar.findViewById(R.id.toolbar_done);
            // Default Done handler: dismisses and, for a preview that is still playing, stops the
            // stream. The help branch below replaces this listener, and the wizard and server edit
            // branches only relabel it "Cancel".
            done_action.setOnClickListener(new View.OnClickListener() {

                @Override
                public void onClick(View v) {
                    if (myVib != null)
                        myVib.vibrate(10);
                    dismiss();
                    if (dialogFragment instanceof CameraPreviewFragment)
                        if (((CameraPreviewFragment) dialogFragment).isPlaying) {
                            boolean done = ((CameraPreviewFragment) dialogFragment).stopCamera_wait(false);
                            Log.d(TAG, "onClick: done = " + done);
                        }
                }
            });
            // The toolbar's control button is hidden for the wizard, storage status, user
            // settings, camera preview, help and server edit children; for every other child it
            // stays visible and uses the listener set further down.
            final Button default_action = (Button) myToolbar.findViewById(R.id.toolbar_control);


            //  Set the listeners to tell the calling fragment that we clicked on Done/Save/Cancel
            if (dialogFragment instanceof SettingsFragment)
                ((SettingsFragment) dialogFragment).setSettingsListener(this);
            if (dialogFragment instanceof SetupWizardFragment) {
                done_action.setText("Cancel");
                default_action.setVisibility(View.GONE);

                ((SetupWizardFragment) dialogFragment).setSetupWizardListener(this);
            }

            if (dialogFragment instanceof StorageStatusFragment || dialogFragment instanceof UserSettingsFragment){
                default_action.setVisibility(View.GONE);
            }

            if (dialogFragment instanceof CameraPreviewFragment){
                // Defaults: overlays on, motion rectangles off.
                bVideoOverlays = app_preferences.getBoolean("videoOverlays", true);
                bMotionRectangles = app_preferences.getBoolean("motionRectangles", false);
                default_action.setVisibility(View.GONE);
                myToolbar.inflateMenu(R.menu.menu_camera_alert);
                final Menu menu = myToolbar.getMenu();
                MenuCompat.setGroupDividerEnabled(menu, true);
                final MenuItem videoOverlays = menu.findItem(R.id.video_overlays);
                videoOverlays.setChecked(bVideoOverlays);
                // Each toggle flips its field, updates the check mark, stores the value with apply
                // (written asynchronously) and calls stopCamera(true) on the preview. Returning
                // false lets normal menu handling continue.
                videoOverlays.setOnMenuItemClickListener(new MenuItem.OnMenuItemClickListener() {
                    @Override
                    public boolean onMenuItemClick(MenuItem item) {
                        bVideoOverlays = !bVideoOverlays;
                        item.setChecked(bVideoOverlays);
                        editor.putBoolean("videoOverlays", bVideoOverlays);
                        editor.apply();

                        ((CameraPreviewFragment) dialogFragment).stopCamera(true);
                        return false;
                    }
                });
                // The checkbox action view gets its own click listener with the same toggle logic,
                // so a tap on the box itself is handled as well; the two paths must be kept in
                // step. Example: with overlays on, one tap stores "videoOverlays" as false and
                // clears the check.
                CheckBox cb = (CheckBox) videoOverlays.getActionView();
                cb.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        bVideoOverlays = !bVideoOverlays;
                        videoOverlays.setChecked(bVideoOverlays);
                        editor.putBoolean("videoOverlays", bVideoOverlays);
                        editor.apply();

                        ((CameraPreviewFragment) dialogFragment).stopCamera(true);

                    }
                });
                final MenuItem motionRectangles = menu.findItem(R.id.motion_rectangles);
                motionRectangles.setChecked(bMotionRectangles);
                motionRectangles.setOnMenuItemClickListener(new MenuItem.OnMenuItemClickListener() {
                    @Override
                    public boolean onMenuItemClick(MenuItem item) {
                        bMotionRectangles = !bMotionRectangles;
                        item.setChecked(bMotionRectangles);
                        editor.putBoolean("motionRectangles", bMotionRectangles);
                        editor.apply();

                        ((CameraPreviewFragment) dialogFragment).stopCamera(true);
                        return false;
                    }
                });
                CheckBox cb2 = (CheckBox) motionRectangles.getActionView();
                cb2.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        bMotionRectangles = !bMotionRectangles;
                        motionRectangles.setChecked(bMotionRectangles);
                        editor.putBoolean("motionRectangles", bMotionRectangles);
                        editor.apply();

                        ((CameraPreviewFragment) dialogFragment).stopCamera(true);
                    }
                });
                // Delete is passed straight to the preview fragment; this dialog does not dismiss
                // itself here.
                MenuItem delete = menu.findItem(R.id.delete_alert);
                delete.setOnMenuItemClickListener(new MenuItem.OnMenuItemClickListener() {
                    @Override
                    public boolean onMenuItemClick(MenuItem item) {
                        ((CameraPreviewFragment) dialogFragment).deleteMe();
                        return false;
                    }
                });




            }


            // Calling setOnClickListener here replaces the Done listener set above, so help pages
            // never run the default dismiss directly.
            if (dialogFragment instanceof TabbedHelpRootFragment || dialogFragment instanceof HelpFragment || dialogFragment instanceof InfoFragment || dialogFragment instanceof WebFragment) {
                default_action.setVisibility(View.GONE);
                // Done walks back through the help pages before closing
                done_action.setOnClickListener(new View.OnClickListener() {

                    @Override
                    public void onClick(View v) {
                        if (myVib != null)
                            myVib.vibrate(10);
                        onDoneButton();
                    }
                });
            }

            // Server editing shows Save and relabels Done as "Cancel". Save dismisses first, then
            // saves and hands the returned server index to the activity's server wheel.
            if (dialogFragment instanceof ServerLoginEditFragment) {
                ((ServerLoginEditFragment) dialogFragment).setServerEditListener(this);
                done_action.setText("Cancel");
                default_action.setVisibility(View.GONE);
                save_action.setVisibility(View.VISIBLE);
                save_action.setOnClickListener(new View.OnClickListener() {

                    @Override
                    public void onClick(View v) {
                        if (myVib != null)
                            myVib.vibrate(10);
                        dismiss();
                        Integer currentServer = ((ServerLoginEditFragment) dialogFragment).saveServerInfo();
                        ((BlueIrisActivity) getActivity()).updateServerWheel(currentServer);
                    }
                });
            }


            // Ignores presses within 1000 ms of the last accepted one. Example: accepted at 5000
            // ms, next press at 5600 ms gives 600 < 1000 and is dropped. The vibration comes
            // before this check, so dropped presses still vibrate.
            default_action.setOnClickListener(new View.OnClickListener() {

                @Override
                public void onClick(View v) {
                    if (myVib != null)
                        myVib.vibrate(10);
                    if (SystemClock.elapsedRealtime() - mLastClickTime < 1000) {
                        return;
                    }
                    mLastClickTime = SystemClock.elapsedRealtime();
                    if (dialogFragment instanceof CameraSettingsFragment)
                        ((CameraSettingsFragment) dialogFragment).setUpData();

                    if (dialogFragment instanceof SettingsFragment)
                        ((SettingsFragment) dialogFragment).setUpData();

                }
            });



            // Applied once at creation and again on each configuration change.
            if (dialogFragment instanceof CameraPreviewFragment)
                handleToolbarVisibility();
        } else
            dismiss();

        return v;
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        // Forwards the change to the preview first, then recomputes toolbar visibility for the new
        // shape.
        if (dialogFragment instanceof CameraPreviewFragment) {
            ((CameraPreviewFragment) dialogFragment).onConfigurationChanged(newConfig);
            handleToolbarVisibility();

        }
    }

    /**
     * Wide display (width > height) in single pane: toolbar shown only when the device's natural
     * orientation is landscape. Any other case: hidden for natural-landscape devices and shown
     * otherwise. Example: a natural-portrait phone turned sideways in single-pane mode hides the
     * toolbar.
     */
    private void handleToolbarVisibility() {
        WindowManager windowmanager = (WindowManager) getActivity().getSystemService(Activity.WINDOW_SERVICE);
        Display display = windowmanager.getDefaultDisplay();
        if (display != null && display.getWidth() > display.getHeight() && !((BlueIrisActivity) getActivity()).isTwoPane()) {
            if (CommonUtilities.getDeviceDefaultOrientation(getActivity()) == Configuration.ORIENTATION_LANDSCAPE)
                myToolbar.setVisibility(View.VISIBLE);
            else
                myToolbar.setVisibility(View.GONE);
        } else if (CommonUtilities.getDeviceDefaultOrientation(getActivity()) == Configuration.ORIENTATION_LANDSCAPE) {
            myToolbar.setVisibility(View.GONE);
        } else {
            myToolbar.setVisibility(View.VISIBLE);
        }
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        // Uses the same menu resource as the camera preview's toolbar menu.
        inflater.inflate(R.menu.menu_camera_alert, menu);
        MenuCompat.setGroupDividerEnabled(menu, true);
    }

    // Pops the child back stack, or dismisses the dialog when nothing is left to pop
    private void onDoneButton() {
        FragmentManager fm = getChildFragmentManager();
        if (fm.getBackStackEntryCount() > 0) {
            // When exactly one entry remains, popping returns to the root page, so the "Info"
            // title is restored in both the activity and the toolbar before the pop.
            if (fm.getBackStackEntryCount() == 1) {
                ((BlueIrisActivity) getActivity()).setInfoListTitle("Info");
                setTitle("Info");
            }
            fm.popBackStack();
        } else {
            ((BlueIrisActivity) getActivity()).setInfoListTitle("Info");
            dismiss();
        }
    }

    @Override
    public void onStart() {
        super.onStart();
        // getDialog() is null when the fragment is not shown as a dialog, and the window settings
        // below apply only to a dialog.
        if (getDialog() == null) {
            return;
        }
        getDialog().getWindow().setWindowAnimations(R.style.dialog_animation_fade);
        // FILL_PARENT is the older name for MATCH_PARENT: full width, with the height wrapping the
        // content.
        getDialog().getWindow().setLayout(ViewGroup.LayoutParams.FILL_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        // Pan the window so the focused input stays visible above the soft keyboard
        getDialog().getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_PAN);
    }


    /**
     * Only stores the values; it must be called before the dialog is shown, since onCreateView
     * reads them.
     */
    public void setDialogFragment(Fragment fragment, String title, String tag) {
        Log.d(TAG, "setDialogFragment:");
        dialogFragment = fragment;
        dialogTitle = title;
        dialogTag = tag;
    }

    @Override
    public void done(QRCode readQRCode) {
        Log.d(TAG, "done: ");
        dismiss();
        ServerLoginEditFragment newFragment = ServerLoginEditFragment.newInstance();
        newFragment.setQRCode(readQRCode);
        Bundle bundle = new Bundle();
        bundle.putInt("serverNumber", application.getSavedServers().length());
        newFragment.setArguments(bundle);
        DialogRootFragment df = DialogRootFragment.newInstance();
        df.setDialogFragment(newFragment, "New Server", "edit_login");
        df.show(((BlueIrisActivity) getActivity()).getSupportFragmentManager(), "edit_login_dialog");
    }

    @Override
    public void nextPage() {
        Log.d(TAG, "nextPage: ");
        // Forwarded only when the hosted child is the wizard; otherwise it is ignored.
        if (dialogFragment instanceof SetupWizardFragment) {
            ((SetupWizardFragment) dialogFragment).nextPage();
        }
    }

    public void setTitle(String title) {
        Log.d(TAG, "setTitle: title = " + title);
        // Looks the toolbar up again through theView, so it requires onCreateView to have run.
        Toolbar myToolbar = (Toolbar) theView.findViewById(R.id.my_toolbar);
        TextView text = (TextView) myToolbar.findViewById(R.id.toolbar_title);
        text.setText(title);
    }

    /**
     * The title is used both as the fragment tag and as the back-stack name. Adding the page to
     * the back stack is what lets onDoneButton and Back step back through the pages. The commit
     * runs asynchronously.
     */
    public void swapHelpFragment(Fragment replaceFragment, String title) {
        Log.d(TAG, "swapHelpFragment:");
        FragmentManager childFragmentManager = getChildFragmentManager();
        FragmentTransaction childFragmentTransaction = childFragmentManager.beginTransaction();

        childFragmentTransaction.replace(R.id.root_dialog, replaceFragment, title);
        childFragmentTransaction.setTransition(FragmentTransaction.TRANSIT_FRAGMENT_OPEN);
        childFragmentTransaction.addToBackStack(title);
        childFragmentTransaction.commit();
    }

    /**
     * Sends the settings child's save and cancel through the toolbar buttons' own listeners, so
     * vibration and dismissal behave the same as a tap on the toolbar.
     */
    @Override
    public void onSaveClicked() {
        myToolbar.findViewById(R.id.toolbar_save).performClick();
    }

    @Override
    public void onCancelClicked() {
        myToolbar.findViewById(R.id.toolbar_done).performClick();
    }

    @Override
    public void onServerDeleted() {
        ((BlueIrisActivity) getActivity()).updateServerWheel(null);
        dismiss();
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        Log.d(TAG, "onCreateDialog: ");
        // Back pops pages only for tabbed help; for every other child, including the other help
        // types, the default behaviour runs.
        Dialog dialog = new Dialog(getActivity(), getTheme()) {
            @Override
            public void onBackPressed() {
                Log.d(TAG, "onBackPressed: ");
                if (dialogFragment instanceof TabbedHelpRootFragment) {
                    onDoneButton();
                } else
                    // otherwise default behaviour
                    super.onBackPressed();
            }
        };
        return dialog;
    }




    /**
     * Requests location permissions from the activity and then closes the dialog; the notification
     * permission request below leaves the dialog open.
     */
    @Override
    public void getPermissions() {
        ((BlueIrisActivity) getActivity()).getGeoPermissions();
        dismiss();
    }

    @Override
    public void getNotificationPermission() {
        ((BlueIrisActivity) getActivity()).getNotificationPermission();
    }


}

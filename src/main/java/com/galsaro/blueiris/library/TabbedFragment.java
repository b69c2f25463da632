/*
 * Hosts a five-page pager driven by a bottom navigation bar, with the pager's swipe direction set
 * to NONE. Selecting a tab pauses or resumes camera previews on the Cameras and Alerts pages,
 * moves the pager, switches the options menus of the camera and alert root fragments, and sets the
 * activity's toolbar title and logout button. Long-pressing a tab, or selecting Home while already
 * on page 0, opens a popup of saved servers plus Logout. The swap methods put fragments into the
 * camera and alert frames and record their tags, which the preview helpers later use to find the
 * top fragment. onCreateView must run before the public methods that touch the navigation bar,
 * pager or adapter.
 */
package com.galsaro.blueiris.library;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.os.Bundle;
import android.os.Vibrator;
import android.preference.PreferenceManager;
import android.util.Log;
import android.view.Display;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;

import androidx.appcompat.widget.PopupMenu;
import androidx.core.view.MenuCompat;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentTransaction;

import com.google.android.material.badge.BadgeDrawable;
import com.google.android.material.bottomnavigation.BottomNavigationView;
import com.google.android.material.bottomnavigation.LabelVisibilityMode;

import java.util.ArrayList;
import java.util.Collections;

import org.json.JSONException;
import org.json.JSONObject;

public class TabbedFragment extends BaseFragment {
    private static final String TAG = "TabbedFragment";

    private CustomViewPager viewPager;
    private View theView;
    private TabbedPagerAdapter navigationAdapter;
    private Boolean backgroundFlag = true;
    /**
     * Starts true and is cleared by the first tab selection. That selection does not vibrate, and
     * popServerList does nothing until it has happened. If onCreateView selects no tab, the user's
     * first tap plays that role.
     */
    private Boolean loadingFlag = backgroundFlag;
    private BottomNavigationView bottomNavigation;
    private String cameraListTitle = "Cameras";
    /**
     * Tags of the fragments on top of the camera and alert frames. They are set by the swap
     * methods and setters, reset to the root tags by updateMenu, and looked up by the preview
     * pause and resume helpers.
     */
    private String cameraListTag = "camera_list_root";
    private String alertListTitle = "Alerts";
    private String alertListTag = "alert_list_root";
    /**
     * One-shot camera name for the Alerts tab. When it is non-null at onCreateView, the Alerts tab
     * is selected. getAlertCamera hands it out and clears it.
     */
    private String alertCamera;

    private SharedPreferences app_preferences;
    /**
     * Stays null unless the "vibrate" preference (default true) is on, so every vibrate call
     * checks for null first.
     */
    private Vibrator myVib = null;

    /**
     * Saved-server names, sorted case-insensitively. The list is built by the first popup that
     * finds it empty and is reused after that. Popup item ids are indices into it.
     */
    private ArrayList<String> mItems = new ArrayList<>();

    private String helpTitle = "Info";

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
    }

    public TabbedFragment() {
    }

    public static TabbedFragment newInstance() {
        return new TabbedFragment();
    }

    /**
     * Only stores the name; it takes effect when onCreateView next checks alertCamera.
     */
    public void setAlertInfo(String camera) {
        if (BlueIris.DEBUG) Log.d(TAG, "setAlertInfo: camera = " + camera);
        alertCamera = camera;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        if (BlueIris.DEBUG) Log.d(TAG, "onCreateView: ");
        theView = inflater.inflate(R.layout.activity_tabbed, null);

        bottomNavigation = theView.findViewById(R.id.navigation);
        // A null tint list draws the tab icons in their own colours instead of tinting them.
        bottomNavigation.setItemIconTintList(null);

        viewPager = theView.findViewById(R.id.view_pager);
        viewPager.setSaveEnabled(false);
        viewPager.setAllowedSwipeDirection(CustomViewPager.SwipeDirection.NONE);

        app_preferences = PreferenceManager.getDefaultSharedPreferences(getActivity());

        // A failure here is only printed, which leaves myVib null and turns vibration off.
        try {
            boolean vibrateSetting = app_preferences.getBoolean("vibrate", true);
            if (vibrateSetting) {
                myVib = (Vibrator) getActivity().getSystemService(Context.VIBRATOR_SERVICE);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }

        // With five pages and a limit of 4, every other page is within 4 of the current one. For
        // example, from page 0, page 4 is 4 away, so no page is ever destroyed.
        viewPager.setOffscreenPageLimit(4);				// set off-screen paging to allow each Fragment to stay around
        // Pages 1 and 2 are cast to TabbedCameraListRootFragment and TabbedAlertListRootFragment
        // throughout this class, so the activity must supply those types at those positions.
        navigationAdapter = new TabbedPagerAdapter((BlueIrisActivity) getActivity(), getActivity().getSupportFragmentManager());
        viewPager.setAdapter(navigationAdapter);

        for (int i = 0; i < bottomNavigation.getMenu().size(); i++) {
            // Each tab's view is found by its menu item id, and a long press on it opens the
            // server popup anchored there.
            View v = bottomNavigation.findViewById(bottomNavigation.getMenu().getItem(i).getItemId());
            final int index = i;
            v.setOnLongClickListener(v1 -> {
                popServerList(bottomNavigation.getMenu().getItem(index).getItemId());
                return true;
            });
        }

        bottomNavigation.setOnNavigationItemSelectedListener(new BottomNavigationView.OnNavigationItemSelectedListener() {
            @Override
            public boolean onNavigationItemSelected(MenuItem item) {
                int itemId = item.getItemId();

                // Previews are paused or resumed before the pager moves, using the tab that is
                // being selected.
                pauseActivePreviews(itemId);

                clearMenus();

                if (itemId == R.id.tab1) {
                    // This reads the page before it is moved, so the popup opens only when Home is
                    // chosen while page 0 is already showing.
                    if (getCurrentItem() == 0 ) {
                        popServerList(R.id.tab1);
                    }
                    viewPager.setCurrentItem(0, false);

                    ((TabbedCameraListRootFragment) navigationAdapter.getItem(1)).setMenu(false);
                    ((TabbedAlertListRootFragment) navigationAdapter.getItem(2)).setMenu(false);

                    ((BlueIrisActivity) getActivity()).showLogoutButton();
                    ((BlueIrisActivity) getActivity()).setToolbarTitle(application.getCurrentSystemName());

                } else if (itemId == R.id.tab2) {
                    viewPager.setCurrentItem(1, false);
                    ((TabbedCameraListRootFragment) navigationAdapter.getItem(1)).setMenu(true);
                    ((TabbedAlertListRootFragment) navigationAdapter.getItem(2)).setMenu(false);
                    ((BlueIrisActivity) getActivity()).hideLogoutButton();

                    ((BlueIrisActivity) getActivity()).setToolbarTitle(cameraListTitle);

                } else if (itemId == R.id.tab3) {
                    viewPager.setCurrentItem(2, false);
                    ((TabbedCameraListRootFragment) navigationAdapter.getItem(1)).setMenu(false);
                    ((TabbedAlertListRootFragment) navigationAdapter.getItem(2)).setMenu(true);
                    ((BlueIrisActivity) getActivity()).hideLogoutButton();

                    ((BlueIrisActivity) getActivity()).setToolbarTitle(alertListTitle);

                } else if (itemId == R.id.tab4) {
                    viewPager.setCurrentItem(3, false);
                    ((TabbedCameraListRootFragment) navigationAdapter.getItem(1)).setMenu(false);
                    ((TabbedAlertListRootFragment) navigationAdapter.getItem(2)).setMenu(false);
                    ((SwipeyLogListFragment) navigationAdapter.getItem(viewPager.getCurrentItem())).setMenu(true);
                    ((BlueIrisActivity) getActivity()).hideLogoutButton();

                    ((BlueIrisActivity) getActivity()).setToolbarTitle("Status");

                } else if (itemId == R.id.tab5) {
                    viewPager.setCurrentItem(4, false);
                    ((TabbedCameraListRootFragment) navigationAdapter.getItem(1)).setMenu(false);
                    ((TabbedAlertListRootFragment) navigationAdapter.getItem(2)).setMenu(false);
                    ((BlueIrisActivity) getActivity()).hideLogoutButton();

                    ((BlueIrisActivity) getActivity()).setToolbarTitle(((BlueIrisActivity) getActivity()).getInfoListTitle());
                    ((BlueIrisActivity) getActivity()).getInfoFragment().setIsDialog(false);
                    ((BlueIrisActivity) getActivity()).getInfoRootFragment().setIsDialog(false);

                }

                // Every selection after the first gives a 10 ms vibration when vibration is
                // enabled.
                if (!loadingFlag) {
                    if (myVib != null) myVib.vibrate(10);
                } else {
                    loadingFlag = false;
                }

                // Returning true lets the bar show the item as selected.
                return true;
            }
        });

        ((BlueIrisActivity) getActivity()).showLogoutButton();
        ((BlueIrisActivity) getActivity()).setToolbarTitle(application.getCurrentSystemName());

        // Only used after login: values 1, 3, 4 and 6 open Cameras, 5 opens Status, 2 opens
        // Alerts, and anything else, including the default 0, opens Home. Each setSelectedItemId
        // runs the listener above.
        int defaultActivity = app_preferences.getInt("default_activity", 0);    // get the default_activity number
        boolean fromLogin = app_preferences.getBoolean("fromLogin", false);

        // A pending alert camera takes precedence over the default tab.
        if (alertCamera != null) {
            bottomNavigation.setSelectedItemId(R.id.tab3);

        } else if (fromLogin) {
            if (defaultActivity == 1 || defaultActivity == 3 || defaultActivity == 4 || defaultActivity == 6) { // Cameras
                bottomNavigation.setSelectedItemId(R.id.tab2);

            } else if (defaultActivity == 5) { // Status
                bottomNavigation.setSelectedItemId(R.id.tab4);

            } else if (defaultActivity == 2) {  // Alerts
                bottomNavigation.setSelectedItemId(R.id.tab3);

            } else {    // Home
                bottomNavigation.setSelectedItemId(R.id.tab1);
            }
        }

        // Status is requested only when a session exists and the login flag is set.
        if (application.getCurrentSession() != null && application.getLoggedInFlag() && getActivity() != null) {
            ((BlueIrisActivity) getActivity()).doGetStatus(true);
        }

        return theView;
    }

    /**
     * Shows the saved servers, then Logout in a separate group. A server item's id is its sorted
     * position; doTheLogout gets the saved index of the server with that name.
     */
    private void popServerList(int id) {
        // Does nothing until the first tab selection has cleared loadingFlag.
        if (!loadingFlag) {
            PopupMenu popup = new PopupMenu(getContext(), bottomNavigation.findViewById(id));
            Menu menu = popup.getMenu();

            // An entry without "name" is listed with the untitled string. An entry that throws
            // JSONException is printed and left out.
            if (mItems.size() == 0) {
                for (int i = 0; i < application.getSavedServers().length(); i++) {
                    JSONObject server;
                    try {
                        server = application.getSavedServers().getJSONObject(i);
                        if (server.has("name"))
                            mItems.add(server.getString("name"));
                        else
                            mItems.add(getString(R.string.untitled));
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                }
                // Sorting makes the menu ids sorted positions rather than saved positions, which
                // is why spinnerToServerNumber maps names back to saved indices.
                Collections.sort(mItems, String.CASE_INSENSITIVE_ORDER);
            }

            for (int i = 0; i < mItems.size(); i++)
                menu.add(1, i, Menu.NONE, mItems.get(i));
            // Logout uses id 999 in its own group 2, so the divider separates it from the servers
            // in group 1.
            menu.add(2, 999, Menu.NONE, "Logout");
            MenuCompat.setGroupDividerEnabled(menu, true);

            popup.show();
            popup.setOnMenuItemClickListener(new PopupMenu.OnMenuItemClickListener() {
                @Override
                public boolean onMenuItemClick(MenuItem item) {
                    if (myVib != null) myVib.vibrate(10);   // vibrate on menu item click if enabled
                    if (item.getItemId() == 999) {
                        ((BlueIrisActivity) getActivity()).logoutDialog();
                    } else {
                        if (BlueIris.DEBUG) Log.d(TAG, "onMenuItemClick: item.getItemId() = " + item.getItemId());
                        ((BlueIrisActivity) getActivity()).doTheLogout(spinnerToServerNumber(item.getItemId()));
                    }
                    return false;
                }
            });
        }
    }

    /**
     * Example: saved names ["beta", "Alpha"] sort to ["Alpha", "beta"], so id 0 gives "Alpha", and
     * the result is application.getServerNumber("Alpha"). Servers that share a name all resolve to
     * whatever that call returns for the name.
     */
    private int spinnerToServerNumber(int position) {
        String selectedItem = mItems.get(position);
        return application.getServerNumber(selectedItem);
    }

    /**
     * Cameras resumes its own preview and pauses the Alerts one, Alerts does the reverse, and any
     * other tab pauses both.
     */
    private void pauseActivePreviews(int itemId) {
        if (itemId == R.id.tab2) {                                      // on Cameras tab
            stopTab3Video();
            playTab2Video();
        } else if (itemId == R.id.tab3) {                               // on Alerts tab
            stopTab2Video();
            playTab3Video();
        } else {                                                        // on other tabs
            stopTab2Video();
            stopTab3Video();
        }
    }

    /**
     * clicked on any tab other than Tab 2
     */
    private void stopTab2Video() {
        // Acts only when the activity reports an active preview and the fragment under the current
        // tag is a CameraPreviewFragment. The stop helpers pass false and the play helpers pass
        // true.
        if (((BlueIrisActivity) getActivity()).isCameraListPreviewActive()) {
            Fragment topFragment = getActivity().getSupportFragmentManager().findFragmentByTag(cameraListTag);
            if (topFragment instanceof CameraPreviewFragment) {
                ((CameraPreviewFragment) topFragment).handlePause(false);
            }
        }
    }

    /**
     * The tag must match the one used when adding the fragment, otherwise the preview helpers will
     * not find it.
     */
    public void setCameraListTag(String tag) {
        this.cameraListTag = tag;
    }

    public void setAlertListTag(String tag) {
        this.alertListTag = tag;
    }

    public String getCameraListTag() {
        return cameraListTag;
    }

    public String getAlertListTag() {
        return alertListTag;
    }

    /**
     * clicked on any tab other than Tab 3
     */
    private void stopTab3Video() {
        if (((BlueIrisActivity) getActivity()).isAlertListPreviewActive()) {
            Fragment topFragment = getActivity().getSupportFragmentManager().findFragmentByTag(alertListTag);
            if (topFragment instanceof CameraPreviewFragment) {
                ((CameraPreviewFragment) topFragment).handlePause(false);
            }
        }
    }

    /**
     * clicked on Tab 2
     */
    private void playTab2Video() {
        if (((BlueIrisActivity) getActivity()).isCameraListPreviewActive()) {    // if a camera list preview is active
            Fragment topFragment = getActivity().getSupportFragmentManager().findFragmentByTag(cameraListTag);
            if (topFragment instanceof CameraPreviewFragment) {
                ((CameraPreviewFragment) topFragment).handlePause(true);
            }
        }
    }

    /**
     * clicked on Tab 3
     */
    private void playTab3Video() {
        if (((BlueIrisActivity) getActivity()).isAlertListPreviewActive()) {    // if an alert list preview is active
            Fragment topFragment = getActivity().getSupportFragmentManager().findFragmentByTag(alertListTag);
            if (topFragment instanceof CameraPreviewFragment) {
                ((CameraPreviewFragment) topFragment).handlePause(true);
            }
        }
    }

    public String getAlertCamera() {
        // Example: after setAlertTab("cam1"), the first call returns "cam1" and the next returns
        // null.
        String camera = alertCamera;
        alertCamera = null;
        return camera;
    }

    /**
     * Needs bottomNavigation from onCreateView. The selection goes through the tab listener, which
     * pauses and resumes previews and sets the Alerts title.
     */
    public void setAlertTab(String camera) {
        alertCamera = camera;
        bottomNavigation.setSelectedItemId(R.id.tab3); // Alerts
    }

    public void updateUnreadAlerts( int unreadCount) {
        // The badge sits on the third menu item (Alerts). Zero hides it. With a maximum of 5
        // characters the badge shows up to 9999, and a larger count appears as "9999+".
        BadgeDrawable alertsBadge = bottomNavigation.getOrCreateBadge(bottomNavigation.getMenu().getItem(2).getItemId());  // get unread badge
        if (unreadCount == 0) {
            alertsBadge.setVisible(false);
        } else {
            alertsBadge.setVisible(true);
            alertsBadge.setMaxCharacterCount(5);
            alertsBadge.setHorizontalOffset(24);
            alertsBadge.setNumber(unreadCount);
        }
    }

    public void updateUnreadNews(boolean hasUnread) {
        // The badge sits on the fourth menu item (Status) and is shown as a dot with no number.
        BadgeDrawable newsBadge = bottomNavigation.getOrCreateBadge(bottomNavigation.getMenu().getItem(3).getItemId());  // get unread badge
        if (!hasUnread) {
            newsBadge.setVisible(false);
        } else {
            newsBadge.setVisible(true);
        }
    }

    public void updateMenu() {
        if (BlueIris.DEBUG) Log.d(TAG, "updateMenu: ");
        // Pages 1 and 2 go back to their root tag and title, and the activity's back-stack top and
        // menus are set to match. Page 4 resets the info title. Pages 0 and 3 are left unchanged.
        if (getCurrentItem() == 1) {         // Cameras
            cameraListTitle = "Cameras";
            cameraListTag = "camera_list_root";
            ((BlueIrisActivity) getActivity()).setTopOfBackStack(cameraListTag);
            ((BlueIrisActivity) getActivity()).setToolbarTitle(cameraListTitle);
            ((TabbedCameraListRootFragment) navigationAdapter.getItem(1)).setMenu(true);
            ((TabbedAlertListRootFragment) navigationAdapter.getItem(2)).setMenu(false);

        } else if (getCurrentItem() == 2) {    // Alerts
            alertListTitle = "Alerts";
            alertListTag = "alert_list_root";
            ((BlueIrisActivity) getActivity()).setTopOfAlertBackStack(alertListTag);
            ((BlueIrisActivity) getActivity()).setToolbarTitle(alertListTitle);
            ((TabbedCameraListRootFragment) navigationAdapter.getItem(1)).setMenu(false);
            ((TabbedAlertListRootFragment) navigationAdapter.getItem(2)).setMenu(true);

        } else if (getCurrentItem() == 4) {  // Info
            ((BlueIrisActivity) getActivity()).setInfoListTitle("Info");
            ((BlueIrisActivity) getActivity()).setToolbarTitle(((BlueIrisActivity) getActivity()).getInfoListTitle());
            clearMenus();
        }
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        if (getActivity() != null) handleTabsText();
    }

    private void handleTabsText() {
        Display display = ((BlueIrisActivity) getActivity()).getWindowManager().getDefaultDisplay();
        // Both branches set LABEL_VISIBILITY_SELECTED, so labels appear only under the selected
        // tab in every orientation.
        if (display != null && display.getWidth() > display.getHeight()
                && !((BlueIrisActivity) getActivity()).isTwoPane()) {            // landscape, one pane mode
            bottomNavigation.setLabelVisibilityMode(LabelVisibilityMode.LABEL_VISIBILITY_SELECTED);
        } else {
            bottomNavigation.setLabelVisibilityMode(LabelVisibilityMode.LABEL_VISIBILITY_SELECTED);
        }
    }

    /**
     * Turns off both root fragments' menus. The tab listener then turns on only the one for the
     * shown tab.
     */
    public void clearMenus() {
        ((TabbedCameraListRootFragment) navigationAdapter.getItem(1)).setMenu(false);
        ((TabbedAlertListRootFragment) navigationAdapter.getItem(2)).setMenu(false);
    }

    public void hideTabs() {
        bottomNavigation.setVisibility(View.GONE);
    }

    public void showTabs() {
        bottomNavigation.setVisibility(View.VISIBLE);
    }

    /**
     * Adds or replaces a Fragment in the camera list frame
     *
     * @param newFragment the Fragment to show
     * @param tag         the tag for the new Fragment
     * @param isReplaced  true to replace, false to add
     */
    public void swapCameraListFragment(Fragment newFragment, String tag, boolean isReplaced) {

        if (BlueIris.DEBUG) Log.d(TAG, "swapCameraListFragment: ");
        // The transaction is not added to the back stack. The recorded tag is what stopTab2Video
        // and playTab2Video later look up.
        clearMenus();

        FragmentTransaction transaction = getActivity().getSupportFragmentManager().beginTransaction();
        if (isReplaced) {
            transaction.replace(R.id.root_frame, newFragment, tag);
        } else {
            transaction.add(R.id.root_frame, newFragment, tag);
        }
        transaction.setTransition(FragmentTransaction.TRANSIT_FRAGMENT_OPEN);
        transaction.commit();

        cameraListTag = tag;
        ((BlueIrisActivity) getActivity()).setTopOfBackStack(cameraListTag);

        // set the title
        Bundle newArgs = newFragment.getArguments();
        // Only a "cameraName" argument changes the title. Otherwise the previous cameraListTitle
        // stays.
        if (newArgs != null && newArgs.containsKey("cameraName")) {
            cameraListTitle = newArgs.getString("cameraName");
            ((BlueIrisActivity) getActivity()).setToolbarTitle(cameraListTitle);
        }
    }

    /**
     * Adds or replaces a Fragment in the alert list frame
     *
     * @param newFragment the Fragment to show
     * @param tag         the tag for the new Fragment
     * @param isReplaced  true to replace, false to add
     */
    public void swapAlertListFragment(Fragment newFragment, String tag, boolean isReplaced) {
        if (BlueIris.DEBUG) Log.d(TAG, "swapAlertListFragment: ");
        // Mirrors swapCameraListFragment for the alert frame. The tag feeds stopTab3Video and
        // playTab3Video.
        clearMenus();

        FragmentTransaction transaction = getActivity().getSupportFragmentManager().beginTransaction();
        if (isReplaced) {
            transaction.replace(R.id.root_alert, newFragment, tag);
        } else {
            transaction.add(R.id.root_alert, newFragment, tag);
        }
        transaction.setTransition(FragmentTransaction.TRANSIT_FRAGMENT_OPEN);
        transaction.commit();

        alertListTag = tag;
        ((BlueIrisActivity) getActivity()).setTopOfAlertBackStack(alertListTag);

        // set the title
        Bundle newArgs = newFragment.getArguments();
        if (newArgs != null && newArgs.containsKey("cameraName")) {
            alertListTitle = newArgs.getString("cameraName");
            ((BlueIrisActivity) getActivity()).setToolbarTitle(alertListTitle);
        }
    }

    public void swapHelpFragment(Fragment newFragment, String tag) {
        if (BlueIris.DEBUG) Log.d(TAG, "swapHelpFragment: ");

        FragmentTransaction transaction = getActivity().getSupportFragmentManager().beginTransaction();
        transaction.replace(R.id.root_help, newFragment, tag);
        transaction.setTransition(FragmentTransaction.TRANSIT_FRAGMENT_OPEN);
        // Unlike the camera and alert swaps, this one is added to the back stack, so Back undoes
        // it.
        transaction.addToBackStack(tag);
        transaction.commit();


    }

    public void setCameraListTitle(String title) {
        if (BlueIris.DEBUG) Log.d(TAG, "setCameraListTitle: " + title);
        // Only stored. The toolbar uses it the next time the Cameras tab is selected.
        cameraListTitle = title;
    }

    public void setAlertListTitle(String title) {
        if (BlueIris.DEBUG) Log.d(TAG, "setAlertListTitle: " + title);
        alertListTitle = title;
    }

    public int getCurrentItem() {
        return viewPager.getCurrentItem();
    }
}

/*
 * Drives the log screen opened from the side menu, where the action bar switches to three tabs
 * backed by a pager of card lists, and checks what each page lists against the server's JSON
 * state. Tests edit that state while holding the server's lock, then use the options menu (option
 * 0 refreshes, option 1 clears) to make the screen fetch again, and waitFor polls until the list
 * catches up. The page helper asks the pager adapter for a tab's fragment. The shown helper
 * searches the fragment manager instead, which is the way to reach pages the pager rebuilt by
 * itself after a recreation.
 */
package com.galsaro.blueiris.library;

import static com.galsaro.blueiris.library.AlertListTest.clickOption;
import static com.galsaro.blueiris.library.AlertListTest.titles;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ToggleButton;

import androidx.appcompat.app.ActionBar;
import androidx.recyclerview.widget.RecyclerView;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;

import java.util.Arrays;

@RunWith(RobolectricTestRunner.class)
public class LogListTest extends AppHarness {

    @Test
    public void logPageListsServerLogAndClearEmptiesIt() throws Exception {
        login();
        openLogs();
        ActionBar bar = activity.getSupportActionBar();
        assertEquals(ActionBar.NAVIGATION_MODE_TABS, bar.getNavigationMode());
        // Three tabs, with Users second; the second test selects it by index 1.
        assertEquals(3, bar.getTabCount());
        assertEquals("Users", bar.getTabAt(1).getText());
        RecyclerView log = page(0);
        // The first page is the server log, titled by each entry's object name in the order the
        // server holds them.
        waitFor(() -> titles(log).equals(Arrays.asList("Server", "Back Yard", "Garage")));
        synchronized (server) {
            // The new entry reaches the list only after the refresh below, so the count going from
            // 3 to 4 shows that option 0 fetched again.
            server.state.getJSONArray("log").put(new JSONObject().put("date", 1796300000L).put("level", 4).put("obj", "Front").put("msg", "Online"));
        }
        clickOption(activity, 0);
        waitFor(() -> titles(log).size() == 4);

        clickOption(activity, 1);
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        // Clearing asks for confirmation first, and the clear only goes ahead once the positive
        // button is tapped.
        assertEquals(activity.getString(R.string.are_you_sure_body_log), shadowOf(dialog).getMessage().toString());
        click(dialog.getButton(DialogInterface.BUTTON_POSITIVE));
        // Both sides are checked: the server's log array is empty and the page's adapter holds no
        // items.
        waitFor(() -> server.state.getJSONArray("log").length() == 0 && log.getAdapter().getItemCount() == 0);

        // the menu leaves the screen: its tabs go with it
        menu(5);
        assertEquals(ActionBar.NAVIGATION_MODE_STANDARD, bar.getNavigationMode());
        assertEquals(0, bar.getTabCount());
    }

    @Test
    public void userSettingsSendUserconfigAndRedrawFromReply() throws Exception {
        login();
        openLogs();
        ActionBar bar = activity.getSupportActionBar();
        // idle runs the main looper so the selected tab's page is created before page(1) reads its
        // view.
        bar.selectTab(bar.getTabAt(1));
        idle();
        RecyclerView users = page(1);
        waitFor(() -> titles(users).equals(Arrays.asList("admin - 1", "viewer - 0")));

        // Taps the first child of the second card, the viewer's, which opens that user's settings
        // in place of the log screen.
        click(((ViewGroup) AlertListTest.card(users, 1)).getChildAt(0));
        assertTrue(content() instanceof UserSettingsFragment);
        ToggleButton push = view(R.id.push_notify);
        ToggleButton admin = view(R.id.admin);
        waitFor(push::isChecked);
        assertFalse(admin.isChecked());

        JSONObject viewer = server.state.getJSONArray("users").getJSONObject(1);
        synchronized (server) {
            // The server now reports the viewer as admin, so the admin toggle turning on after the
            // push tap shows the screen redraws from the reply rather than only flipping the
            // tapped toggle.
            viewer.put("admin", true);
        }
        click(push);
        waitFor(admin::isChecked);
        // The push tap turned the server's flag off, and the toggle follows it.
        assertFalse(viewer.getBoolean("push"));
        assertFalse(push.isChecked());

        // another page closes the user's settings
        bar.selectTab(bar.getTabAt(2));
        idle();
        assertTrue(content() instanceof SwipeyLogListFragment);
        RecyclerView devices = page(2);
        waitFor(() -> titles(devices).contains("Tablet"));
    }

    @Test
    public void refreshReachesThePageShownAfterRecreationAndEndsLoadingWithoutAReply() throws Exception {
        login();
        openLogs();
        waitFor(() -> titles(page(0)).size() == 3);
        // a rotation: the pager puts back the pages it had, without asking the adapter for them
        controller.recreate();
        // recreate makes a new activity, so the field must point at it or later lookups read the
        // destroyed one.
        activity = controller.get();
        idle();
        synchronized (server) {
            server.state.getJSONArray("log").put(new JSONObject().put("date", 1796300000L).put("level", 4).put("obj", "Front").put("msg", "Online"));
        }
        clickOption(activity, 0);
        // Uses shown because page asks the adapter, and after the recreation its getItem is not
        // the page on screen.
        waitFor(() -> titles(shown()).size() == 4);

        // With the server stopped the refresh gets no reply, and the list becoming visible shows
        // that loading still ends.
        server.stop();
        clickOption(activity, 0);
        waitFor(() -> shown().getVisibility() == View.VISIBLE);
    }

    void openLogs() {
        menu(3);
        assertTrue(content() instanceof SwipeyLogListFragment);
    }

    /** The log page the pager shows: after a recreation, one that the pager put back. */
    RecyclerView shown() {
        for (androidx.fragment.app.Fragment f : activity.getSupportFragmentManager().getFragments()) {
            // Matches the log page (tabno 0) that has a view, skipping fragments of that class
            // without one.
            if (f instanceof LogListFragment && f.getArguments().getInt("tabno") == 0 && f.getView() != null) {
                return f.getView().findViewById(R.id.cardsview);
            }
        }
        // Null when no such fragment has a view yet.
        return null;
    }

    RecyclerView page(int tab) {
        SwipeyLogListFragment logs = (SwipeyLogListFragment) activity.getSupportFragmentManager().findFragmentByTag("log_list");
        // Needs the adapter's fragment for that tab to have its view already; otherwise getView is
        // null.
        return logs.mAppSectionsPagerAdapter.getItem(tab).getView().findViewById(R.id.cardsview);
    }
}

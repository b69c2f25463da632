/*
 * Robolectric tests of the alert list screen, run against the in-process server from AppHarness.
 * Each test logs in, opens the list from the side menu and checks the cards through their titles:
 * two section headers, each followed by its alerts, newest first. The static helpers work the
 * RecyclerView as a user would, through swipe, long press, tap and the options menu. They then run
 * the main looper so the app's replies and animations finish before the assertions.
 */
package com.galsaro.blueiris.library;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.fakes.RoboMenu;
import org.robolectric.shadows.ShadowAlertDialog;

import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class AlertListTest extends AppHarness {

    @Test
    public void sectionsThenSwipeDeletesWithConfirmationUntilDontAsk() throws Exception {
        // A newalerts count on this alert adds a front row, with a bubble of 2, under the first
        // header, which moves the time-sorted alerts to start at position 3.
        server.state.getJSONArray("alerts").getJSONObject(3).put("newalerts", "2");
        login();
        RecyclerView list = openAlerts();
        assertEquals(Arrays.asList(getString(R.string.new_by_camera), "front", getString(R.string.all_by_time),
                "front", "garage", "back", "front"), titles(list));
        assertEquals("2", ((TextView) bound(list, 1).findViewById(R.id.alert_bubble)).getText().toString());
        // Position 4 is the garage alert @100003.bvr in the time section, and its bubble is
        // hidden.
        assertEquals(View.INVISIBLE, bound(list, 4).findViewById(R.id.alert_bubble).getVisibility());

        swipe(list, 4);
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals(getString(R.string.are_you_sure_body_delete_alert), shadowOf(dialog).getMessage().toString());
        // Ticking the checkbox before confirming is what lets the second swipe delete without
        // asking.
        click(dialog.findViewById(R.id.checkbox));
        click(dialog.getButton(DialogInterface.BUTTON_POSITIVE));
        waitFor(() -> serverItem("alerts", "@100003.bvr") == null);
        // With garage gone, back and front move up to positions 4 and 5.
        assertEquals(Arrays.asList("front", "back", "front"), titles(list).subList(3, 6));
        // the alert list a preview steps through is kept
        assertEquals(4, app.getAllAlerts().getJSONArray("data").length());

        // "don't ask": the next swipe deletes at once
        swipe(list, 4);
        waitFor(() -> serverItem("alerts", "@100002.bvr") == null);
        // No new dialog was built: the latest one is still the first.
        assertSame(dialog, ShadowAlertDialog.getLatestAlertDialog());
    }

    @Test
    public void declinedDeleteReloadsAndClearAllEmptiesServer() throws Exception {
        login();
        RecyclerView list = openAlerts();
        swipe(list, 3);
        // The swiped card leaves the list while the dialog is open, so six rows drop to five;
        // declining reloads it without deleting anything on the server.
        assertEquals(5, list.getAdapter().getItemCount());
        click(ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_NEGATIVE));
        waitFor(() -> list.getAdapter().getItemCount() == 6);
        assertEquals(4, server.state.getJSONArray("alerts").length());

        // Option 18 asks to clear every alert; once confirmed, the server list is empty and only
        // the two headers remain.
        clickOption(activity, 18);
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals(getString(R.string.are_you_sure_body_alert), shadowOf(dialog).getMessage().toString());
        click(dialog.getButton(DialogInterface.BUTTON_POSITIVE));
        waitFor(() -> server.state.getJSONArray("alerts").length() == 0);
        waitFor(() -> titles(list).equals(Arrays.asList(getString(R.string.new_by_camera), getString(R.string.all_by_time))));
    }

    @Test
    public void longPressFlagsAndFlaggedViewListsFlaggedClips() throws Exception {
        login();
        RecyclerView list = openAlerts();
        // Without a new-by-camera row, position 3 is the garage alert @100003.bvr, the second
        // under all-by-time.
        View garage = card(list, 3);
        garage.performLongClick();
        waitFor(() -> (serverItem("alerts", "@100003.bvr").getInt("flags") & MyAlertCard.FLAGGED) != 0);
        assertEquals(View.VISIBLE, garage.findViewById(R.id.the_flag).getVisibility());

        // Option 17 switches to the flagged view, which lists one front entry, and retitles itself
        // with R.string.alerts2.
        clickOption(activity, 17);
        waitFor(() -> titles(list).equals(Arrays.asList(getString(R.string.new_by_camera), getString(R.string.all_by_time), "front")));
        assertEquals(getString(R.string.alerts2), optionsItem(activity, 17).getTitle().toString());
    }

    @Test
    public void tapOpensPreviewAndMp4OpensOutsidePlayer() throws Exception {
        // An mp4 alert newer than the rest lands at position 2, first under all-by-time.
        server.state.getJSONArray("alerts").put(new JSONObject().put("camera", "back").put("path", "@100005.mp4")
                .put("date", 1796887000L).put("filesize", "9s").put("flags", 0));
        login();
        RecyclerView list = openAlerts();
        click(card(list, 2));
        // An mp4 goes to an outside player as an ACTION_VIEW intent whose URL carries the clip
        // path, with @ escaped as %40, and the current session.
        Intent player = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, player.getAction());
        assertEquals("video/mp4", player.getType());
        assertEquals("http://127.0.0.1:" + server.port() + "/clips/%40100005.mp4?session=" + app.getCurrentSession(),
                player.getData().toString());

        // Position 3 is now the front alert @100004.bvr, which opens in-app as a preview while the
        // list fragment stays hidden underneath.
        click(card(list, 3));
        assertTrue(content() instanceof CameraPreviewFragment);
        assertEquals("camera_preview", content().getTag());
        assertTrue(activity.getSupportFragmentManager().findFragmentByTag("alert_list").isHidden());
        Bundle args = content().getArguments();
        assertEquals("front", args.getString("camera"));
        assertEquals("@100004.bvr", args.getString("cameraPath"));
        assertEquals("1796886300", args.getString("cameraDate"));
        assertEquals("alerts", args.getString("type"));
        assertEquals(1, args.getInt("alertNumber"));
        assertTrue(args.getBoolean("fromAlertList"));
    }

    @Test
    public void statusPollWithMoreAlertsReloadsList() throws Exception {
        login();
        RecyclerView list = openAlerts();
        // server.state is changed under the server's lock, the same lock serverItem takes, so no
        // reader sees a half-made change.
        synchronized (server) {
            server.state.getJSONArray("alerts").put(new JSONObject().put("camera", "garage").put("path", "@100006.bvr")
                    .put("date", 1796887000L).put("filesize", "5s").put("flags", 0));
        }
        // No user action follows: the app's status poll finds the extra alert and reloads, and the
        // newer garage alert lands at position 2.
        waitFor(() -> list.getAdapter().getItemCount() == 7);
        assertEquals("garage", titles(list).get(2));
    }

    @Test
    public void viewerCannotDeleteFlagOrClearAlerts() throws Exception {
        // Logs in by hand as the viewer, because login() always saves the admin, and waits only
        // for the login, not for cameras.
        saveServer("viewer", "look");
        startApp();
        connect();
        waitFor(() -> app.getLoggedInFlag() && !(content() instanceof ServerLoginFragment2));
        RecyclerView list = openAlerts();
        // For this user the clear option is not built, and swipe and long press do nothing: six
        // rows remain, no dialog was shown and the garage alert's flags are unchanged.
        assertNull(optionsItem(activity, 18));
        swipe(list, 3);
        card(list, 3).performLongClick();
        idle();
        assertEquals(6, list.getAdapter().getItemCount());
        assertNull(ShadowAlertDialog.getLatestAlertDialog());
        assertEquals(131072, serverItem("alerts", "@100003.bvr").getInt("flags"));
    }

    @Test
    public void notifiedAlertOpensAndTheListHoldsTheAlertsAfterIt() throws Exception {
        login();
        // Delivers a new intent to the running activity as a tapped alert notification would,
        // naming the server and the camera Garage.
        controller.newIntent(new Intent(app, BlueIrisActivity.class).putExtra("alertNotify", true)
                .putExtra("alertNotifyServer", "Stand-in Server").putExtra("alertNotifyCamera", "Garage"));
        // the main thread runs one task at a time, so the list is seen as the pass that opened
        // the alert left it, before a status reply loads it again
        long end = System.currentTimeMillis() + 60000;
        RecyclerView list = null;
        // Runs one main-looper task per pass and checks after each for the list's first non-empty
        // state; the 1 ms sleep lets background requests move on.
        while ((list == null || list.getAdapter().getItemCount() == 0) && System.currentTimeMillis() < end) {
            androidx.fragment.app.Fragment alerts = activity.getSupportFragmentManager().findFragmentByTag("alert_list");
            list = alerts == null || alerts.getView() == null ? null : alerts.getView().findViewById(R.id.cardsview);
            shadowOf(Looper.getMainLooper()).runOneTask();
            Thread.sleep(1);
        }
        assertEquals(Arrays.asList(getString(R.string.new_by_camera), getString(R.string.all_by_time),
                "front", "garage", "back", "front"), titles(list));
        // The notification then opens a preview of the Garage alert, @100003.bvr.
        waitFor(() -> content() instanceof CameraPreviewFragment);
        assertEquals("@100003.bvr", content().getArguments().getString("cameraPath"));
    }

    @Test
    public void unreachableServerBringsTheListBackAfterLoading() throws Exception {
        login();
        RecyclerView list = openAlerts();
        // With the server stopped, the reload that option 17 starts fails, yet the list must still
        // become visible again.
        server.stop();
        clickOption(activity, 17);
        waitFor(() -> list.getVisibility() == View.VISIBLE);
    }

    /** Opens the alert list from the side menu and waits for its cards. */
    RecyclerView openAlerts() throws Exception {
        menu(2);
        RecyclerView list = view(R.id.cardsview);
        // More than two items and children means alerts beyond the two headers are loaded and laid
        // out.
        waitFor(() -> list.getAdapter().getItemCount() > 2 && list.getChildCount() > 2);
        return list;
    }

    String getString(int id) {
        return activity.getString(id);
    }

    /** The card shown at the position of a CardUI: its row's one child. */
    static View card(RecyclerView list, int position) {
        // The position must already be laid out; otherwise findViewHolderForAdapterPosition
        // returns null and this throws.
        return ((ViewGroup) list.findViewHolderForAdapterPosition(position).itemView).getChildAt(0);
    }

    /** The title of every card of a CardUI. */
    static List<String> titles(RecyclerView list) {
        List<String> titles = new ArrayList<>();
        for (int i = 0; i < list.getAdapter().getItemCount(); i++) {
            // Binds a fresh row for each position, so rows scrolled out of view are counted too.
            titles.add(((TextView) bound(list, i).findViewById(R.id.title)).getText().toString());
        }
        return titles;
    }

    /** A new row of a CardUI for the card at the position, bound as the list binds it. */
    static View bound(RecyclerView list, int position) {
        // View type 0 is passed for every position, so headers and alerts are bound into the same
        // kind of row.
        RecyclerView.ViewHolder holder = list.getAdapter().createViewHolder(list, 0);
        list.getAdapter().bindViewHolder(holder, position);
        return holder.itemView;
    }

    /** Drags the card at the position to the right and off the list, as a finger would. */
    static void swipe(RecyclerView list, int position) {
        list.scrollToPosition(position);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
        View item = list.findViewHolderForAdapterPosition(position).itemView;
        float y = item.getTop() + item.getHeight() / 2f;
        // Starts an eighth of the width in and moves an eighth per event, 16 ms apart; after nine
        // moves the finger is at ten eighths, past the right edge.
        float x = list.getWidth() / 8f;
        float step = list.getWidth() / 8f;
        long t = SystemClock.uptimeMillis();
        list.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, x, y, 0));
        for (int i = 1; i <= 9; i++) {
            list.dispatchTouchEvent(MotionEvent.obtain(t, t + i * 16, MotionEvent.ACTION_MOVE, x + i * step, y, 0));
        }
        list.dispatchTouchEvent(MotionEvent.obtain(t, t + 160, MotionEvent.ACTION_UP, x + 9 * step, y, 0));
        // Two seconds of looper time let the swipe animation finish and any dialog or delete
        // request start.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
    }

    /** The options menu item as the activity and its screens build it, or null. */
    static MenuItem optionsItem(Activity activity, int id) {
        // A fresh menu is built on each call, so the result follows the current screen and user;
        // it is null when the item is not added.
        RoboMenu menu = new RoboMenu(activity);
        activity.onCreatePanelMenu(Window.FEATURE_OPTIONS_PANEL, menu);
        return menu.findItem(id);
    }

    static void clickOption(Activity activity, int id) {
        MenuItem item = optionsItem(activity, id);
        assertNotNull(item);
        activity.onMenuItemSelected(Window.FEATURE_OPTIONS_PANEL, item);
        shadowOf(Looper.getMainLooper()).idle();
    }
}

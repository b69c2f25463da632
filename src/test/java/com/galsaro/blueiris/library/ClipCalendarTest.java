/*
 * Drives a camera's clips calendar through the UI against the harness's test server. Helpers open
 * the calendar at a chosen month, find and tap day cells in its grid, tell whether a day is drawn
 * bold, and swipe a clip card off the list with synthetic touches. The tests then check which days
 * are marked and which clip cards a day lists. They also check the server's clips and alerts after
 * deletes, flag toggles and taps. Each UI step is followed by idle or waitFor, so posted work and
 * server replies land before the asserts run.
 */
package com.galsaro.blueiris.library;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Intent;
import android.graphics.Typeface;
import android.os.SystemClock;
import android.preference.PreferenceManager;
import android.view.MotionEvent;
import android.view.View;
import android.widget.GridView;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;

import java.util.Calendar;

@RunWith(RobolectricTestRunner.class)
public class ClipCalendarTest extends CameraHarness {

    /** From the camera list: tap the camera, then the preview's clips item; shows the month asked. */
    private CameraClipsCalendarFragment openCalendar(String title, int year, int month) throws Exception {
        click(cameraCard(title));
        // Item 5 is clicked only after the camera card tap has opened the preview; idle then lets
        // the fragment transaction run before the wait for the calendar.
        shadowOf(activity).clickMenuItem(5);
        idle();
        waitFor(() -> content() instanceof CameraClipsCalendarFragment);
        CameraClipsCalendarFragment calendar = (CameraClipsCalendarFragment) content();
        // Months are compared as year * 12 + month, so one number orders them across years. For
        // example, a calendar showing March 2025 (24302) with a target of December 2026 (24323)
        // takes 21 clicks on next. Each click moves one month, so the loop stops exactly on the
        // target.
        while (calendar.month.get(Calendar.YEAR) * 12 + calendar.month.get(Calendar.MONTH) != year * 12 + month) {
            boolean later = calendar.month.get(Calendar.YEAR) * 12 + calendar.month.get(Calendar.MONTH) > year * 12 + month;
            click(calendar.getView().findViewById(later ? R.id.previous : R.id.next));
        }
        return calendar;
    }

    /**
     * Returns the grid child whose date text equals the given day exactly, so "1" and "01" differ;
     * returns null when no cell shows that text.
     */
    private View dayCell(String day) {
        GridView grid = view(R.id.gridview);
        for (int i = 0; i < grid.getChildCount(); i++) {
            if (((TextView) grid.getChildAt(i).findViewById(R.id.date)).getText().toString().equals(day)) {
                return grid.getChildAt(i);
            }
        }
        return null;
    }

    /**
     * A day counts as marked when its date text is drawn bold; a cell with no typeface set counts
     * as unmarked.
     */
    private boolean marked(String day) {
        TextView date = dayCell(day).findViewById(R.id.date);
        return date.getTypeface() != null && (date.getTypeface().getStyle() & Typeface.BOLD) != 0;
    }

    private void pickDay(String day) {
        GridView grid = view(R.id.gridview);
        View cell = dayCell(day);
        // performItemClick goes through the grid's item click listener with the cell's adapter
        // position, as a tap would.
        grid.performItemClick(cell, grid.getPositionForView(cell), 0);
        idle();
    }

    /** Drags the card across the list, as a finger swiping it away. */
    private void swipe(View card) {
        RecyclerView list = view(R.id.cardsview);
        // The card's grandparent is taken as the row the RecyclerView lays out, so the touch
        // starts inside that row's bounds.
        View row = (View) card.getParent().getParent();
        // The finger goes down 10 px in from the row's left edge, at its vertical middle.
        float x = row.getLeft() + 10, y = row.getTop() + row.getHeight() / 2f;
        long t = SystemClock.uptimeMillis();
        list.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, x, y, 0));
        // Ten moves of a tenth of the list width each, 16 ms apart. With a 1080 px list the finger
        // steps 108 px at a time and ends one full width to the right at 176 ms.
        for (int i = 1; i <= 10; i++) {
            list.dispatchTouchEvent(MotionEvent.obtain(t, t + i * 16, MotionEvent.ACTION_MOVE, x + i * list.getWidth() / 10f, y, 0));
        }
        list.dispatchTouchEvent(MotionEvent.obtain(t, t + 176, MotionEvent.ACTION_UP, x + list.getWidth(), y, 0));
        idle();
    }

    @Test
    public void monthMarksClipDaysDayListsItsClipsAndSwipeDeletesOne() throws Exception {
        openCalendar("Front Door (front)", 2026, Calendar.DECEMBER);
        // Waiting covers the month's clip list arriving after the calendar is shown; day 2 has no
        // clip and stays plain.
        waitFor(() -> marked("1") && marked("3") && marked("10"));
        assertFalse(marked("2"));
        pickDay("1");
        // Day 1 lists the 1.2 GB clip but not the 800 MB one, which is listed under day 3.
        waitFor(() -> card(R.id.duration, "1.2 GB") != null);
        assertNull(card(R.id.duration, "800 MB"));

        swipe(card(R.id.duration, "1.2 GB"));
        // Here the swipe raises a confirmation dialog, and its positive button confirms the
        // delete.
        waitFor(() -> ShadowAlertDialog.getLatestAlertDialog() != null);
        ((AlertDialog) ShadowAlertDialog.getLatestAlertDialog()).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        // The swiped clip is gone from the server while day 3's clip stays, so only one clip was
        // deleted.
        waitFor(() -> serverItem("clips", "front.20261201_080000.bvr") == null);
        assertNotNull(serverItem("clips", "front.20261203_120000.bvr"));
    }

    @Test
    public void alertsModeListsTheDaysAlertsAndDeletesWithoutAskingOnceToldNotTo() throws Exception {
        // commit writes synchronously, so the setting is in place before the calendar opens.
        PreferenceManager.getDefaultSharedPreferences(app).edit().putBoolean("confirm_delete", false).commit();
        openCalendar("Front Door (front)", 2026, Calendar.DECEMBER);
        // Menu item 2 switches the calendar to alerts, so day 1 lists its 12 s alert instead of
        // clips.
        shadowOf(activity).clickMenuItem(2);
        idle();
        pickDay("1");
        waitFor(() -> card(R.id.duration, "12s") != null);
        swipe(card(R.id.duration, "12s"));
        waitFor(() -> serverItem("alerts", "@100001.bvr") == null);
        // No dialog was ever shown, because with confirm_delete false the swipe deletes at once.
        assertNull(ShadowAlertDialog.getLatestAlertDialog());
    }

    @Test
    public void longPressFlagsAndTapOpensClipInPreviewOrMp4InPlayer() throws Exception {
        openCalendar("Front Door (front)", 2026, Calendar.DECEMBER);
        pickDay("3");
        waitFor(() -> card(R.id.duration, "800 MB") != null);
        View flagged = card(R.id.duration, "800 MB");
        ((View) flagged.getParent()).performLongClick();
        idle();
        waitFor(() -> serverItem("clips", "front.20261203_120000.bvr").getInt("flags") == 0);
        assertEquals(View.INVISIBLE, flagged.findViewById(R.id.the_flag).getVisibility());

        // A .bvr clip opens in the app's preview with its type and path as arguments, and the app
        // keeps the day as two digits, "03".
        click((View) flagged.getParent());
        assertTrue(content() instanceof CameraPreviewFragment);
        assertEquals("clips", content().getArguments().getString("type"));
        assertEquals("front.20261203_120000.bvr", content().getArguments().getString("cameraPath"));
        assertEquals("03", app.getClipDay());

        // Back returns to the calendar; waiting for isVisible makes sure its view is showing again
        // before day 10 is picked.
        activity.onBackPressed();
        idle();
        waitFor(() -> content() instanceof CameraClipsCalendarFragment && content().isVisible());
        pickDay("10");
        waitFor(() -> card(R.id.duration, "20 MB") != null);
        // Day 10's clip is an mp4, so the tap starts an outside player with a VIEW intent whose
        // path ends in the clip's mp4 name.
        click((View) card(R.id.duration, "20 MB").getParent());
        Intent player = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, player.getAction());
        assertEquals("video/mp4", player.getType());
        assertTrue(player.getData().getPath().endsWith("/clips/front.20261210_060000.mp4"));
    }

    @Test
    public void lastDayOfAMonthListsThatDaysClips() throws Exception {
        // a clip at noon of the last day of last month (not December, unless now is January)
        Calendar last = Calendar.getInstance();
        // The month is moved before the day is set, so Calendar can clamp the day. On 31 March,
        // adding -1 gives 28 or 29 February, and getActualMaximum then sets that month's last day.
        last.add(Calendar.MONTH, last.get(Calendar.MONTH) == Calendar.JANUARY ? -2 : -1);
        last.set(Calendar.DAY_OF_MONTH, last.getActualMaximum(Calendar.DAY_OF_MONTH));
        // Noon keeps the clip away from the start and end of that day.
        last.set(Calendar.HOUR_OF_DAY, 12);
        // The new clip is added under the server's lock, and its date is in seconds, hence the
        // division by 1000.
        synchronized (server) {
            server.state.getJSONArray("clips").put(new JSONObject().put("camera", "garage")
                    .put("path", "garage.last.bvr").put("date", last.getTimeInMillis() / 1000)
                    .put("filesize", "9 MB").put("flags", 0));
        }
        openCalendar("Garage (garage)", last.get(Calendar.YEAR), last.get(Calendar.MONTH));
        pickDay("" + last.get(Calendar.DAY_OF_MONTH));
        waitFor(() -> card(R.id.duration, "9 MB") != null);
        // with no reply, the list comes back from loading
        server.stop();
        // Picking another day after the stop sends a request that gets no reply.
        pickDay("1");
        waitFor(() -> view(R.id.cardsview).getVisibility() == View.VISIBLE);
    }
}

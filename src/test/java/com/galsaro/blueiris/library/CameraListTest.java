/*
 * Robolectric tests of the camera list screen against the in-process server. They cover which
 * cameras and groups it shows, its images and timed refresh, the hide setting and search, the
 * search field's watchers across pauses, and where taps and long presses lead. Changes to
 * server.state are made under the server's lock before the app next asks for them.
 */
package com.galsaro.blueiris.library;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.graphics.drawable.BitmapDrawable;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

@RunWith(RobolectricTestRunner.class)
public class CameraListTest extends CameraHarness {

    @Test
    public void listShowsCamerasGroupAndThumbnailsAndRefreshes() throws Exception {
        cameraCard("Front Door (front)");
        assertNotNull(card(R.id.title, "+All cameras (index)"));
        assertNotNull(card(R.id.title, "Garage (garage)"));
        assertNotNull(card(R.id.title, "Back Yard (back)"));
        // the live picture and the last alert's thumbnail load through the image loader, at the size asked
        waitFor(() -> picture(R.id.imageView1) != null && picture(R.id.imageView2) != null);
        assertEquals(154, picture(R.id.imageView1).getBitmap().getHeight());
        // the next timed pass shows what changed on the server
        synchronized (server) {
            serverCamera("front").put("nClips", "7");
        }
        // No user action follows, so only the app's timed refresh can bring the new clip count
        // into the fps line.
        waitFor(() -> ((TextView) card(R.id.title, "Front Door (front)").findViewById(R.id.fps)).getText().toString().contains("Clips: 7"));
    }

    private BitmapDrawable picture(int id) {
        Object d = ((ImageView) card(R.id.title, "Front Door (front)").findViewById(id)).getDrawable();
        // Returns null while the view shows no drawable or a non-bitmap one, which keeps waitFor
        // polling until the image has loaded.
        return d instanceof BitmapDrawable ? (BitmapDrawable) d : null;
    }

    @Test
    public void hideSettingSkipsHiddenAndDisabledCamerasButNotGroupsAndSearchFilters() throws Exception {
        // Set before the app starts, so the first list load already applies it; the group stays
        // even though it is marked hidden, while the hidden and the disabled cameras drop out.
        PreferenceManager.getDefaultSharedPreferences(app).edit().putInt("hide_cameras", 2).commit();
        synchronized (server) {
            serverCamera("back").put("hidden", true);
            serverCamera("garage").put("isEnabled", false);
            serverCamera("index").put("hidden", true);
        }
        cameraCard("Front Door (front)");
        assertNotNull(card(R.id.title, "+All cameras (index)"));
        assertNull(card(R.id.title, "Back Yard (back)"));
        assertNull(card(R.id.title, "Garage (garage)"));

        EditText search = activity.getSupportActionBar().getCustomView().findViewById(R.id.etSearch);
        // Uppercase text still matches Front Door and drops the group card; the filter is kept
        // exactly as typed.
        search.setText("DOOR");
        waitFor(() -> card(R.id.title, "Front Door (front)") != null && card(R.id.title, "+All cameras (index)") == null);
        assertEquals("DOOR", app.getCurrentCameraFilter());
    }

    @Test
    @Config(qualifiers = "sw600dp")
    public void twoPaneSearchFieldKeepsOneWatcherOverPauses() throws Exception {
        cameraCard("Front Door (front)");
        // Two pause and resume cycles on a sw600dp screen must leave exactly one TextWatcher on
        // the search field, not one per resume.
        controller.pause().resume();
        controller.pause().resume();
        idle();
        assertEquals(1, shadowOf((EditText) view(R.id.etSearch)).getWatchers().size());
    }

    @Test
    public void tapsOpenPreviewSettingsCycleAndAlert() throws Exception {
        click(cameraCard("Front Door (front)"));
        Bundle args = content().getArguments();
        assertTrue(content() instanceof CameraPreviewFragment);
        assertEquals("front", args.getString("camera"));
        assertEquals("Front Door", args.getString("cameraName"));
        // The preview's arguments carry the camera's short name, display name, colour, and enabled
        // and online state; multi is false for a single camera.
        assertEquals(0xFFE02020, args.getInt("cameraColor"));
        assertFalse(args.getBoolean("multi"));
        assertTrue(args.getBoolean("enabled") && args.getBoolean("online"));

        back();
        assertTrue(card(R.id.title, "Front Door (front)").performLongClick());
        idle();
        assertTrue(content() instanceof CameraSettingsFragment);
        assertEquals("front", content().getArguments().getString("camera"));

        back();
        // Long-pressing the group opens a cycling multi-camera preview under @index instead of the
        // settings screen.
        card(R.id.title, "+All cameras (index)").performLongClick();
        idle();
        args = content().getArguments();
        assertTrue(content() instanceof CameraPreviewFragment);
        assertEquals("@index", args.getString("camera"));
        assertEquals("+All cameras (cycling)", args.getString("cameraName"));
        assertTrue(args.getBoolean("multi"));

        back();
        // Tapping the second image opens that alert's clip in the preview.
        click(card(R.id.title, "Front Door (front)").findViewById(R.id.imageView2));
        args = content().getArguments();
        assertTrue(content() instanceof CameraPreviewFragment);
        assertEquals("alerts", args.getString("type"));
        assertEquals("@100001.bvr", args.getString("cameraPath"));
        assertEquals("front", args.getString("camera"));
    }

    private void back() throws Exception {
        // Waits for the list screen and the card again, because going back can reload the list.
        activity.onBackPressed();
        idle();
        waitFor(() -> content() instanceof CameraListFragment && card(R.id.title, "Front Door (front)") != null);
    }
}

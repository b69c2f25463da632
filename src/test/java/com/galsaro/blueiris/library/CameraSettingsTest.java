/*
 * Robolectric tests of the camera settings screen, opened by long-pressing a camera card. Each
 * control sends a request through the screen's CallJSON task. The tests wait for the server's
 * record to change and then for that task to finish, so its reply has been handled before the next
 * step. config copies the camera's settings under the server's lock, so assertions read a stable
 * snapshot.
 */
package com.galsaro.blueiris.library;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.preference.PreferenceManager;
import android.widget.Spinner;
import android.widget.ToggleButton;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.util.ReflectionHelpers;

@RunWith(RobolectricTestRunner.class)
public class CameraSettingsTest extends CameraHarness {

    /** Long-presses the camera's card and waits until the settings show the server's reply. */
    private void openSettings() throws Exception {
        cameraCard("Front Door (front)").performLongClick();
        // The server's camera has motion on, so a checked toggle shows that the server's settings
        // have reached the screen.
        waitFor(() -> content() instanceof CameraSettingsFragment && ((ToggleButton) view(R.id.motion_sensor)).isChecked());
    }

    /** Picks a list entry, then waits until the server has it and the app has handled the reply. */
    private void pick(int list, int position, java.util.concurrent.Callable<Boolean> sent) throws Exception {
        ((Spinner) view(list)).setSelection(position);
        waitFor(sent);
        replied();
    }

    /** Waits until the app has handled the reply to the last request that the screen sent. */
    private void replied() throws Exception {
        // Reads the screen's private CallJSON field by reflection; FINISHED means onPostExecute
        // has already run.
        waitFor(() -> ReflectionHelpers.<AsyncTask<?, ?, ?>>getField(content(), "CallJSON").getStatus()
                == AsyncTask.Status.FINISHED);
    }

    private JSONObject config() throws Exception {
        synchronized (server) {
            // Copied through toString, so later changes on the server thread do not alter the
            // returned object.
            return new JSONObject(serverCamera("front").getJSONObject("config").toString());
        }
    }

    @Test
    public void togglesAndListsChangeTheCameraConfig() throws Exception {
        openSettings();
        click(view(R.id.motion_sensor));
        replied();
        assertFalse(config().getBoolean("motion"));
        click(view(R.id.object_detect));
        replied();
        assertTrue(config().getJSONObject("setmotion").getBoolean("objects"));
        // List positions and stored values differ by one: position 3 sends record 2.
        pick(R.id.camera_record_dropdown, 3, () -> config().getInt("record") == 2);
        // highlight shows 0, its first entry: the user's first pick there is sent too
        pick(R.id.highlight, 2, () -> config().getJSONObject("setmotion").getInt("showmotion") == 2);

        // refresh redraws the controls from the server's reply
        synchronized (server) {
            serverCamera("front").getJSONObject("config").put("schedule", false).put("alerts", 2);
        }
        // With the same offset, alerts 2 is expected at list position 3 after the refresh.
        shadowOf(activity).clickMenuItem(0);
        waitFor(() -> !((ToggleButton) view(R.id.camera_schedule)).isChecked()
                && ((Spinner) view(R.id.camera_alerts_dropdown)).getSelectedItemPosition() == 3);
    }

    @Test
    public void aReplyToAnEarlierTapDoesNotSetBackALaterOne() throws Exception {
        openSettings();
        view(R.id.motion_sensor).performClick();
        // the server has the motion change; its reply waits for the main thread
        ReflectionHelpers.<AsyncTask<?, ?, ?>>getField(content(), "CallJSON").get();
        synchronized (server) { // the next tap's request waits at the server
            view(R.id.object_detect).performClick();
            // Idling inside the lock delivers the motion reply while the object request is still
            // held, and the object toggle must stay checked.
            idle();
            assertTrue(((ToggleButton) view(R.id.object_detect)).isChecked());
        }
        replied();
        assertFalse(config().getBoolean("motion"));
        // Once the lock is released, both changes are on the server, so neither reply undid the
        // other tap.
        assertTrue(config().getJSONObject("setmotion").getBoolean("objects"));
    }

    @Test
    public void buttonsPauseEnableResetRebootAndSetFirstView() throws Exception {
        synchronized (server) {
            serverCamera("front").put("nClips", "5");
        }
        openSettings();
        click(view(R.id.pause_button));
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        // The fourth pause choice sets the server's pause to 3 and relabels the button unpause.
        shadowOf(dialog).clickOnItem(3);
        waitFor(() -> config().getInt("pause") == 3 && buttonShows(view(R.id.pause_button), R.string.unpause));
        assertTrue(serverCamera("front").getBoolean("isPaused"));

        click(view(R.id.disable_button));
        waitFor(() -> !serverCamera("front").getBoolean("isEnabled"));
        assertTrue(buttonShows(view(R.id.disable_button), R.string.enable));

        click(view(R.id.reset_button));
        waitFor(() -> serverCamera("front").getString("nClips").equals("0"));
        // A reboot leaves no config change to check, so the check is that the server's log grows
        // by one entry.
        int logged = server.state.getJSONArray("log").length();
        click(view(R.id.reboot_button));
        waitFor(() -> server.state.getJSONArray("log").length() == logged + 1);

        // The first-view button writes default_activity 4 together with this camera's short name.
        click(view(R.id.first_view_button));
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(app);
        assertEquals(4, prefs.getInt("default_activity", 0));
        assertEquals("front", prefs.getString("default_activity_camera", ""));
    }
}

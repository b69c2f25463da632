/*
 * Checks the Settings screen against the test server: profile buttons behind an unlock prompt,
 * server switches sent as sysconfig, and the notification sound picker. openSettings() logs in and
 * opens the screen from the side menu, shows() tells which drawable a view's background was made
 * from, and status() reads the server's status object under its lock, so each test waits on both
 * the server's state and the redrawn buttons.
 */
package com.galsaro.blueiris.library;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.media.RingtoneManager;
import android.net.Uri;
import android.preference.PreferenceManager;
import android.widget.ToggleButton;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowActivity;

@RunWith(RobolectricTestRunner.class)
public class SettingsTest extends AppHarness {

    /** Logs in as admin and opens Settings from the side menu. */
    private void openSettings() throws Exception {
        login();
        menu(6);
        waitFor(() -> content() instanceof SettingsFragment);
    }

    private boolean shows(int id, int drawable) {
        // Compares the resource id the background drawable was created from, which tells which
        // image the last reply set.
        return shadowOf(view(id).getBackground()).getCreatedFromResId() == drawable;
    }

    private JSONObject status() {
        synchronized (server) {
            // optJSONObject gives null rather than throwing when there is no status yet.
            return server.state.optJSONObject("status");
        }
    }

    @Test
    public void profileTapAsksUnlockFirstThenChangesServerProfile() throws Exception {
        openSettings();
        // The first status reply highlights profile one and shows run.
        waitFor(() -> shows(R.id.oneButton, R.drawable.one_d) && shows(R.id.run_button, R.drawable.run));
        // confirm_unlock is on by default: the first tap only asks
        click(view(R.id.fiveButton));
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertNotNull(dialog);
        // Accepting the prompt unlocks the buttons; the tap that asked is not sent, as profile is
        // still 1 below.
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle();
        click(view(R.id.signal_button));
        // The signal tap sets signal 0 on the server and its image; waiting on it also lets the
        // unlock settle before profile is read.
        waitFor(() -> status().getInt("signal") == 0 && shows(R.id.signal_button, R.drawable.signal0));
        assertEquals(1, status().getInt("profile"));
        // unlocked: the tap is sent, and the reply redraws the buttons
        click(view(R.id.threeButton));
        // Once unlocked, the tap sets profile 3; the one button returns to its plain image and run
        // turns to hold.
        waitFor(() -> shows(R.id.threeButton, R.drawable.three_d));
        assertEquals(3, status().getInt("profile"));
        assertTrue(shows(R.id.oneButton, R.drawable.one));
        assertTrue(shows(R.id.run_button, R.drawable.hold));
    }

    @Test
    public void serverSwitchesShowAndSendSysconfig() throws Exception {
        openSettings();
        ToggleButton global = (ToggleButton) view(R.id.global_schedule);
        ToggleButton archive = (ToggleButton) view(R.id.web_archive);
        // Both switches come from the server's sysconfig: schedule checked, archive not; tapping
        // archive sends it and schedule stays true.
        waitFor(global::isChecked);
        assertTrue(!archive.isChecked());
        click(archive);
        waitFor(() -> server.state.getJSONObject("sysconfig").getBoolean("archive"));
        assertTrue(server.state.getJSONObject("sysconfig").getBoolean("schedule"));
    }

    @Test
    public void pickedNotificationSoundIsStoredAndOfferedNextTime() throws Exception {
        openSettings();
        click(view(R.id.sound_button));
        ShadowActivity.IntentForResult picker = shadowOf(activity).getNextStartedActivityForResult();
        assertEquals(RingtoneManager.ACTION_RINGTONE_PICKER, picker.intent.getAction());
        // Request code 5 brings the picker's result back to the sound setting.
        assertEquals(5, picker.requestCode);
        Uri tone = Uri.parse("content://media/internal/audio/media/42");
        shadowOf(activity).receiveResult(picker.intent, Activity.RESULT_OK,
                new Intent().putExtra(RingtoneManager.EXTRA_RINGTONE_PICKED_URI, tone));
        assertEquals(tone.toString(), PreferenceManager.getDefaultSharedPreferences(app).getString("notify_sound_uri", null));
        // The second open passes the stored tone as the existing URI, so the picker starts on it.
        click(view(R.id.sound_button));
        assertEquals(tone, shadowOf(activity).getNextStartedActivityForResult().intent
                .getParcelableExtra(RingtoneManager.EXTRA_RINGTONE_EXISTING_URI));
    }
}

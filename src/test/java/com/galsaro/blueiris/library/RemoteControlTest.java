/*
 * Checks that the remote control screen's sound player and digital outputs reach the test server,
 * and that the forced state comes back to the screen from the status poll.
 */
package com.galsaro.blueiris.library;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.view.View;
import android.widget.Spinner;
import android.widget.ToggleButton;

import org.json.JSONArray;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class RemoteControlTest extends AppHarness {

    /**
     * Copies the server's dio array under its lock, through its string form, so the caller never
     * reads it while the server thread writes it.
     */
    private JSONArray dio() throws Exception {
        synchronized (server) {
            return new JSONArray(server.state.getJSONObject("status").getJSONArray("dio").toString());
        }
    }

    @Test
    public void playSoundForceAndPulseOutputsReachServer() throws Exception {
        login();
        menu(4);
        waitFor(() -> content() instanceof RemoteControlFragment);
        ((Spinner) view(R.id.sound_dropdown)).setSelection(1);
        click(view(R.id.play_button));
        // Dropdown position 1 plays the second sound; the server records names in order, so one
        // entry means exactly one request.
        waitFor(() -> server.state.getJSONArray("played").length() == 1);
        assertEquals("Siren", server.state.getJSONArray("played").getString(0));
        click(view(R.id.dio_output3_button));
        // dio is zero-based: pulsing output 3 shows as index 2 set to 1, and forcing output 2 as
        // index 1 set to -1.
        waitFor(() -> dio().getInt(2) == 1);
        // a status reply under way at the tap sets the toggle back to the server's state, as it
        // would under a quick finger, so it is tapped until the server has it; the status poll
        // then brings the forced output back to the screen
        ToggleButton force = view(R.id.dio_output2_toggle);
        waitFor(() -> {
            // The toggle is clicked only while unchecked, since clicking a checked toggle would
            // undo the force.
            if (!force.isChecked()) {
                click(force);
            }
            return dio().getInt(1) == -1 && view(R.id.dio_output2_red).getVisibility() == View.VISIBLE;
        });
        assertEquals(View.INVISIBLE, view(R.id.dio_output1_red).getVisibility());
    }
}

/*
 * Exercises connecting through the login screen. A good login saves the server and its session and
 * opens the camera list. A wrong password or an untrusted HTTPS certificate leaves the app logged
 * out, and logout from the side menu ends the session on the server. The server's sessions map
 * shows which logins reached it.
 */
package com.galsaro.blueiris.library;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.view.View;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;

import server.StandInServer;

@RunWith(RobolectricTestRunner.class)
public class LoginTest extends AppHarness {

    @Test
    public void connectOpensCameraListMenuAndStatus() throws Exception {
        login();
        assertTrue(content() instanceof CameraListFragment);
        assertEquals("Stand-in Server", app.getSavedServers().getJSONObject(0).getString("name"));
        // login stored the session it got on the saved server entry at index 0.
        assertEquals(app.getCurrentSession(), app.getSavedServers().getJSONObject(0).getString("session"));
        assertTrue(activity.getSlidingMenu().isSlidingEnabled());
        // the status poll fills the side menu's header: system name and the current profile
        View menu = activity.getSupportFragmentManager().findFragmentByTag("menu").getView();
        waitFor(() -> text(menu, R.id.title).equals("Stand-in Server - Home"));
        // Both counts come from the same status reply as the header title.
        assertEquals("1", text(menu, R.id.mynew));
        assertEquals("4", text(menu, R.id.mystored));
    }

    @Test
    public void wrongPasswordShowsServerReasonAndConnectComesBack() throws Exception {
        // Saved with a wrong password and connected by hand, since login() would expect success.
        saveServer("admin", "wrong");
        startApp();
        connect();
        waitFor(() -> ShadowAlertDialog.getLatestAlertDialog() != null);
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertTrue(shadowOf(dialog).getMessage().toString().contains("Authorization failed"));
        // The connect button shows its connect text again, so the user can retry.
        assertTrue(buttonShows(view(R.id.connect_button), R.string.connect));
        assertFalse(app.getLoggedInFlag());
    }

    @Test
    public void httpsServerWithUntrustedCertificateIsRefused() throws Exception {
        server.stop();
        // A new server on a free port with its third argument true; the saved entry's lan_https
        // makes the app connect to it over HTTPS.
        server = new StandInServer("127.0.0.1", 0, true);
        app.setDefaultServerNumber(app.addSavedServer(savedServer("admin", "secret").put("lan_https", true)));
        startApp();
        connect();
        waitFor(() -> ShadowAlertDialog.getLatestAlertDialog() != null);
        assertFalse(app.getLoggedInFlag());
        // No session exists, so the refusal happened before any login reached the server.
        assertTrue(server.sessions.isEmpty());
    }

    @Test
    public void logoutFromSideMenuEndsSessionAndReturnsToLogin() throws Exception {
        login();
        String session = app.getCurrentSession();
        menu(0);
        // The server dropping the session shows the logout request was sent, not only that local
        // state was cleared.
        waitFor(() -> !server.sessions.containsKey(session));
        assertNull(app.getCurrentSession());
        assertTrue(content() instanceof ServerLoginFragment2);
        assertTrue(content().getArguments().getBoolean("logout"));
        // Sliding is enabled only while logged in, as the first test shows.
        assertFalse(activity.getSlidingMenu().isSlidingEnabled());
    }
}

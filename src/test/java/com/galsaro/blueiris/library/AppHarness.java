/*
 * Base class for the app's Robolectric tests. Before each test it starts a StandInServer on a free
 * loopback port and sets finishedSUW; after each it tears down the activity and stops the server.
 * Tests save a server that points at that port, start BlueIrisActivity through an
 * ActivityController, and drive it with click, menu and connect, each followed by running the main
 * looper. waitFor alternates looper time with real sleeps, so background requests and their
 * main-thread replies both make progress.
 */
package com.galsaro.blueiris.library;

import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.preference.PreferenceManager;
import android.widget.Button;

import androidx.fragment.app.Fragment;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import java.time.Duration;
import java.util.concurrent.Callable;

import server.StandInServer;

/**
 * Runs the app against the stand-in camera server, started in-process on a free loopback port,
 * with one saved server pointing at it (lanip 127.0.0.1:PORT).
 */
abstract class AppHarness {

    StandInServer server;
    BlueIris app;
    ActivityController<BlueIrisActivity> controller;
    BlueIrisActivity activity;

    @Before
    public void startServer() throws Exception {
        // Port 0 lets the system choose a free port, which is read back through server.port().
        server = new StandInServer("127.0.0.1", 0, false);
        app = (BlueIris) RuntimeEnvironment.getApplication();
        // Uses commit rather than apply, so the value is stored before the test goes on.
        PreferenceManager.getDefaultSharedPreferences(app).edit().putBoolean("finishedSUW", true).commit();
    }

    @After
    public void stopServer() {
        // controller stays null in tests that never start the app.
        if (controller != null) {
            controller.pause().stop().destroy();
        }
        server.stop();
    }

    JSONObject savedServer(String user, String password) throws Exception {
        return new JSONObject().put("name", "Stand-in").put("lanip", "127.0.0.1:" + server.port())
                .put("username", user).put("password", password);
    }

    BlueIrisActivity startApp() {
        // setup() takes the activity through create, start and resume; idle then runs what those
        // steps posted.
        controller = Robolectric.buildActivity(BlueIrisActivity.class).setup();
        activity = controller.get();
        idle();
        return activity;
    }

    /** Saves a server as the edit screen does: it becomes the default one. */
    void saveServer(String user, String password) throws Exception {
        app.setDefaultServerNumber(app.addSavedServer(savedServer(user, password)));
    }

    /**
     * Saves the admin user's server, starts the app and connects from the login screen, then waits
     * for the camera list: a preview opened from another screen looks its camera up there.
     */
    void login() throws Exception {
        saveServer("admin", "secret");
        startApp();
        connect();
        waitFor(() -> app.getLoggedInFlag() && !(content() instanceof ServerLoginFragment2)
                && app.getCameras().length() > 0);
    }

    /** Picks a side-menu entry (admin: 0 Logout, 1 Cameras, 2 Alerts, 3 Status, 4 Remote, 5 Info, 6 Settings). */
    void menu(int position) {
        MenuFragment menu = (MenuFragment) activity.getSupportFragmentManager().findFragmentByTag("menu");
        shadowOf(menu.getListView()).performItemClick(position);
        idle();
    }

    void connect() {
        click(view(R.id.connect_button));
    }

    void click(android.view.View view) {
        view.performClick();
        idle();
    }

    Fragment content() {
        return activity.getSupportFragmentManager().findFragmentById(R.id.content_frame);
    }

    /** A view of the content pane's screen. */
    <T extends android.view.View> T view(int id) {
        // Throws if the content pane is empty or its fragment has no view yet.
        return content().getView().findViewById(id);
    }

    /** The stand-in's alert or clip (key "alerts" or "clips") with the path, or null. */
    JSONObject serverItem(String key, String path) throws Exception {
        // Holds the server's lock while searching, as the tests do when they change server.state.
        synchronized (server) {
            JSONArray items = server.state.getJSONArray(key);
            for (int i = 0; i < items.length(); i++) {
                if (items.getJSONObject(i).getString("path").equals(path)) {
                    return items.getJSONObject(i);
                }
            }
        }
        return null;
    }

    void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Lets background requests and the main thread run until the condition holds. */
    void waitFor(Callable<Boolean> condition) throws Exception {
        // Each pass runs 100 ms of main-looper time and then sleeps 20 ms of real time for
        // background threads; after 60 s of real time the test fails.
        long end = System.currentTimeMillis() + 60000;
        while (System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
            if (condition.call()) {
                return;
            }
            Thread.sleep(20);
        }
        fail("condition not met in time");
    }

    String text(android.view.View parent, int id) {
        return ((android.widget.TextView) parent.findViewById(id)).getText().toString();
    }

    boolean buttonShows(Button button, int string) {
        return button.getText().toString().equals(activity.getString(string));
    }
}

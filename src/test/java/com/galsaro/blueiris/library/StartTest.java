/*
 * Robolectric test of the first screen. Setup is marked finished and one server is saved before
 * launch. Launching BlueIrisActivity must then show the server_login fragment, whose server wheel
 * draws that server's name followed by the brand_new entry, and the splash must be hidden.
 * drawnText renders a view onto an offscreen canvas and reads back, through ShadowCanvas, every
 * text drawn, in drawing order.
 */
package com.galsaro.blueiris.library;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.view.View;
import android.preference.PreferenceManager;

import org.robolectric.RuntimeEnvironment;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowCanvas;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import antistatic.spinnerwheel.AbstractWheel;

@RunWith(RobolectricTestRunner.class)
public class StartTest {

    @Test
    public void startShowsLoginScreenWithSavedServers() throws Exception {
        BlueIris app = (BlueIris) RuntimeEnvironment.getApplication();
        // Marks setup as finished before launch; commit() writes synchronously, so the activity
        // sees the value when it starts.
        PreferenceManager.getDefaultSharedPreferences(app).edit().putBoolean("finishedSUW", true).commit();
        app.addSavedServer(new JSONObject().put("name", "Home").put("lanip", "127.0.0.1:1"));

        BlueIrisActivity activity = Robolectric.buildActivity(BlueIrisActivity.class).setup().get();
        shadowOf(Looper.getMainLooper()).idle();

        ServerLoginFragment2 login = (ServerLoginFragment2) activity.getSupportFragmentManager().findFragmentByTag("server_login");
        AbstractWheel wheel = login.getView().findViewById(R.id.servers);
        // The order matters: saved servers come first and the brand_new entry last, as drawn top
        // to bottom.
        assertEquals(Arrays.asList("Home", activity.getString(R.string.brand_new)), drawnText(wheel));
        assertTrue(activity.hiddenSplash);
    }

    /** The texts a view draws. */
    static List<String> drawnText(View view) {
        // Math.max(1, ...) keeps createBitmap from throwing for a view not yet laid out, whose
        // width or height is still 0.
        Canvas canvas = new Canvas(Bitmap.createBitmap(Math.max(1, view.getWidth()), Math.max(1, view.getHeight()), Bitmap.Config.ARGB_8888));
        view.draw(canvas);
        ShadowCanvas shadow = shadowOf(canvas);
        List<String> texts = new ArrayList<>();
        for (int i = 0; i < shadow.getTextHistoryCount(); i++) {
            texts.add(shadow.getDrawnTextEvent(i).text);
        }
        return texts;
    }
}

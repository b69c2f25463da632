/*
 * Robolectric tests of the home-screen widget. Each test places a widget through
 * ShadowAppWidgetManager and runs WidgetConfigure to pick a server and, usually, a camera. It then
 * waits for the widget's backgroundImage to hold a bitmap. The tests cover configuring and
 * deleting, logging in again after the server's sessions are cleared and a boot broadcast arrives,
 * refreshing on a tap and on network changes, and the error toast when the only request fails.
 * pickServer must run before picture() in every flow, because it sets the widgets field that
 * picture() reads.
 */
package com.galsaro.blueiris.library;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.appwidget.AppWidgetManager;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.wifi.WifiManager;
import android.view.View;
import android.widget.ImageView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowAppWidgetManager;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class WidgetTest extends AppHarness {

    /**
     * Set by pickServer; it is null until then, so picture() and getViewFor must not be used
     * before it.
     */
    ShadowAppWidgetManager widgets;

    @Test
    public void configureThenShowPutsTheCameraPictureInTheWidget() throws Exception {
        WidgetConfigure configure = configureWidget();
        int id = configure.mAppWidgetId;
        // The configure activity must end with RESULT_OK and the same widget id, or the host
        // discards the widget.
        assertEquals(Activity.RESULT_OK, shadowOf(configure).getResultCode());
        assertEquals(id, shadowOf(configure).getResultIntent().getIntExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, -1));
        // The picture arrives after configuring finishes, so the test waits until picture() gives
        // a bitmap.
        waitFor(() -> picture(id) != null);
        // the stand-in's picture of the camera, at the height the widget asks for (h=720)
        assertEquals(720, picture(id).getHeight());
        // 960 wide at 720 high keeps a 4:3 shape.
        assertEquals(960, picture(id).getWidth());
        // Once the picture is in, the progress overlay must be hidden.
        assertEquals(View.GONE, widgets.getViewFor(id).findViewById(R.id.progressContainer).getVisibility());
        // the host removes the widget: its stored choice goes
        widgets.getAppWidgetProviderFor(id).onDeleted(app, new int[]{id});
        // After onDeleted, loadViewPref gives "zip" for this id, the value the assert expects once
        // the stored choice is gone.
        assertEquals("zip", CreateWidgetThumbnail2.loadViewPref(app, id));
    }

    @Test
    public void expiredSessionAfterRebootLogsInAgainAndShowsThePicture() throws Exception {
        int id = configureWidget().mAppWidgetId;
        waitFor(() -> picture(id) != null);
        Bitmap before = picture(id);
        // menu(0) is expected to log the app out: the next line waits for getLoggedInFlag to turn
        // false.
        menu(0);
        waitFor(() -> !app.getLoggedInFlag());
        server.sessions.clear(); // the server restarted: the widget's session is gone
        // The boot broadcast makes the widget refresh; the server no longer knows the old session,
        // so a new login is needed.
        app.sendBroadcast(new Intent(Intent.ACTION_BOOT_COMPLETED));
        // The check compares references, so any new Bitmap object counts as a new picture, even
        // with the same pixels.
        waitFor(() -> picture(id) != before);
        String saved = app.getSavedServers().getJSONObject(0).getString("session");
        // The session saved for the first server must exist on the server with a user attached, so
        // it came from a login.
        assertNotNull(server.sessions.get(saved).user);
    }

    @Test
    public void tapAndNetworkChangeRefreshTheWidget() throws Exception {
        int id = configureWidget().mAppWidgetId;
        waitFor(() -> picture(id) != null);
        Bitmap first = picture(id);
        // Clicking signal_button should start WidgetActivity; idle() lets the click run so the
        // shadow application records the started intent.
        widgets.getViewFor(id).findViewById(R.id.signal_button).performClick();
        idle();
        Intent tap = shadowOf(app).getNextStartedActivity();
        assertEquals(WidgetActivity.class.getName(), tap.getComponent().getClassName());
        // Only create() runs; creating WidgetActivity alone must bring the refresh awaited next.
        Robolectric.buildActivity(WidgetActivity.class, tap).create();
        waitFor(() -> picture(id) != first);
        Bitmap second = picture(id);
        // With Wi-Fi still connected, a Wi-Fi state broadcast alone must bring a third picture.
        app.sendBroadcast(new Intent(WifiManager.NETWORK_STATE_CHANGED_ACTION));
        waitFor(() -> picture(id) != second);
        // Wi-Fi goes: with only a LAN address nothing is fetched, and the progress goes too
        shadowOf((ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE)).setNetworkInfo(ConnectivityManager.TYPE_WIFI,
                ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.DISCONNECTED, ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.DISCONNECTED));
        app.sendBroadcast(new Intent(WifiManager.NETWORK_STATE_CHANGED_ACTION));
        // No new picture can be waited for here, so idle() lets the broadcast's work finish before
        // the check.
        idle();
        assertEquals(View.GONE, widgets.getViewFor(id).findViewById(R.id.progressContainer).getVisibility());
    }

    @Test
    public void configureEndsWithAnErrorWhenItsOnlyRequestFails() throws Exception {
        // the saved session has expired and only the LAN address is known
        app.addSavedServer(savedServer("admin", "secret").put("session", "expired"));
        // This test skips login(), so the only server listed is the one saved just above.
        WidgetConfigure configure = pickServer("Stand-in");
        // The activity finishes on its own after the failed request; the test waits for that
        // before reading the toast.
        waitFor(configure::isFinishing);
        assertEquals(app.getString(R.string.widget_error2), ShadowToast.getTextOfLatestToast());
    }

    /**
     * Logs in, places a widget on the home screen over Wi-Fi and, in its configure activity,
     * picks the saved server and its first camera.
     */
    private WidgetConfigure configureWidget() throws Exception {
        login();
        WidgetConfigure configure = pickServer("Stand-in Server");
        // mItems2 being set shows that the camera list has been fetched and its dialog is up.
        waitFor(() -> configure.mItems2 != null);
        AlertDialog views = ShadowAlertDialog.getLatestAlertDialog();
        // The first entry is the all-cameras choice, followed by the server's cameras in order.
        assertArrayEquals(new CharSequence[]{configure.getString(R.string.widget_all_cam), "front", "garage", "back"},
                shadowOf(views).getItems());
        // Index 1 picks the first camera, front, not the all-cameras entry.
        shadowOf(views).clickOnItem(1);
        idle();
        return configure;
    }

    /** Places a widget on the home screen over Wi-Fi and picks its one saved server. */
    private WidgetConfigure pickServer(String name) {
        ConnectivityManager connectivity = (ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE);
        // Wi-Fi is reported as connected so that a server known only by its LAN address can be
        // reached.
        shadowOf(connectivity).setNetworkInfo(ConnectivityManager.TYPE_WIFI, ShadowNetworkInfo.newInstance(
                NetworkInfo.DetailedState.CONNECTED, ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.CONNECTED));
        widgets = shadowOf(AppWidgetManager.getInstance(app));
        // Places a WidgetProvider widget with the image layout, as a launcher would before
        // configuring it, and returns its id.
        int id = widgets.createWidget(WidgetProvider.class, R.layout.widget_image_layout);
        Intent intent = new Intent(AppWidgetManager.ACTION_APPWIDGET_CONFIGURE)
                .putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, id);
        WidgetConfigure configure = Robolectric.buildActivity(WidgetConfigure.class, intent).setup().get();
        AlertDialog servers = ShadowAlertDialog.getLatestAlertDialog();
        assertArrayEquals(new CharSequence[]{name}, shadowOf(servers).getItems());
        // The caller waits for whatever this click starts.
        shadowOf(servers).clickOnItem(0);
        return configure;
    }

    private Bitmap picture(int id) {
        Drawable drawable = ((ImageView) widgets.getViewFor(id).findViewById(R.id.backgroundImage)).getDrawable();
        // null until a bitmap has been set, which the waitFor checks rely on.
        return drawable instanceof BitmapDrawable ? ((BitmapDrawable) drawable).getBitmap() : null;
    }
}

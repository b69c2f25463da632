/*
 * Drives push messages into the app the way each push service delivers them and checks the
 * notifications that result. FCM messages go through fcm(), which builds a Bundle from alternating
 * keys and values, finds the service the manifest registers for MESSAGING_EVENT and calls its
 * onMessageReceived directly. GCM and ADM messages go through runStartedService(), which
 * broadcasts the intent, checks which service the manifest's receiver started and runs that
 * service until it stops itself. notifications() reads everything posted to the shadowed
 * NotificationManager, so assertions see summaries as well as alerts. Saved servers, cameras and
 * preferences are set up through the harness before each push.
 */
package com.galsaro.blueiris.library;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.media.AudioManager;
import android.net.Uri;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.util.Base64;

import com.google.firebase.messaging.FirebaseMessagingService;
import com.google.firebase.messaging.RemoteMessage;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.util.List;

/**
 * Push messages reach the app as each push service delivers them: FCM to the service the manifest
 * names for MESSAGING_EVENT, GCM and ADM as broadcasts to the manifest's receivers, which start
 * the app's handler services.
 */
@RunWith(RobolectricTestRunner.class)
public class PushTest extends AppHarness {

    @Test
    public void fcmAlertsPostWithPictureSummaryAndSoundStoppedOnSwipe() throws Exception {
        // A saved server lets the push's "server" field match an entry; the notification stream
        // volume is set to 5 before the push, and the channel id expected below ends in the same
        // number.
        saveServer("admin", "secret");
        ((AudioManager) app.getSystemService(Context.AUDIO_SERVICE)).setStreamVolume(AudioManager.STREAM_NOTIFICATION, 5, 0);
        // fcm() reads its arguments in pairs, key then value: server name, alert text, a sound
        // named after a raw resource, and a thumbnail address on the local test server.
        fcm("server", "Stand-in", "alert", "Front Door: motion", "sound", "alert",
                "imageurl", "http://127.0.0.1:" + server.port() + "/thumbs/@100001.bvr");
        Notification alert = notifications().get(0);
        assertEquals("BI_CUSTOM_ALERT_5", alert.getChannelId());
        assertEquals("Stand-in", alert.extras.getString(Notification.EXTRA_TITLE));
        assertEquals("Front Door: motion", alert.extras.getCharSequence(Notification.EXTRA_TEXT).toString());
        // The picture extra holds the thumbnail fetched from the test server; a width of 320 shows
        // it was downloaded and decoded before posting.
        assertEquals(320, ((Bitmap) alert.extras.getParcelable(Notification.EXTRA_PICTURE)).getWidth());
        // the custom channel is silent: the named sound plays in NotificationSoundService
        Intent sound = shadowOf(app).getNextStartedService();
        // The sound is passed as an android.resource URI built from the package name and the raw
        // resource id that the "sound" value names.
        assertEquals("android.resource://com.galsaro.blueiris/" + R.raw.alert, sound.getStringExtra("SOUND_URI"));
        // once played, the sound's service stops
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(app, Uri.parse(sound.getStringExtra("SOUND_URI"))),
                new ShadowMediaPlayer.MediaInfo(500, 0));
        // The MediaInfo registered above gives that URI a 500 ms duration with no preparation
        // delay, so the shadow player can finish; the service is then run with the same intent and
        // waitFor polls until it calls stopSelf.
        Service player = Robolectric.buildService(NotificationSoundService.class, sound).create().startCommand(0, 1).get();
        waitFor(() -> shadowOf(player).isStoppedBySelf());

        // a second alert of the server, without a sound of its own, comes with the group's summary
        fcm("server", "Stand-in", "alert", "Garage: motion");
        // Three posts are expected: the first alert, the second one, and one group summary, all
        // grouped under the server's name.
        List<Notification> posted = notifications();
        assertEquals(3, posted.size());
        int summaries = 0;
        for (Notification n : posted) {
            assertEquals("Stand-in", n.getGroup());
            // FLAG_GROUP_SUMMARY is one bit of flags, so it is masked; exactly one summary must
            // come from two alerts of one server.
            if ((n.flags & Notification.FLAG_GROUP_SUMMARY) != 0) summaries++;
        }
        assertEquals(1, summaries);

        // swiping the first alert away stops its sound
        alert.deleteIntent.send();
        // Sending the delete PendingIntent only queues its work; idle() lets it run before the
        // stopped service is read.
        idle();
        assertEquals(NotificationSoundService.class.getName(), shadowOf(app).getNextStoppedService().getComponent().getClassName());
    }

    @Test
    public void tappingAlertLogsInToItsServerAndOpensTheCamerasAlert() throws Exception {
        login(); // the camera list, seen once, stays saved: the alert list names cameras by it
        controller.pause().stop().destroy(); // the app is closed when the push comes
        // A notification message packed as FCM sends it, with gcm.n.e set and title, body, image
        // and channel id under gcm.n.* keys, plus data keys for the server and camera that the tap
        // uses later.
        fcm("gcm.n.e", "1", "gcm.n.title", "Stand-in Server", "gcm.n.body", "Front Door: motion",
                "gcm.n.image", "http://127.0.0.1:" + server.port() + "/thumbs/@100004.bvr",
                "gcm.n.android_channel_id", "BI_DEFAULT_ALERT_5", "server", "Stand-in Server", "camera", "Front Door");
        Notification alert = notifications().get(0);
        assertEquals("Front Door: motion", alert.extras.getCharSequence(Notification.EXTRA_TEXT).toString());
        assertEquals(320, ((Bitmap) alert.extras.getParcelable(Notification.EXTRA_PICTURE)).getWidth());

        // The tap starts the activity; that intent is taken from the shadow and given to a new
        // controller, since the earlier activity was destroyed, so its extras reach the fresh
        // launch.
        alert.contentIntent.send();
        controller = Robolectric.buildActivity(BlueIrisActivity.class, shadowOf(app).getNextStartedActivity()).setup();
        activity = controller.get();
        // after the login the alert list opens the camera's newest alert, the one the push told of
        waitFor(() -> activity.getSupportFragmentManager().findFragmentByTag("camera_preview") != null);
        assertTrue(activity.getSupportFragmentManager().findFragmentByTag("alert_list") instanceof AlertListFragment);
        Bundle opened = activity.getSupportFragmentManager().findFragmentByTag("camera_preview").getArguments();
        // The push named the camera by its display name, but the preview gets the short name from
        // the saved camera list and the path of the server's newest alert, the same one the push
        // pictured.
        assertEquals("front", opened.getString("camera"));
        assertEquals("@100004.bvr", opened.getString("cameraPath"));
    }

    @Test
    public void alertWithoutPictureOrChannelIsPostedOnTheDefaultChannel() throws Exception {
        // No image and no channel id: the alert is still posted, on the default channel.
        fcm("gcm.n.e", "1", "gcm.n.title", "Stand-in Server", "gcm.n.body", "Garage: motion");
        assertEquals("BI_DEFAULT_ALERT_5", notifications().get(0).getChannelId());
    }

    @Test
    public void newWanAddressInPushReplacesOnlyDottedAddressesKeepingPort() throws Exception {
        // Three saved servers, indexes 0 to 2 in the order added: a dotted address with port, a
        // dotted address without port, and a host name with port.
        app.addSavedServer(savedServer("admin", "secret").put("name", "Home").put("wanip", "5.6.7.8:81"));
        app.addSavedServer(savedServer("admin", "secret").put("name", "Office").put("wanip", "203.0.113.9"));
        app.addSavedServer(savedServer("admin", "secret").put("name", "Cabin").put("wanip", "cabin.example.net:81"));

        // A "Name [address]" message carries a new WAN address: a bare dotted address replaces the
        // host and keeps the saved port 81, while an address with its own port replaces both.
        fcm("server", "Home", "message", "Home [1.2.3.4]");
        assertEquals("1.2.3.4:81", app.getSavedServers().getJSONObject(0).getString("wanip"));
        fcm("server", "Home", "message", "Home [1.2.3.5:8080]");
        assertEquals("1.2.3.5:8080", app.getSavedServers().getJSONObject(0).getString("wanip"));
        // Brackets holding a word rather than a dotted address leave the saved address as it was.
        fcm("server", "Home", "message", "Front Door: motion in [Driveway]");
        assertEquals("1.2.3.5:8080", app.getSavedServers().getJSONObject(0).getString("wanip"));
        // With no saved port, the new address is stored just as sent.
        fcm("server", "Office", "message", "Office [1.2.3.6]");
        assertEquals("1.2.3.6", app.getSavedServers().getJSONObject(1).getString("wanip"));
        // A saved host name is not replaced, even by a well-formed dotted address.
        fcm("server", "Cabin", "message", "Cabin [1.2.3.7]");
        assertEquals("cabin.example.net:81", app.getSavedServers().getJSONObject(2).getString("wanip"));
    }

    @Test
    public void gcmMessagePostsAlertHonouringNotifyPreferences() throws Exception {
        // Vibration off and a chosen sound URI in the default preferences must show up on the
        // posted notification.
        PreferenceManager.getDefaultSharedPreferences(app).edit().putBoolean("notify_vibrate", false)
                .putString("notify_sound_uri", "content://settings/system/notification_sound").commit();
        // The GCM receive action with the app's package as category, as GCM sends it; the extras
        // are the message's data fields, with "sound" set to default.
        Intent push = new Intent("com.google.android.c2dm.intent.RECEIVE").addCategory(app.getPackageName())
                .putExtra("server", "Stand-in").putExtra("alert", "Front Door: motion").putExtra("sound", "default");
        runStartedService(push, GCMIntentService.class);
        Notification alert = notifications().get(0);
        // GCM posts use the app's name as title and put the server's name before the alert text,
        // unlike the FCM posts above.
        assertEquals(app.getString(R.string.app_name), alert.extras.getString(Notification.EXTRA_TITLE));
        assertEquals("Stand-in - Front Door: motion", alert.extras.getCharSequence(Notification.EXTRA_TEXT).toString());
        // Null vibrate follows notify_vibrate false, and the sound is the notify_sound_uri
        // preference even though the message asked for the default.
        assertNull(alert.vibrate);
        assertEquals(Uri.parse("content://settings/system/notification_sound"), alert.sound);
        assertEquals(Notification.PRIORITY_MAX, alert.priority);
    }

    @Test
    public void admMessagePostsAlertOnlyWhenItsChecksumMatches() throws Exception {
        // collapse_key is on the intent but left out of both checksum strings below.
        Intent push = new Intent("com.amazon.device.messaging.intent.RECEIVE").addCategory(app.getPackageName())
                .putExtra("server", "Stand-in").putExtra("alert", "Front Door: motion").putExtra("collapse_key", "alerts");
        // ADM's checksum: MD5 of the data pairs sorted by key, "key:value" joined by ",", without
        // the consolidation key; here one of a message changed on the way
        runStartedService(new Intent(push).putExtra("adm_message_md5", md5Base64("alert:Back Yard: motion,server:Stand-in")),
                AmazonIntentService.class);
        // A checksum over other content means nothing is posted, though the service still runs and
        // stops itself.
        assertTrue(notifications().isEmpty());

        // The first run used a copy made with new Intent(push), so push carried no checksum until
        // now; here it gets the checksum of its own data and the alert is posted.
        runStartedService(push.putExtra("adm_message_md5", md5Base64("alert:Front Door: motion,server:Stand-in")),
                AmazonIntentService.class);
        assertEquals("Stand-in - Front Door: motion",
                notifications().get(0).extras.getCharSequence(Notification.EXTRA_TEXT).toString());
    }

    /** Hands a message to the service the manifest names for FCM's MESSAGING_EVENT, as FCM does. */
    @SuppressWarnings("unchecked")
    private void fcm(String... keysAndValues) throws Exception {
        Bundle message = new Bundle();
        // keysAndValues must have even length; every value is stored as a string, which is how
        // RemoteMessage's data and gcm.n.* fields are read.
        for (int i = 0; i < keysAndValues.length; i += 2) message.putString(keysAndValues[i], keysAndValues[i + 1]);
        // Resolving through the package manager also tests the manifest: with no matching intent
        // filter resolveService returns null and the test fails here.
        String name = app.getPackageManager().resolveService(new Intent("com.google.firebase.MESSAGING_EVENT")
                .setPackage(app.getPackageName()), 0).serviceInfo.name;
        FirebaseMessagingService service = (FirebaseMessagingService) Robolectric.setupService(
                (Class<? extends Service>) Class.forName(name));
        // onMessageReceived is called directly, so only the app's own handling runs, on a
        // RemoteMessage built from the bundle as FCM delivers it.
        service.onMessageReceived(new RemoteMessage(message));
    }

    /** Broadcasts a push; the manifest's receiver starts the handler service, run here until it stops itself. */
    private void runStartedService(Intent push, Class<? extends Service> handler) throws Exception {
        // setPackage keeps the broadcast within this app, so only the manifest's receiver gets it.
        app.sendBroadcast(push.setPackage(app.getPackageName()));
        idle();
        // The started service is checked against the expected handler first, so a push routed to
        // another service fails here rather than timing out.
        Intent start = shadowOf(app).getNextStartedService();
        assertEquals(handler.getName(), start.getComponent().getClassName());
        // startCommand(0, 1) passes flags 0 and start id 1, then waitFor polls until the service
        // has stopped itself.
        Service service = Robolectric.buildService(handler, start).create().startCommand(0, 1).get();
        waitFor(() -> shadowOf(service).isStoppedBySelf());
    }

    /**
     * Everything the shadowed NotificationManager holds, group summaries included.
     */
    private List<Notification> notifications() {
        return shadowOf((NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE)).getAllNotifications();
    }

    private static String md5Base64(String s) throws Exception {
        // NO_WRAP keeps the Base64 on one line, the form compared against adm_message_md5.
        return Base64.encodeToString(MessageDigest.getInstance("MD5").digest(s.getBytes(StandardCharsets.UTF_8)), Base64.NO_WRAP);
    }
}

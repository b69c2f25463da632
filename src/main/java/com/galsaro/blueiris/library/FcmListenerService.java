/*
 * Turns Firebase push messages into Android notifications for camera alerts. onMessageReceived
 * passes each message that has data or a notification part to onMessage. A push with its own
 * notification part is shown directly. Otherwise onMessage reads the data fields, may rewrite the
 * saved server's WAN address from a bracketed IP in the status text, and calls the static
 * generateNotification pair. The outer method posts the notification, adds a group summary when
 * another one is showing, and may start NotificationSoundService for a custom sound. The inner
 * method builds the notification with a thumbnail from getBitmapFromURL, and createID supplies
 * time-based ids and request codes.
 */
package com.galsaro.blueiris.library;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.media.AudioManager;
import android.os.IBinder;
import android.preference.PreferenceManager;
import android.util.Log;

import androidx.core.app.NotificationCompat;
import androidx.core.app.NotificationManagerCompat;

import com.google.firebase.messaging.FirebaseMessagingService;
import com.google.firebase.messaging.RemoteMessage;

import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.LinkedList;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import javax.net.ssl.HttpsURLConnection;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class FcmListenerService extends FirebaseMessagingService {

    private static final String TAG = "FcmListenerService";

    /**
     * Static and reloaded from the default shared preferences at the start of every received
     * message, so all instances see the latest copy.
     */
    static private SharedPreferences app_preferences;

    @Override
    public void onMessageReceived(RemoteMessage message) {
        app_preferences = PreferenceManager.getDefaultSharedPreferences(this);
        if (BlueIris.DEBUG_GCM) Log.d(TAG, "onMessageReceived");
        // A message with an empty data map and no notification part is dropped without any
        // notification.
        if (!message.getData().isEmpty() || message.getNotification() != null) {
            BlueIris.setUpNotifications(this);
            onMessage(this, message);
        }
    }

    /**
     * Called when message is received.
     *
     * @param context Alert context.
     * @param message Firebase Cloud Messaging message object.
     */
    private void onMessage(Context context, RemoteMessage message) {
        if (BlueIris.DEBUG_GCM) Log.d(TAG, "onMessage");

        try {

            Map data = message.getData();

            if (BlueIris.DEBUG_GCM)
                Log.d(TAG, "onMessage: " + message.getNotification().getTitle());
            if (BlueIris.DEBUG_GCM) Log.d(TAG, "onMessage: " + message.getNotification().getBody());
            if (BlueIris.DEBUG_GCM)
                Log.d(TAG, "onMessage: " + message.getNotification().getImageUrl());

            // A push with a notification part always ends in this branch. Its data fields only
            // feed the launch intent, so no address rewrite, grouping, delete intent or custom
            // sound happens for it.
            if (message.getNotification() != null) {
                NotificationManager notificationManager;

                try {
                    // If the notification service cannot be obtained, the message is dropped.
                    notificationManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
                } catch (Exception ignore) {
                    return;
                }
                try {
                    // Any exception while building is swallowed by the catch below and nothing is
                    // posted. A push without a channel id uses the default alert channel.
                    NotificationCompat.Builder notificationBuilder = new NotificationCompat.Builder(this);
                    notificationBuilder.setContentTitle(message.getNotification().getTitle())
                            .setContentText(message.getNotification().getBody())
                            .setSmallIcon(R.drawable.ic_stat_videocam)
                            .setChannelId(message.getNotification().getChannelId() != null ? message.getNotification().getChannelId() : getChannelId(null));
                    if (message.getNotification().getImageUrl() != null) {
                        notificationBuilder.setLargeIcon(getBitmapFromURL(message.getNotification().getImageUrl().toString()))
                                .setStyle(new NotificationCompat.BigPictureStyle()
                                        .bigLargeIcon(null).bigPicture(getBitmapFromURL(message.getNotification().getImageUrl().toString())));
                    }
                    // Tapping opens BlueIrisActivity with the server and camera taken from the
                    // data map. These are null when the push carries no such keys.
                    Intent intent = new Intent(context, BlueIrisActivity.class);
                    intent.putExtra("alertNotify", true);
                    intent.putExtra("alertNotifyServer", message.getData().get("server"));
                    intent.putExtra("alertNotifyCamera", message.getData().get("camera"));
                    intent.setAction(Intent.ACTION_MAIN);
                    intent.addCategory(Intent.CATEGORY_LAUNCHER);
                    // The time-based request code keeps this PendingIntent separate from earlier
                    // ones, so FLAG_UPDATE_CURRENT does not overwrite the extras of notifications
                    // still showing.
                    PendingIntent pIntent = PendingIntent.getActivity(context, createID(), intent, PendingIntent.FLAG_IMMUTABLE | PendingIntent.FLAG_UPDATE_CURRENT);
                    notificationBuilder.setContentIntent(pIntent);

                    if (BlueIris.DEBUG_GCM) Log.d(TAG, "onMessage: sent with the new stuff");

                    // Every push of this kind uses id 0, so each one replaces the previous one
                    // instead of stacking.
                    notificationManager.notify(0, notificationBuilder.build());
                } catch (Exception ignored) { }

                return;
            }

            if (BlueIris.DEBUG_GCM) Log.d(TAG, "onMessage: " + data);

            // The camera name comes from the "object" key and the status text from "message". The
            // status text later doubles as both the notification body and the source of a new
            // address.
            String alert = (String) data.get("alert");
            String server = (String) data.get("server");
            String sound = (String) data.get("sound");
            String status = (String) data.get("message");
            String camera = (String) data.get("object");
            String imageurl = (String) data.get("imageurl");
            String imageurl2 = (String) data.get("imageurl2");
            String mediaUrl = (String) data.get("mediaUrl");
            String mediaUrl2 = (String) data.get("mediaUrl2");
            String mediaType = (String) data.get("mediaType");

            if (mediaUrl != null) if (BlueIris.DEBUG_GCM)
                Log.d(TAG, "onMessage: mediaUrl = " + mediaUrl);
            if (mediaUrl2 != null) if (BlueIris.DEBUG_GCM)
                Log.d(TAG, "onMessage: mediaUrl2 = " + mediaUrl2);
            if (mediaType != null) if (BlueIris.DEBUG_GCM)
                Log.d(TAG, "onMessage: mediaType = " + mediaType);

            if (alert != null) if (BlueIris.DEBUG_GCM)
                Log.d(TAG, "onMessage: message = " + alert);
            if (server != null) if (BlueIris.DEBUG_GCM)
                Log.d(TAG, "onMessage: server = " + server);
            if (status != null) if (BlueIris.DEBUG_GCM)
                Log.d(TAG, "onMessage: status = " + status);
            if (camera != null) if (BlueIris.DEBUG_GCM)
                Log.d(TAG, "onMessage: camera = " + camera);

            // The server number is resolved once. It indexes the saved-server array in both
            // rewrite steps and becomes the summary notification id and delete request code in
            // generateNotification.
            int serverNumber = ((BlueIris) getApplication()).getServerNumber(server);

            String imageurl_fixed = null;

            if (imageurl != null) { // rebuild the image url with the saved server's wanip as host
                if (BlueIris.DEBUG_GCM)
                    Log.d(TAG, "onMessage: imageurl before = " + imageurl);
                JSONArray SAVED_SERVERS = ((BlueIris) getApplication()).getSavedServers();
                // An out-of-range server number leaves imageurl_fixed null, and the image fallback
                // then only has the two raw URLs.
                if (serverNumber < SAVED_SERVERS.length()) {
                    try {
                        JSONObject server_data = SAVED_SERVERS.getJSONObject(serverNumber);
                        if (server_data.has("wanip") && !server_data.getString("wanip").equals("")) {
                            URL old_url = new URL(imageurl);
                            imageurl_fixed = old_url.getProtocol() + "://" + server_data.getString("wanip") + old_url.getPath() + "?" + old_url.getQuery();
                        }
                    } catch (JSONException e) {
                        e.printStackTrace();
                    } catch (MalformedURLException e) {
                        e.printStackTrace();
                    }
                }
                if (BlueIris.DEBUG_GCM)
                    Log.d(TAG, "onMessage: imageurl after = " + imageurl);
                if (BlueIris.DEBUG_GCM)
                    Log.d(TAG, "onMessage: imageurl_fixed after = " + imageurl_fixed);
            }

            if (imageurl2 != null) {
                if (BlueIris.DEBUG_GCM)
                    Log.d(TAG, "onMessage: imageurl2 = " + imageurl2);
            }

            if (status != null) {
                String[] statuses = status.split(" ");
                for (int i = 0; i < statuses.length; i++) {
                    if (!statuses[i].contains("[")) {
                        continue;
                    }
                    // a malformed token is skipped
                    try {
                        String new_ip = statuses[i].substring(1, statuses[i].length() - 1);
                        // When the bracketed token is the first word, index i - 1 is -1. The
                        // exception goes to the catch below and the token is skipped.
                        String old_ip = statuses[i - 1];
                        if (!validIP(new_ip.split(":")[0])) {
                            continue;
                        }
                        JSONArray SAVED_SERVERS = ((BlueIris) getApplication()).getSavedServers();
                        if (serverNumber < SAVED_SERVERS.length()) {
                            JSONObject server_data = SAVED_SERVERS.getJSONObject(serverNumber);
                            // An empty saved address is never filled in from a status message, so
                            // only servers that already have a WAN address are updated.
                            if (server_data.getString("wanip").equals("")) {
                                continue;
                            }
                            String[] old_port = server_data.getString("wanip").split(":");
                            if (old_port.length == 2) {
                                if (validIP(old_port[0])) {
                                    if (new_ip.contains(":")) {
                                        // in the case that they changed their port on the server itself
                                        server_data.put("wanip", new_ip);
                                    } else {
                                        // just keep the same port that they had from last time
                                        server_data.put("wanip", new_ip + ":" + old_port[1]);
                                    }
                                    ((BlueIris) getApplication()).replaceSavedServer(server_data, serverNumber);
                                }
                            } else {
                                // A saved value without a port is overwritten only if it is itself
                                // a plain IPv4 address. A saved host name never matches validIP
                                // and is therefore never replaced.
                                if (validIP(server_data.getString("wanip"))) {
                                    server_data.put("wanip", new_ip);
                                    ((BlueIris) getApplication()).replaceSavedServer(server_data, serverNumber);
                                }
                            }
                        }
                    } catch (Exception ignore) {
                    }
                }
            }

            // An alert with a server takes priority and uses the server as the title. Otherwise
            // status plus camera is used with the camera as the title. If neither pair is
            // complete, nothing is posted.
            if (server != null && alert != null) {
                generateNotification(context, alert, server, sound, imageurl, imageurl2, imageurl_fixed, serverNumber);

            } else if (camera != null && status != null) {
                generateNotification(context, status, camera, sound, imageurl, imageurl2, imageurl_fixed, serverNumber);
            }
        } catch (Exception ignore) { }
    }

    /**
     * Generates full notification.
     *
     * @param context Application context.
     * @param message Notification message.
     * @param server  server.
     */
    private static void generateNotification(Context context, String message, String server, String sound, String imageUrl, String imageUrl2, String imageUrlFixed, int serverNumber) {
        // Posts the built notification, then decides on playback. The channel's own sound is left
        // to the system, while a named custom sound is played separately through
        // NotificationSoundService.
        Log.d(TAG, "generateNotification: ");

        NotificationManagerCompat mNotifyMgr = NotificationManagerCompat.from(context);

        int id = R.drawable.ic_stat_videocam;

        NotificationManager mNotificationManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);

        NotificationCompat.Builder notificationBuilder = generateNotification(context, message, server, sound, imageUrl, imageUrl2, imageUrlFixed, getChannelId(sound), mNotificationManager);

        // The same time-based value is both the notification id and the delete intent's request
        // code, so each alert gets its own delete PendingIntent.
        int notifications_id = createID();

        Intent intent = new Intent(context, DeleteNotification.class);
        // The delete intent tells DeleteNotification which channel the dismissed alert belonged
        // to.
        intent.putExtra("kill_me", getChannelId(sound));
        notificationBuilder.setDeleteIntent(PendingIntent.getBroadcast(context, notifications_id, intent, PendingIntent.FLAG_IMMUTABLE));

        // getActiveNotifications returns only this app's notifications. A summary is therefore
        // added only when something is already showing, so a first alert appears alone.
        if (mNotificationManager.getActiveNotifications() != null && mNotificationManager.getActiveNotifications().length >= 1) {
            Notification single = notificationBuilder.build();

            NotificationCompat.Builder summary = new NotificationCompat.Builder(context, getChannelId(sound))
                    .setContentTitle(context.getString(R.string.app_name))
                    .setContentText(context.getString(R.string.app_name))
                    .setSmallIcon(id)
                    .setGroup(server)
                    .setGroupSummary(true);

            // The summary reuses the single alert's tap action, so tapping the group opens the
            // newest alert's server and camera.
            summary.setContentIntent(single.contentIntent);
            Intent intent2 = new Intent(context, DeleteNotification.class);
            intent2.putExtra("kill_me", "all");
            // Dismissing the summary sends "all" instead of a channel id. Its request code is the
            // server number, matching the summary's notification id below.
            summary.setDeleteIntent(PendingIntent.getBroadcast(context, serverNumber, intent2, PendingIntent.FLAG_IMMUTABLE));

            // The summary is posted before the single notification under the server number, so a
            // later alert from the same server replaces the old summary rather than adding
            // another.
            mNotifyMgr.notify(serverNumber, summary.build());
            mNotifyMgr.notify(notifications_id, single);
        } else {
            mNotifyMgr.notify(notifications_id, notificationBuilder.build());
        }
        AudioManager audioManager = (AudioManager) context.getSystemService(Context.AUDIO_SERVICE);
        // With the notification stream muted, no custom sound is started at all.
        if (audioManager.getStreamVolume(AudioManager.STREAM_NOTIFICATION) > 0) {
            // Playback starts only if all of these hold: a named sound other than "default", an
            // existing custom channel that is not blocked, app notifications enabled, and either
            // the channel may bypass Do Not Disturb or no interruption filter is active.
            if (sound != null && !sound.equals("default") && mNotifyMgr.getNotificationChannel(getChannelId(sound)) != null && mNotifyMgr.getNotificationChannel(getChannelId(sound)).getImportance() != NotificationManagerCompat.IMPORTANCE_NONE && mNotifyMgr.areNotificationsEnabled() && (mNotifyMgr.getNotificationChannel(getChannelId(sound)).canBypassDnd() || mNotificationManager.getCurrentInterruptionFilter() == NotificationManager.INTERRUPTION_FILTER_ALL)) {
                Log.d(TAG, "generateNotification: custom sound playing");

                Log.d(TAG, "generateNotification: " + sound);
                Log.d(TAG, "generateNotification: DnD = " + mNotificationManager.getCurrentInterruptionFilter());
                Log.d(TAG, "generateNotification: can bypass DnD = " + mNotifyMgr.getNotificationChannel(getChannelId(sound)).canBypassDnd());
                // Raw resource names cannot contain dashes, so a sound named "air-horn" is looked
                // up as "air_horn".
                sound = sound.replace("-", "_");
                // getIdentifier returns 0 when no raw resource has that name, and the URI then
                // ends in "/0".
                int raw_resource = context.getResources().getIdentifier(sound, "raw", context.getPackageName());
                String sound_path;
                // The URI authority must be the running package's name. Each known package gets
                // its own prefix, and any other package falls back to the last branch.
                if (context.getPackageName().equals("com.galsaro.safecam")) {
                    sound_path = "android.resource://com.galsaro.safecam/" + raw_resource;
                } else if (context.getPackageName().equals("com.galsaro.voipnet2")) {
                    sound_path = "android.resource://com.galsaro.voipnet2/" + raw_resource;
                } else if (context.getPackageName().equals("com.galsaro.mxseries")) {
                    sound_path = "android.resource://com.galsaro.mxseries/" + raw_resource;
                } else if (context.getPackageName().equals("com.galsaro.pbnj")) {
                    sound_path = "android.resource://com.galsaro.pbnj/" + raw_resource;
                } else if (context.getPackageName().equals("com.galsaro.dplink")) {
                    sound_path = "android.resource://com.galsaro.dplink/" + raw_resource;
                } else {
                    sound_path = "android.resource://com.galsaro.blueiris/" + raw_resource;
                }
                Intent tempIntent = new Intent(context.getApplicationContext(), NotificationSoundService.class);
                tempIntent.putExtra("SOUND_URI", sound_path);

                // Starting the service runs onStartCommand, which plays the sound. The bind
                // through the shared serviceConnection is made alongside it with BIND_AUTO_CREATE.
                context.getApplicationContext().startService(tempIntent);
                context.getApplicationContext().bindService(tempIntent, serviceConnection, Context.BIND_AUTO_CREATE);
            }
        }
    }

    /**
     * A single static connection is shared by every bindService call from generateNotification.
     */
    private static ServiceConnection serviceConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName name, IBinder service) {
            NotificationSoundService.MyBinder binder = (NotificationSoundService.MyBinder) service;
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
        }
    };

    /**
     * Returns the default channel for a null sound or any sound whose name contains "default",
     * e.g. "default" or "mydefault". Any other name such as "air-horn" gets the custom channel.
     * The same value is used for the builder, the delete intent and the playback checks.
     */
    private static String getChannelId(String sound) {
        String channel = "BI_DEFAULT_ALERT_5";
        if (sound != null && !sound.contains("default")) {
            channel = "BI_CUSTOM_ALERT_5";
        }
        return channel;
    }

    /**
     * Builds the alert without posting it: title, text, group, optional thumbnail and tap action.
     * The caller adds the delete intent and posts it.
     */
    private static NotificationCompat.Builder generateNotification(Context context, String message, String server, String sound, String imageUrl, String imageUrl2, String imageUrlFixed, String channelId, NotificationManager mNotificationManager) {

        Bitmap remote_picture = null;

        int id = R.drawable.ic_stat_videocam;

        NotificationCompat.Builder notificationBuilder =
                new NotificationCompat.Builder(context, channelId) // channel id must always be done with the new notifications
                        .setSmallIcon(id)
                        .setContentTitle(server)
                        .setContentText(message); // message

        // Grouping by server name lets the summary posted with the same group key bundle alerts
        // from one server.
        notificationBuilder.setGroup(server);

        if (sound != null) {
            sound = sound.replace("-", "_");
            int raw_resource = context.getResources().getIdentifier(sound, "raw", context.getPackageName());
            String sound_path = "android.resource://com.galsaro.blueiris/" + raw_resource;
            String v16Sound = "android.resource://com.galsaro.blueiris/" + raw_resource;
            if (context.getPackageName().equals("com.galsaro.safecam")) {
                sound_path = "android.resource://com.galsaro.safecam/" + raw_resource;
                v16Sound = "android.resource://com.galsaro.safecam/" + raw_resource;
            } else if (context.getPackageName().equals("com.galsaro.voipnet2")) {
                sound_path = "android.resource://com.galsaro.voipnet2/" + raw_resource;
                v16Sound = "android.resource://com.galsaro.voipnet2/" + raw_resource;
            } else if (context.getPackageName().equals("com.galsaro.mxseries")) {
                sound_path = "android.resource://com.galsaro.mxseries/" + raw_resource;
                v16Sound = "android.resource://com.galsaro.mxseries/" + raw_resource;
            } else if (context.getPackageName().equals("com.galsaro.pbnj")) {
                sound_path = "android.resource://com.galsaro.pbnj/" + raw_resource;
                v16Sound = "android.resource://com.galsaro.pbnj/" + raw_resource;
            } else if (context.getPackageName().equals("com.galsaro.dplink")) {
                sound_path = "android.resource://com.galsaro.dplink/" + raw_resource;
                v16Sound = "android.resource://com.galsaro.dplink/" + raw_resource;
            }
        }

        // Tries the three image URLs in order: imageUrl, then imageUrl2, then the rewritten
        // imageUrlFixed. Each is used only if it contains "thumbs", and only until one returns a
        // bitmap. Each attempt is a blocking download of up to about ten seconds.
        if (imageUrl != null && imageUrl.contains("thumbs")) {
            remote_picture = getBitmapFromURL(imageUrl); // imageurl
        }

        if (remote_picture == null) {
            if (imageUrl2 != null && imageUrl2.contains("thumbs")) {
                remote_picture = getBitmapFromURL(imageUrl2); // imageurl2
            }
        }

        if (remote_picture == null) {
            if (imageUrlFixed != null && imageUrlFixed.contains("thumbs")) {
                remote_picture = getBitmapFromURL(imageUrlFixed);
            }
        }

        // Without any bitmap the notification stays plain text with no large icon or picture
        // style.
        if (remote_picture != null) {
            // set icon
            notificationBuilder.setLargeIcon(remote_picture);

            // set image preview, hiding the large icon when expanded
            notificationBuilder.setStyle(new NotificationCompat.BigPictureStyle().bigPicture(remote_picture).bigLargeIcon(null));

        }

        Intent intent = new Intent(context, BlueIrisActivity.class);
        intent.putExtra("alertNotify", true);
        intent.putExtra("alertNotifyServer", server);
        // The notification text travels under the camera key, so for an alert the activity
        // receives the alert text there.
        intent.putExtra("alertNotifyCamera", message);

        // set the intent and autocancel
        notificationBuilder.setAutoCancel(true);
        intent.setAction(Intent.ACTION_MAIN);
        intent.addCategory(Intent.CATEGORY_LAUNCHER);
        // A fresh time-based request code keeps this PendingIntent's extras from being replaced by
        // a later notification's.
        PendingIntent pIntent = PendingIntent.getActivity(context, createID(), intent, PendingIntent.FLAG_IMMUTABLE | PendingIntent.FLAG_UPDATE_CURRENT);
        notificationBuilder.setContentIntent(pIntent);
        // end of intent
        return notificationBuilder;
    }

    /**
     * Formats the current time as hours, minutes, seconds and milliseconds and parses it as an
     * int. For example, 13:45:07.123 gives "134507123" and 09:05:03.045 gives "09050345", which
     * parses to 9050345. The largest value, 235959999, fits in an int. Two calls in the same
     * millisecond return the same id, and values repeat every day.
     */
    public static int createID() {
        Date now = new Date();
        return Integer.parseInt(new SimpleDateFormat("HHmmssSS", Locale.US).format(now));
    }

    /**
     * Downloads and decodes an image synchronously. Any failure, including a bad URL, a timeout,
     * an HTTP error or an undecodable body, returns null, and callers treat null as "no picture".
     */
    public static Bitmap getBitmapFromURL(String src) {
        try {
            URL url = new URL(src);
            HttpURLConnection connection;
            // The HTTPS cast only checks the connection type. Both branches are then used through
            // the HttpURLConnection API.
            if (url.getProtocol().toLowerCase().equals("https")) {
                connection = (HttpsURLConnection) url.openConnection();
            } else {
                connection = (HttpURLConnection) url.openConnection();
            }

            connection.setDoInput(true);
            // Five seconds each for connecting and reading, so one failed image can delay the
            // notification by roughly ten seconds.
            connection.setReadTimeout(5000);
            connection.setConnectTimeout(5000);
            connection.connect();
            InputStream input = connection.getInputStream();
            Bitmap myBitmap = BitmapFactory.decodeStream(input);

            return myBitmap;
        } catch (Exception e) {
            return null;
        }
    }

    /**
     * Returns the name of the first Google account, or null when there is none. The split test
     * passes for any non-null name, so the whole name is returned, not the part before "@".
     */
    public String getUsername() {
        AccountManager manager = AccountManager.get(this);
        Account[] accounts = manager.getAccountsByType("com.google");
        List<String> possibleEmails = new LinkedList<>();

        for (Account account : accounts) {
            possibleEmails.add(account.name);
        }

        if (!possibleEmails.isEmpty() && possibleEmails.get(0) != null) {
            String email = possibleEmails.get(0);
            String[] parts = email.split("@");

            if (parts.length > 0 && parts[0] != null)
                return email;
            else
                return null;
        } else
            return null;
    }

    public static boolean validIP(String ip) {
        try {
            if (ip == null || ip.isEmpty()) return false;

            // split discards trailing empty strings, so "1.2.3.4." still yields four parts. The
            // endsWith test below is what rejects it.
            String[] parts = ip.split("\\.");
            if (parts.length != 4) return false;

            for (String s : parts) {
                int i = Integer.parseInt(s);
                if ((i < 0) || (i > 255)) return false;
            }
            return !ip.endsWith(".");
        } catch (NumberFormatException nfe) {
            return false;
        }
    }
}

package com.galsaro.blueiris.library;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Bundle;
import android.preference.PreferenceManager;
import androidx.core.app.NotificationCompat;
import android.util.Log;

import com.amazon.device.messaging.ADMMessageHandlerBase;
import com.amazon.device.messaging.ADMMessageReceiver;

import java.util.HashMap;
import java.util.Map;
import java.util.Set;

/**
 * Handles ADM pushes. Messages that pass the checksum check become a notification, and
 * registration changes are passed to AmazonServerMsgHandler.
 */
public class AmazonIntentService extends ADMMessageHandlerBase { // ADMMessageHandlerBase behaves like an IntentService

	/**
	 * Receiver that hands incoming ADM intents to this service class.
	 */
	public static class MessageAlertReceiver extends ADMMessageReceiver {
        public MessageAlertReceiver() {
            super(AmazonIntentService.class);
        }
    }

    private static final String TAG = "ADMSampleMessenger";

    /**
     * Creates an AmazonIntentService.
     */
    public AmazonIntentService() {
        // The system needs this no-argument constructor to create the service.
        super(AmazonIntentService.class.getName());
    }

	public AmazonIntentService(String className) {
		super(className);				
	}

	@Override
	protected void onMessage(Intent intent) {
		Log.i(TAG, "SampleADMMessageHandler:onMessage");
		
		final String SAMPLE_JSON_DATA_MSG_KEY = this.getString(R.string.json_data_msg_key);
        String SAMPLE_JSON_DATA_TIME_KEY = this.getString(R.string.json_data_time_key);
        String SAMPLE_INTENT_DATA_RECEIVED = this.getString(R.string.intent_msg_action);
        Bundle extras = intent.getExtras();
        
        // Authenticating message
        if (!md5ChecksumMatches(extras)) {
            // A message that fails the checksum is dropped without any notification.
            return;
        }

		// A missing extra comes back null and appears as the text "null" in the notification.
		String alert = intent.getStringExtra("alert");
		String server = intent.getStringExtra("server");
		String sound = intent.getStringExtra("sound");

		generateNotification(getApplicationContext(), alert, server, sound);
	}

	private void postNotification(String SAMPLE_JSON_DATA_MSG_KEY, String SAMPLE_JSON_DATA_TIME_KEY,String SAMPLE_INTENT_DATA_RECEIVED, String message, String timeStamp) {
 
        // Set Icon
        int icon = R.drawable.ic_launcher;
 
        //Set Notification Title
        CharSequence contentTitle = "Message Received!";
 
        // Set Notification Text
        CharSequence contentText = message;

        Context context = getApplicationContext();
        NotificationManager mNotificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
        Notification.Builder notificationBuilder = new Notification.Builder(
                context);
        // Open BlueIrisActivity on Notification Click
        Intent notificationIntent = new Intent(context, (BlueIrisActivity.class));
        notificationIntent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        // Makes sure the currently running activity is used instead of creating a new one
        notificationIntent.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);

        notificationIntent.putExtra(SAMPLE_JSON_DATA_MSG_KEY,message);
        notificationIntent.putExtra(SAMPLE_JSON_DATA_TIME_KEY,timeStamp);
        // Adding the timestamp gives each message its own action. PendingIntents for different
        // messages then do not match, so FLAG_UPDATE_CURRENT cannot overwrite one with another.
        notificationIntent.setAction(SAMPLE_INTENT_DATA_RECEIVED+timeStamp);

        PendingIntent pendingIntent = PendingIntent.getActivity(this, 0, notificationIntent, PendingIntent.FLAG_UPDATE_CURRENT);

        Notification notification = notificationBuilder.setSmallIcon(icon)
                .setContentTitle(contentTitle)
                .setContentText(contentText)
                .setContentIntent(pendingIntent)
                .setAutoCancel(true)
                .getNotification();

        // With a fixed id, each post replaces the previous notification instead of stacking.
        final int MY_NOTIFICATION_ID=142016;

        mNotificationManager.notify(MY_NOTIFICATION_ID, notification);
    }

	/**
	 * Verifies the MD5 checksum of the Message Data
	 */
	private void verifyMD5Checksum(Bundle extras) {
		md5ChecksumMatches(extras);
	}

	/**
	 * Returns whether the MD5 checksum of the Message Data matches the one sent with it
	 */
	private boolean md5ChecksumMatches(Bundle extras) {
		// Key excluded from the checksum along with the MD5 key
		String CONSOLIDATION_KEY = this.getString(R.string.json_data_consolidation_key);
		
		// Creating map with message data 
		Set<String> set = extras.keySet();
		Map<String, String> stringExtras = new HashMap<String, String>();
		
        for (String key : set) {
    		// The checksum field and the consolidation key are left out of the input. The sum in
    		// adm_message_md5 cannot cover itself.
    		if (key.equals("adm_message_md5") || key.equals(CONSOLIDATION_KEY)) {
    			continue;
    		}
    		// getString gives null for an extra that is not a String, so such values enter the map
    		// as null.
    		stringExtras.put(key, extras.getString(key));
		}
        
        // Calculating the md5 checksum on the received message 
 		AmazonMD5ChecksumCalculator calculator = new AmazonMD5ChecksumCalculator();
 		String md5Checksum = calculator.calculateChecksum(stringExtras);
 		
		Log.i(TAG, "SampleADMMessageHandler:onMessage App md5: " + md5Checksum);
		String admMessageCheckSum = extras.getString("adm_message_md5");
		Log.i(TAG, "SampleADMMessageHandler:onMessage ADM md5: " + admMessageCheckSum);
 		
		// A missing checksum counts as a failure. Surrounding whitespace on either value is
		// ignored.
		if (admMessageCheckSum != null && admMessageCheckSum.trim().equals(md5Checksum.trim())) { // Checksums Match.
 		    return true;
 		}
 			
		// Checksums do not Match.
		Log.w(TAG, "SampleADMMessageHandler:onMessage MD5 checksum verification failure. Message received with errors");
		return false;
	}
    
    /**
     * Only logs the error. Nothing retries the registration.
     */
    @Override
    protected void onRegistrationError(String error) {
        // You may want to try to re-register when errors like this occur
        // Consult the ADM error codes for more information
        Log.e(TAG, "SampleADMMessageHandler:onRegistrationError " + error);
    }

	@Override
	protected void onRegistered(String payload) {
		Log.i(TAG, "SampleADMMessageHandler:onRegistered");		
		Log.i(TAG,payload);

	    // The cast requires the application class to be BlueIris.
	    BlueIris application = (BlueIris) this.getApplication();
	    AmazonServerMsgHandler srv = new AmazonServerMsgHandler();
	   	srv.registerAppInstance(application, this.getApplicationContext(), payload);
	}

	@Override
	protected void onUnregistered(String deviceRegistrationId) {
		Log.i(TAG, "SampleADMMessageHandler:onUnregistered");
		
	    BlueIris application = (BlueIris) this.getApplication();
	    AmazonServerMsgHandler srv = new AmazonServerMsgHandler();
	   	srv.unregisterAppInstance(application, this.getApplicationContext(), deviceRegistrationId);
	}
	
	/**
	 * Builds the alert notification. The title is the app name and the text is "server - message".
	 */
	private static void generateNotification(Context context, String message, String server, String sound) {

		int icon = R.drawable.ic_notify;
		long when = System.currentTimeMillis();		
		String title = context.getString(R.string.app_name);

	    final NotificationManager mNotifyManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);

		SharedPreferences app_preferences = PreferenceManager.getDefaultSharedPreferences(context);

		NotificationCompat.Builder mBuilder = new NotificationCompat.Builder(context)
																.setSmallIcon(icon)
																.setContentTitle(title)
																.setContentText(server + " - " + message);

		// Every notify_* preference counts as on until it is set. Pattern: wait 0 ms, vibrate 500,
		// pause 250, vibrate 500.
		if (app_preferences.getBoolean("notify_vibrate", true)) {
			long[] pattern = {0, 500, 250, 500};
			mBuilder.setVibrate(pattern);
		}

		if (app_preferences.getBoolean("notify_sound", true)) {      // sound in preferences is checked
			if(sound != null && !sound.equals("default")) {         // if sound is not 'default' from app settings
				// Raw resource names cannot contain '-'. If no resource matches, getIdentifier
				// returns 0 and the URI ends in "/0".
				String name = sound.replace("-", "_");             // repair sound file name
				int resId = context.getResources().getIdentifier(name, "raw", context.getPackageName());

				// grr hack
				if (context.getPackageName().equals("com.galsaro.safecam")) {
					mBuilder.setSound(Uri.parse("android.resource://com.galsaro.safecam/" + resId));
				}
				else if (context.getPackageName().equals("com.galsaro.voipnet2")) {
					mBuilder.setSound(Uri.parse("android.resource://com.galsaro.voipnet2/" + resId));
				}
				else if (context.getPackageName().equals("com.galsaro.mxseries")) {
					mBuilder.setSound(Uri.parse("android.resource://com.galsaro.mxseries/" + resId));
				}
				else if (context.getPackageName().equals("com.galsaro.pbnj")) {
					mBuilder.setSound(Uri.parse("android.resource://com.galsaro.pbnj/" + resId));
				}
				else { // default to blueiris.com package path
					mBuilder.setSound(Uri.parse("android.resource://com.galsaro.blueiris/" + resId));
				}
			}
			else {
				// 'default' sound uses the one chosen in the app settings
				if (BlueIris.DEBUG) { if (sound != null) { Log.d("V1", "sound = " + sound); } else { Log.d("V1", "sound is null"); }}

				// A null sound sets no sound at all, even when sound is enabled. Only "default"
				// uses notify_sound_uri, and only if that preference is set.
				if (sound != null) {
					// get preference and play it
					String soundByte = app_preferences.getString("notify_sound_uri", null);
					if (soundByte != null) {
						mBuilder.setSound(Uri.parse(soundByte));
					}
				}
			}
		}

		// maximum priority makes the notification pop up
		if (app_preferences.getBoolean("notify_led", true)) {
			// The colour is ARGB, with the light on 300 ms and off 1000 ms. Max priority depends
			// on the LED setting, so turning the LED off also lowers priority.
			mBuilder.setLights(0xff6e8087, 300, 1000);
			mBuilder.setPriority(NotificationCompat.PRIORITY_MAX);
		}

		// Every alert shares id 0, so a new alert replaces the one already shown.
		int notifyID = 0;

		Intent notificationIntent = new Intent(context, BlueIrisActivity.class);
		notificationIntent.putExtra("alertNotify", true);
		notificationIntent.putExtra("alertNotifyServer", server);
		notificationIntent.putExtra("alertNotifyCamera", message);
		// set the intent flags
		notificationIntent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);  // CLEAR_TOP clears the activity stack so pressing back does not return here

		// Request code 0 with no distinct action means every alert matches the same PendingIntent.
		// FLAG_UPDATE_CURRENT then replaces its extras with the latest server and camera.
		PendingIntent contentIntent = PendingIntent.getActivity(context, 0, notificationIntent, PendingIntent.FLAG_UPDATE_CURRENT);

		// set the content intent
		mBuilder.setContentIntent(contentIntent);

		mNotifyManager.notify(notifyID, mBuilder.build());
	}
}

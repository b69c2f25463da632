/*
 * Receives a broadcast and logs each extra of its intent as key and value, or NULL. On API 26 and
 * newer it then stops NotificationSoundService. An intent without extras does nothing.
 */
package com.galsaro.blueiris.library;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.util.Log;

public class DeleteNotification extends BroadcastReceiver {
    private static final String TAG = "DeleteNotification";

    @Override
    public void onReceive(Context context, Intent intent) {
        Log.d(TAG, "onReceive: ");
        Bundle extras = intent.getExtras();
        if(extras != null) {
            for(String key : extras.keySet()) {
                Log.e(TAG, key + " : " + (extras.get(key) != null ? extras.get(key) : "NULL"));
            }
            if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                Intent notificationService = new Intent(context.getApplicationContext(), NotificationSoundService.class);
                try {
                    // Any exception from stopService is printed and swallowed so that onReceive
                    // returns normally.
                    context.getApplicationContext().stopService(notificationService);
                } catch (Exception ex) {
                    ex.printStackTrace();
                }
            }
        }
    }
}

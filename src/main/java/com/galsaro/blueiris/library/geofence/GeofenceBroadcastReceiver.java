/*
 * Passes every broadcast it receives, unchanged and unchecked, to
 * GeofenceTransitionsJobIntentService.enqueueWork, and keeps no state of its own.
 */
package com.galsaro.blueiris.library.geofence;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

/**
 * Receives the geofence transitions location services sends through GeofenceUtil's
 * PendingIntent, and hands them to GeofenceTransitionsJobIntentService.
 */
public class GeofenceBroadcastReceiver extends BroadcastReceiver {

    @Override
    public void onReceive(Context context, Intent intent) {
        GeofenceTransitionsJobIntentService.enqueueWork(context, intent);
    }
}

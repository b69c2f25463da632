/*
 * Thin front for GeofenceUtil. It keeps only the application context and hands each geofence list
 * on, so the registration rules and the PendingIntent stay in GeofenceUtil.
 */
package com.galsaro.blueiris.library;

import android.content.Context;

import com.galsaro.blueiris.library.geofence.GeofenceUtil;
import com.google.android.gms.location.Geofence;

import java.util.List;

/**
 * Registers geofences with location services through GeofenceUtil, so they use its
 * PendingIntent (GeofenceBroadcastReceiver, request code 0).
 */
public class GeofenceRequester {

    private final Context mContext;

    public GeofenceRequester(Context context) {
        mContext = context.getApplicationContext();
    }

    public void addGeofences(List<Geofence> geofences) {
        // Builds a new GeofenceUtil for every call; no state is kept between calls.
        new GeofenceUtil(mContext).addGeofences(geofences);
    }
}

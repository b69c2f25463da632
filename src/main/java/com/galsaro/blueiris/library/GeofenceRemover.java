/*
 * Removes geofences from the Play services GeofencingClient by their request ids, which are the
 * ids SimpleGeofence sets.
 */
package com.galsaro.blueiris.library;

import android.content.Context;

import com.google.android.gms.location.LocationServices;

import java.util.List;

/**
 * Unregisters geofences by id. Only the named ones go.
 */
public class GeofenceRemover {

    private final Context mContext;

    public GeofenceRemover(Context context) {
        // Keeps the application context, so the remover never holds an Activity.
        mContext = context.getApplicationContext();
    }

    public void removeGeofencesById(List<String> geofenceIds) {
        // No listener is attached, so success or failure of the removal is not observed here.
        LocationServices.getGeofencingClient(mContext).removeGeofences(geofenceIds);
    }
}

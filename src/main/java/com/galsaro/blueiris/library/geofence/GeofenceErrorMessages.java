/*
 * Maps an exception from a geofence request to a localized string: ApiException status codes with
 * a known geofence meaning get their own resource, and everything else gets the generic one.
 */
package com.galsaro.blueiris.library.geofence;

import android.content.Context;

import com.galsaro.blueiris.library.R;
import com.google.android.gms.common.api.ApiException;
import com.google.android.gms.location.GeofenceStatusCodes;

/**
 * Text for the errors location services returns when geofences are added or removed.
 */
public class GeofenceErrorMessages {

    /**
     * Private, so the class is used only through its static method.
     */
    private GeofenceErrorMessages() {
    }

    public static String getErrorString(Context context, Exception e) {
        if (e instanceof ApiException) {
            switch (((ApiException) e).getStatusCode()) {
                case GeofenceStatusCodes.GEOFENCE_NOT_AVAILABLE:
                    return context.getString(R.string.geofence_not_available);
                case GeofenceStatusCodes.GEOFENCE_TOO_MANY_GEOFENCES:
                    return context.getString(R.string.geofence_too_many_geofences);
                case GeofenceStatusCodes.GEOFENCE_TOO_MANY_PENDING_INTENTS:
                    return context.getString(R.string.geofence_too_many_pending_intents);
            }
        }
        // Reached for any exception that is not an ApiException, including null, and for status
        // codes not listed above.
        return context.getString(R.string.unknown_geofence_error);
    }
}

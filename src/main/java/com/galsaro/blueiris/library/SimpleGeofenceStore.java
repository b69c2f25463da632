/*
 * Saves each geofence as five separate preference entries and rebuilds it from them, so a stored
 * geofence is only as complete as the keys present. The presence of latitude and longitude alone
 * decides whether getGeofence returns a geofence; radius, expiration and transition fall back to
 * GeofenceUtil's INVALID values when missing. Writes use commit, so each change is on disk when
 * the call returns.
 */
package com.galsaro.blueiris.library;

import android.content.Context;
import android.content.SharedPreferences;

import com.galsaro.blueiris.library.geofence.GeofenceUtil;

/**
 * Keeps geofences in the preferences file named after BlueIrisActivity, one key per field:
 * KEY_PREFIX + id + "_" + field key (GeofenceUtil.KEY_*). InfoFragment's geofence reset finds the
 * ids by that form.
 */
public class SimpleGeofenceStore {

    private final SharedPreferences mPrefs;

    public SimpleGeofenceStore(Context context) {
        // The file name is the class's simple name, so anything else that opens that file sees
        // these keys too.
        mPrefs = context.getSharedPreferences(BlueIrisActivity.class.getSimpleName(), Context.MODE_PRIVATE);
    }

    /**
     * The stored geofence with this id, or null when there is none.
     */
    public SimpleGeofence getGeofence(String id) {
        // Stored as strings because SharedPreferences has no double type; the text keeps full
        // double precision, which a float would lose.
        String lat = mPrefs.getString(getGeofenceFieldKey(id, GeofenceUtil.KEY_LATITUDE), null);
        String lng = mPrefs.getString(getGeofenceFieldKey(id, GeofenceUtil.KEY_LONGITUDE), null);
        // A missing radius or other field does not count; only these two decide.
        if (lat == null || lng == null) return null;
        // parseDouble throws NumberFormatException if a stored value is not a number.
        return new SimpleGeofence(id, Double.parseDouble(lat), Double.parseDouble(lng),
                mPrefs.getFloat(getGeofenceFieldKey(id, GeofenceUtil.KEY_RADIUS), GeofenceUtil.INVALID_FLOAT_VALUE),
                mPrefs.getLong(getGeofenceFieldKey(id, GeofenceUtil.KEY_EXPIRATION_DURATION), GeofenceUtil.INVALID_LONG_VALUE),
                mPrefs.getInt(getGeofenceFieldKey(id, GeofenceUtil.KEY_TRANSITION_TYPE), GeofenceUtil.INVALID_INT_VALUE));
    }

    public void setGeofence(String id, SimpleGeofence geofence) {
        // The keys come from the id argument, not from geofence.id.
        mPrefs.edit()
                .putString(getGeofenceFieldKey(id, GeofenceUtil.KEY_LATITUDE), "" + geofence.latitude)
                .putString(getGeofenceFieldKey(id, GeofenceUtil.KEY_LONGITUDE), "" + geofence.longitude)
                .putFloat(getGeofenceFieldKey(id, GeofenceUtil.KEY_RADIUS), geofence.radius)
                .putLong(getGeofenceFieldKey(id, GeofenceUtil.KEY_EXPIRATION_DURATION), geofence.expirationDuration)
                .putInt(getGeofenceFieldKey(id, GeofenceUtil.KEY_TRANSITION_TYPE), geofence.transitionType)
                .commit();
    }

    public void clearGeofence(String id) {
        // Removing a key that is absent does nothing, so clearing an unknown id leaves the stored
        // values unchanged.
        mPrefs.edit()
                .remove(getGeofenceFieldKey(id, GeofenceUtil.KEY_LATITUDE))
                .remove(getGeofenceFieldKey(id, GeofenceUtil.KEY_LONGITUDE))
                .remove(getGeofenceFieldKey(id, GeofenceUtil.KEY_RADIUS))
                .remove(getGeofenceFieldKey(id, GeofenceUtil.KEY_EXPIRATION_DURATION))
                .remove(getGeofenceFieldKey(id, GeofenceUtil.KEY_TRANSITION_TYPE))
                .commit();
    }

    private String getGeofenceFieldKey(String id, String fieldName) {
        // Example: for id "abc" the radius key is KEY_PREFIX + "abc_" + KEY_RADIUS.
        return GeofenceUtil.KEY_PREFIX + id + "_" + fieldName;
    }
}

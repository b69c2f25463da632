/*
 * Value object holding one geofence's settings. toGeofence turns it into a Play services Geofence
 * for registration, while SimpleGeofenceStore saves and restores it field by field.
 */
package com.galsaro.blueiris.library;

import com.google.android.gms.location.Geofence;

/**
 * One circular geofence: id (the server's WAN address), centre, radius in metres, expiration in
 * milliseconds (-1 never expires) and transition types (3 is enter and exit).
 */
public class SimpleGeofence {

    /**
     * Package-private so SimpleGeofenceStore reads the fields directly.
     */
    final String id;
    final double latitude;
    final double longitude;
    final float radius;
    final long expirationDuration;
    final int transitionType;

    public SimpleGeofence(String id, double latitude, double longitude, float radius, long expiration, int transition) {
        this.id = id;
        this.latitude = latitude;
        this.longitude = longitude;
        this.radius = radius;
        this.expirationDuration = expiration;
        this.transitionType = transition;
    }

    public double getLatitude() {
        return latitude;
    }

    public double getLongitude() {
        return longitude;
    }

    public Geofence toGeofence() {
        // The request id is what GeofenceRemover later removes by.
        return new Geofence.Builder()
                .setRequestId(id)
                .setTransitionTypes(transitionType)
                .setCircularRegion(latitude, longitude, radius)
                .setExpirationDuration(expirationDuration)
                .build();
    }
}

package com.galsaro.blueiris.library;

import android.text.format.DateUtils;

/**
 * Defines app-wide constants and utilities
 */
public final class Constants {

    // Fields for helping process map and distance changes
    public final static float GEOFENCE_RADIUS_IN_METERS = 1609.0f;
    /**
     * Expiration is 0 h × 3,600,000 ms = 0 ms. The radius of 1609 m is about one mile.
     */
    public final static long GEOFENCE_EXPIRATION_IN_HOURS = 0;
    public final static long GEOFENCE_EXPIRATION_IN_MILLISECONDS =
            DateUtils.HOUR_IN_MILLIS * GEOFENCE_EXPIRATION_IN_HOURS;

    // Defines a package for broadcast Intents
    public static final String PACKAGE_NAME = "com.galsaro.blueiris";
    // Defines the key for storing geofence values in SharedPreferences
    public static final String SHARED_PREFERENCES_NAME = PACKAGE_NAME + ".SHARED_PREFERENCES_NAME";
    /**
     * These keys use the fixed PACKAGE_NAME, not the name of the running package.
     */
    public static final String GEOFENCES_ADDED_KEY = PACKAGE_NAME + ".GEOFENCES_ADDED_KEY";

    /**
     * Suppress default constructor for noninstantiability
     */
    private Constants() {
    };
}

/*
 * Stand-in for the old GCM client library's com.google.android.gcm.GCMRegistrar, which no registry
 * here serves. It keeps the registration id (set by GCMBaseIntentService when a registration result
 * arrives) and whether the app's server knows it, in SharedPreferences. Only the members the app
 * uses.
 */
package com.google.android.gcm;

import android.content.Context;
import android.content.SharedPreferences;

public final class GCMRegistrar {

    private static final String PREFERENCES = "com.google.android.gcm";
    private static final String PROPERTY_REG_ID = "regId";
    private static final String PROPERTY_ON_SERVER = "onServer";

    private GCMRegistrar() {
    }

    private static SharedPreferences preferences(Context context) {
        return context.getSharedPreferences(PREFERENCES, Context.MODE_PRIVATE);
    }

    /** The registration id, or "" when not registered. */
    public static String getRegistrationId(Context context) {
        // Ignores app updates; the GCM library reports no registration once the app's version code
        // has changed.
        return preferences(context).getString(PROPERTY_REG_ID, "");
    }

    static void setRegistrationId(Context context, String registrationId) {
        preferences(context).edit().putString(PROPERTY_REG_ID, registrationId).apply();
    }

    public static boolean isRegisteredOnServer(Context context) {
        // Never expires here, unlike the library's on-server lifespan.
        return preferences(context).getBoolean(PROPERTY_ON_SERVER, false);
    }

    public static void setRegisteredOnServer(Context context, boolean flag) {
        preferences(context).edit().putBoolean(PROPERTY_ON_SERVER, flag).apply();
    }
}

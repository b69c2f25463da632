/*
 * Holds the single static call that clears GCMRegistrar's registered-on-server flag; it keeps no
 * state of its own.
 */
package com.galsaro.blueiris.library;

import android.content.Context;

import com.google.android.gcm.GCMRegistrar;

/**
 * GCM registration with the camera server. No request for it is known (the id travels only as
 * the login's token), so unregistering only marks the device as no longer registered there.
 */
public final class ServerUtilities {

    private ServerUtilities() {
    }

    static void unregister(Context context, String regId) {
        // After this, GCMRegistrar.isRegisteredOnServer reports false for this app.
        GCMRegistrar.setRegisteredOnServer(context, false);
    }
}

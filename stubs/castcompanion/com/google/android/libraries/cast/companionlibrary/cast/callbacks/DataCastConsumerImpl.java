/*
 * Stand-in for the Cast Companion Library's
 * com.google.android.libraries.cast.companionlibrary.cast.callbacks.DataCastConsumerImpl (see
 * DataCastManager): a listener a screen adds to the DataCastManager to hear when the receiver app
 * on a Cast device is connected or disconnected; these do nothing unless overridden. Only the
 * members the app uses.
 */
package com.google.android.libraries.cast.companionlibrary.cast.callbacks;

import com.google.android.gms.cast.ApplicationMetadata;

public class DataCastConsumerImpl {

    public void onApplicationConnected(ApplicationMetadata appMetadata, String applicationStatus,
                                       String sessionId, boolean wasLaunched) {
    }

    public void onApplicationDisconnected(int errorCode) {
    }
}

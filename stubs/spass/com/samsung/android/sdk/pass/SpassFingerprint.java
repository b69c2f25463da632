/*
 * Stand-in for the Samsung Pass SDK's com.samsung.android.sdk.pass.SpassFingerprint, which no
 * registry here serves. It drives a device's fingerprint sensor; this device has no Samsung
 * fingerprint service, so its calls fail as on such a device. Only the members the app uses.
 */
package com.samsung.android.sdk.pass;

import android.content.Context;

public class SpassFingerprint {

    public static final int STATUS_AUTHENTIFICATION_SUCCESS = 0;
    public static final int STATUS_AUTHENTIFICATION_PASSWORD_SUCCESS = 100;

    public interface IdentifyListener {
        void onFinished(int eventStatus);

        void onReady();

        void onStarted();
    }

    public SpassFingerprint(Context context) {
    }

    public boolean hasRegisteredFinger() {
        throw new UnsupportedOperationException("Fingerprint Service is not supported in the device");
    }

    public void startIdentifyWithDialog(Context context, IdentifyListener listener, boolean enablePassword) {
        throw new UnsupportedOperationException("Fingerprint Service is not supported in the device");
    }

    /** No identify can be running on this device, so there is nothing to cancel. */
    public void cancelIdentify() {
    }

    public int getIdentifiedFingerprintIndex() {
        throw new IllegalStateException("No fingerprint has been identified");
    }
}

/*
 * Stand-in for the Samsung Pass SDK's com.samsung.android.sdk.pass.Spass, which no registry here
 * serves. Samsung Pass is a device's fingerprint service; this device has none, so initialize
 * reports it unsupported (as such a device does) and no feature is enabled.
 */
package com.samsung.android.sdk.pass;

import android.content.Context;

import com.samsung.android.sdk.SsdkUnsupportedException;

public class Spass {

    public static final int DEVICE_FINGERPRINT = 0;

    public void initialize(Context context) throws SsdkUnsupportedException {
        throw new SsdkUnsupportedException("Samsung Pass is not supported on this device");
    }

    public boolean isFeatureEnabled(int type) {
        return false;
    }
}

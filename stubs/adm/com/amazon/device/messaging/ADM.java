/*
 * Stand-in for Amazon Device Messaging's com.amazon.device.messaging.ADM, which no registry here
 * serves. ADM is a push service of Amazon devices; this device has none, so it is unsupported and
 * startRegister registers nothing (a supported device would later deliver the registration id to
 * the app's ADMMessageHandlerBase).
 */
package com.amazon.device.messaging;

import android.content.Context;

public class ADM {

    public ADM(Context context) {
    }

    public boolean isSupported() {
        // Always false here, unlike the real class on ADM-capable devices.
        return false;
    }

    /** Registering needs the device's ADM service; there is none here, so nothing is registered. */
    public void startRegister() {
    }
}

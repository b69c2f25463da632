/*
 * Stand-in for the Samsung SDK's com.samsung.android.sdk.SsdkUnsupportedException, which no
 * registry here serves: thrown when the device does not support a Samsung SDK package.
 */
package com.samsung.android.sdk;

public class SsdkUnsupportedException extends Exception {

    public SsdkUnsupportedException(String message) {
        super(message);
    }
}

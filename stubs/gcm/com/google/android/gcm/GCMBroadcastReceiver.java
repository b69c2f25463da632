/*
 * Stand-in for the old GCM client library's com.google.android.gcm.GCMBroadcastReceiver, which no
 * registry here serves: hands each GCM intent it receives to the app's GCMBaseIntentService, named
 * by getGCMIntentServiceClassName.
 */
package com.google.android.gcm;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

public class GCMBroadcastReceiver extends BroadcastReceiver {

    @Override
    public final void onReceive(Context context, Intent intent) {
        // Takes no wake lock, unlike the GCM library, which holds one while the service handles
        // the intent.
        context.startService(new Intent(intent).setClassName(context, getGCMIntentServiceClassName(context)));
    }

    /** The service class; by default GCMIntentService in the app's package. */
    protected String getGCMIntentServiceClassName(Context context) {
        return context.getPackageName() + ".GCMIntentService";
    }
}

/*
 * Stand-in for Amazon Device Messaging's com.amazon.device.messaging.ADMMessageReceiver, which no
 * registry here serves: a BroadcastReceiver, made with the app's ADMMessageHandlerBase class, that
 * hands each ADM intent it receives to that service.
 */
package com.amazon.device.messaging;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

public class ADMMessageReceiver extends BroadcastReceiver {

    private final Class<? extends ADMMessageHandlerBase> handler;

    public ADMMessageReceiver(Class<? extends ADMMessageHandlerBase> handler) {
        this.handler = handler;
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        context.startService(new Intent(intent).setClass(context, handler));
    }
}

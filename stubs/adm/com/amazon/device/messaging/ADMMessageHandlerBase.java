/*
 * Stand-in for Amazon Device Messaging's com.amazon.device.messaging.ADMMessageHandlerBase, which
 * no registry here serves. An IntentService that hands each ADM intent to the app's handler: a
 * message to onMessage, a registration result to onRegistered, onUnregistered or
 * onRegistrationError.
 */
package com.amazon.device.messaging;

import android.app.IntentService;
import android.content.Intent;

public abstract class ADMMessageHandlerBase extends IntentService {

    static final String ACTION_RECEIVE = "com.amazon.device.messaging.intent.RECEIVE";
    static final String ACTION_REGISTRATION = "com.amazon.device.messaging.intent.REGISTRATION";

    protected ADMMessageHandlerBase(String className) {
        super(className);
    }

    protected abstract void onMessage(Intent intent);

    protected abstract void onRegistrationError(String error);

    protected abstract void onRegistered(String registrationId);

    protected abstract void onUnregistered(String registrationId);

    @Override
    protected final void onHandleIntent(Intent intent) {
        if (intent == null) {
            return;
        }
        if (ACTION_RECEIVE.equals(intent.getAction())) {
            onMessage(intent);
        } else if (ACTION_REGISTRATION.equals(intent.getAction())) {
            if (intent.getStringExtra("error") != null) {
                onRegistrationError(intent.getStringExtra("error"));
            } else if (intent.getStringExtra("unregistered") != null) {
                onUnregistered(intent.getStringExtra("unregistered"));
            } else if (intent.getStringExtra("registration_id") != null) {
                onRegistered(intent.getStringExtra("registration_id"));
            }
        }
    }
}

package com.galsaro.blueiris.library;

import android.content.Context;
import android.preference.PreferenceManager;

/**
 * Keeps the ADM registration id. No request in the app hands it to the server (the login sends
 * only the GCM token), so it is stored in the default preferences under adm_registration_id.
 */
public class AmazonServerMsgHandler {

    public void registerAppInstance(BlueIris application, Context context, String registrationId) {
        PreferenceManager.getDefaultSharedPreferences(context).edit()
                .putString("adm_registration_id", registrationId).commit();
    }

    public void unregisterAppInstance(BlueIris application, Context context, String registrationId) {
        PreferenceManager.getDefaultSharedPreferences(context).edit()
                .remove("adm_registration_id").commit();
    }
}

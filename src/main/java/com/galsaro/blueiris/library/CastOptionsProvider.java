/*
 * Builds the Cast framework options: the receiver application ID comes from the app_id string
 * resource, the supported-namespace list is passed empty, and the receiver application is stopped
 * when the sender ends the session.
 */
package com.galsaro.blueiris.library;

import android.content.Context;

import com.google.android.gms.cast.framework.CastOptions;
import com.google.android.gms.cast.framework.OptionsProvider;
import com.google.android.gms.cast.framework.SessionProvider;

import java.util.ArrayList;
import java.util.List;

public class CastOptionsProvider implements OptionsProvider {
    //==================================================================================================
    public static final String CUSTOM_NAMESPACE = "urn:x-cast:com.galsaro.blueiris";
    //==================================================================================================

    @Override
    public CastOptions getCastOptions(Context context) {
        List<String> supportedNamespaces = new ArrayList<>();

        return new CastOptions.Builder()
                .setReceiverApplicationId(context.getString(R.string.app_id))
                .setSupportedNamespaces(supportedNamespaces)
                .setStopReceiverApplicationWhenEndingSession(true)
                .build();
    }

    @Override
    public List<SessionProvider> getAdditionalSessionProviders(Context context) {
        // Returning null supplies no session providers beyond the framework's own Cast provider.
        return null;
    }
}

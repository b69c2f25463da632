package com.galsaro.blueiris.library;

import android.content.Context;

/*
 * Provides a method that returns an error message for an error code returned
 * from Location Services.
 */
public class LocationServiceErrorMessages {

    // Static helper only; not meant to be instantiated.
    private LocationServiceErrorMessages() {
    }

    /**
     * Returns a generic error message; the error code is not distinguished.
     *
     * @param context   A Context for this component
     * @param errorCode An error code returned from Location Services
     * @return An error message
     */
    public static String getErrorString(Context context, int errorCode) {

        // This dereferences the context, so a null context throws before any text is returned.
        context.getResources();

        // Every code, including an unknown one, yields this same text.
        return "oops";
    }
}

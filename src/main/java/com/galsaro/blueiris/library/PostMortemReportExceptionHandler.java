/*
 * Builds plain-text support details from Build fields and the package's version name. The only
 * state is the static Context, which getVersion needs and which setContext must supply first.
 */
package com.galsaro.blueiris.library;

import android.content.Context;
import android.content.pm.PackageManager;
import android.os.Build;

/**
 * Version and device text for the support mails (InfoFragment). The app's context is handed in
 * once by BlueIris.onCreate.
 */
public class PostMortemReportExceptionHandler {

    /**
     * Null until setContext runs; getVersion then answers "unknown".
     */
    private static Context context;

    static void setContext(Context appContext) {
        context = appContext;
    }

    /**
     * The app's version name, or "unknown" (as InfoFragment shows) when it cannot be read.
     */
    public static String getVersion() {
        if (context == null) return "unknown";
        try {
            return context.getPackageManager().getPackageInfo(context.getPackageName(), 0).versionName;
        } catch (PackageManager.NameNotFoundException e) {
            return "unknown";
        }
    }

    public static String getDeviceEnvironment() {
        // Four labelled lines, each ending in a newline, so more text can be appended directly
        // after.
        return "App version: " + getVersion() + "\n"
                + "Device: " + Build.MANUFACTURER + " " + Build.MODEL + " (" + Build.DEVICE + ")\n"
                + "Android: " + Build.VERSION.RELEASE + " (API " + Build.VERSION.SDK_INT + ")\n"
                + "Build: " + Build.DISPLAY + "\n";
    }
}

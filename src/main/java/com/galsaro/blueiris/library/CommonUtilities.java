/*
 * Stateless static helpers, each standing alone. The orientation test combines the current
 * rotation with the current configuration, and the permission check chains two checks.
 * displayMessage sends an in-app broadcast built from string resources, so its receivers must
 * filter on the same resource values.
 */
package com.galsaro.blueiris.library;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.wifi.WifiManager;
import android.os.Build;
import android.view.Surface;

import androidx.core.content.ContextCompat;

/**
 * Static helpers shared by the screens, the push services and the geofence code.
 */
public final class CommonUtilities {

    /**
     * Not instantiable; every member is static.
     */
    private CommonUtilities() {
    }

    /**
     * The device's natural orientation: Configuration.ORIENTATION_LANDSCAPE for a device that is
     * wider than tall at rotation 0 (most tablets), else ORIENTATION_PORTRAIT.
     */
    public static int getDeviceDefaultOrientation(Activity activity) {
        int rotation = activity.getWindowManager().getDefaultDisplay().getRotation();
        int orientation = activity.getResources().getConfiguration().orientation;
        // A quarter turn swaps what the screen shows against the natural orientation.
        boolean turned = rotation == Surface.ROTATION_90 || rotation == Surface.ROTATION_270;
        // Example: a tablet held upright reports rotation 90 and portrait, so false != true gives
        // landscape. A phone turned sideways reports 90 and landscape, so true != true gives
        // portrait.
        if ((orientation == Configuration.ORIENTATION_LANDSCAPE) != turned)
            return Configuration.ORIENTATION_LANDSCAPE;
        return Configuration.ORIENTATION_PORTRAIT;
    }

    /**
     * Geofences need fine location, and from Android 10 also background location.
     */
    public static boolean checkBackgroundLocationPermission(Context context) {
        boolean granted = ContextCompat.checkSelfPermission(context,
                android.Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED;
        // Below Android 10 background location is not a separate permission, so fine location
        // alone decides.
        if (granted && Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q)
            granted = ContextCompat.checkSelfPermission(context,
                    android.Manifest.permission.ACCESS_BACKGROUND_LOCATION) == PackageManager.PERMISSION_GRANTED;
        return granted;
    }

    /**
     * Broadcasts a GCM status message inside the app, with the action and message key
     * AmazonIntentService uses for its messages.
     */
    public static void displayMessage(Context context, String message) {
        Intent intent = new Intent(context.getString(R.string.intent_msg_action));
        intent.putExtra(context.getString(R.string.json_data_msg_key), message);
        // Limits delivery to receivers inside this package.
        intent.setPackage(context.getPackageName());
        context.sendBroadcast(intent);
    }

    public static String convertToUTF8(String s) {
        // Delegates to ServerLoginFragment2 so both share one conversion.
        return ServerLoginFragment2.convertToUTF8(s);
    }

    /**
     * 1 when Wi-Fi is enabled and connected (the test the widget and geofence code make before
     * using a LAN address), else 0.
     */
    public static int isWifiActive(Context context) {
        WifiManager wifi = (WifiManager) context.getApplicationContext().getSystemService(Context.WIFI_SERVICE);
        ConnectivityManager connManager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        // May be null when the device reports no Wi-Fi network info; the test below covers that.
        NetworkInfo mWifi = connManager.getNetworkInfo(ConnectivityManager.TYPE_WIFI);
        // Being enabled is not enough: a radio that is on but not joined to a network gives 0.
        return (wifi.isWifiEnabled() && mWifi != null && mWifi.isConnected()) ? 1 : 0;
    }
}

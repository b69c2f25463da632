/*
 * Receives broadcasts and, on each one, reports the current Wi-Fi state from
 * CommonUtilities.isWifiActive to the listener given to the constructor. For any action other than
 * the connectivity change it also asks WidgetProvider to refresh, but only if at least one widget
 * is placed.
 */
package com.galsaro.blueiris.library;

import android.appwidget.AppWidgetManager;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.util.Log;

public class NetworkChangeReceiver extends BroadcastReceiver {

    private MyBroadcastListener listener;
    private static final String TAG = "NetworkChangeReceiver";

    public NetworkChangeReceiver(MyBroadcastListener listener) {
        // The listener must be non-null, because onReceive calls it on every broadcast without a
        // check.
        this.listener = listener;
    }

    @Override
    public void onReceive(final Context context, final Intent intent) {
        Log.d(TAG, "onReceive: ");
        Log.d(TAG, "onReceive: " + intent.getAction());
        int status = CommonUtilities.isWifiActive(context);
        // The status is reported before the action is checked, so the listener also hears about
        // non-connectivity broadcasts.
        listener.getStatus(status);

        if (!intent.getAction().equals(ConnectivityManager.CONNECTIVITY_ACTION)) {
            AppWidgetManager widgetManager = AppWidgetManager.getInstance(context);
            ComponentName widgetComponent = new ComponentName(context, WidgetProvider.class);
            int[] widgetIds = widgetManager.getAppWidgetIds(widgetComponent);
            // The update broadcast is skipped when no widget of this provider is on the home
            // screen.
            if (widgetIds.length > 0) {
                // update widget
                Log.d(TAG, "onReceive: broadcasting widget update maybe");
                Intent newIntent = new Intent(context, WidgetProvider.class);
                newIntent.setAction("com.galsaro.blueiris.action.UPDATE");
                context.sendBroadcast(newIntent);
            }
        }
    }

    public interface MyBroadcastListener {
        public void getStatus(int status);
    }
}

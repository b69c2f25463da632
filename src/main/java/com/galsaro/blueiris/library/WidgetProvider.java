/*
 * Draws every widget of this provider and removes per-widget preferences when widgets go away.
 * onUpdate runs on the system update and on the app's own UPDATE broadcast. For each placed widget
 * it shows the progress overlay, sets a tap to open WidgetActivity, then calls updateAppWidget.
 * updateAppWidget reads the server name that WidgetConfigure saved, looks up that server's LAN and
 * WAN addresses, and starts a CreateWidgetThumbnail2 task per usable address, passing it the
 * RemoteViews, widget id and manager. When no task starts, it pushes the layout itself with the
 * progress overlay hidden.
 */
package com.galsaro.blueiris.library;

import android.app.PendingIntent;
import android.appwidget.AppWidgetManager;
import android.appwidget.AppWidgetProvider;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.wifi.WifiManager;
import android.os.AsyncTask;
import android.util.Log;
import android.view.View;
import android.widget.RemoteViews;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * The AppWidget provider that shows a camera view of a saved server.
 */
public class WidgetProvider extends AppWidgetProvider {

    private static final String TAG = "V1";
    /**
     * Must match WidgetConfigure's PREFS_NAME and server prefix so both classes read and write the
     * same keys.
     */
    private static final String PREFS_NAME = "com.galsaro.blueiris.WidgetProvider";
    private static final String PREF_SERVER_PREFIX_KEY = "server_";
    
    static WidgetProvider me; 
    /**
     * Static, and reassigned from the context on each updateAppWidget call before getSavedServers
     * is used.
     */
    protected static BlueIris application;
    
    

    @Override
    public void onUpdate(Context context, AppWidgetManager appWidgetManager, int[] appWidgetIds) {
        
		if (BlueIris.DEBUG_WIDGET) Log.d(TAG, "onUpdate");
		
		try {
			// Get all ids
			ComponentName thisWidget = new ComponentName(context.getPackageName(), WidgetProvider.class.getName());
			// Refreshes every placed widget of this provider, whatever subset of ids the call
			// named.
			int[] allWidgetIds = appWidgetManager.getAppWidgetIds(thisWidget);
			int N = allWidgetIds.length;
			for (int i = 0; i < N; ++i) {
				// Get the layout for the App Widget and attach an on-click listener
				// to the button
				int appWidgetId = allWidgetIds[i];
				if (BlueIris.DEBUG_WIDGET) Log.d(TAG, "i = " + i + " / appWidgetId=" + appWidgetId);
				Intent intent = new Intent(context, WidgetActivity.class);
				intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);
				intent.putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, appWidgetId);
				// Using the widget id as request code keeps one PendingIntent per widget; with a
				// shared request code, intents differing only in extras would collide and every
				// widget would open with the last id.
				PendingIntent pendingIntent = PendingIntent.getActivity(context, appWidgetId, intent, PendingIntent.FLAG_UPDATE_CURRENT);
				RemoteViews remoteViews = new RemoteViews(context.getPackageName(), R.layout.widget_image_layout);
				remoteViews.setOnClickPendingIntent(R.id.signal_button, pendingIntent);
				// The overlay stays visible until updateAppWidget, or a fetch task, pushes views
				// that hide it.
				remoteViews.setViewVisibility(R.id.progressContainer, View.VISIBLE);
				appWidgetManager.updateAppWidget(appWidgetId, remoteViews);
		        // The title prefix is empty, and the signal value 1 is only logged.
		        updateAppWidget(context, appWidgetManager, appWidgetId, "", 1);
			}
		} catch (Exception e) {
			
		}

    }
    
    @Override
    public void onReceive(Context context, Intent intent) {
        // The app's own UPDATE (sent by NetworkChangeReceiver) refreshes the widgets as
        // APPWIDGET_UPDATE does.
        if ("com.galsaro.blueiris.action.UPDATE".equals(intent.getAction())) {
            AppWidgetManager appWidgetManager = AppWidgetManager.getInstance(context);
            onUpdate(context, appWidgetManager, appWidgetManager.getAppWidgetIds(new ComponentName(context, WidgetProvider.class)));
        } else {
            super.onReceive(context, intent);
        }
    }

    @Override
    public void onDeleted(Context context, int[] appWidgetIds) {
        // When the user deletes the widget, delete the preference associated with it.
    	if (BlueIris.DEBUG_WIDGET) Log.d(TAG, "onDeleted");
        // Removes both the server and the view preference for each deleted id.
        final int N = appWidgetIds.length; 
        for (int i=0; i<N; i++) {        	
            WidgetConfigure.deleteServerPref(context, appWidgetIds[i]);
            WidgetConfigure.deleteViewPref(context, appWidgetIds[i]);
        }
    }
    
    @Override
    public void onEnabled(Context context) {
    	if (BlueIris.DEBUG_WIDGET) Log.d(TAG, "onEnabled");
    	
    }
    
    @Override
    public void onDisabled(Context context) {
        Log.d(TAG, "onDisabled"); 
    }

    static void updateAppWidget(Context context, AppWidgetManager appWidgetManager, 
            int appWidgetId, String titlePrefix, int signal) {
    	if (BlueIris.DEBUG_WIDGET) Log.d(TAG, "updateAppWidget appWidgetId=" + appWidgetId + " titlePrefix=" + titlePrefix + " signal=" + signal);
    	// Sets the static application field here because this static method can run before any
    	// onUpdate.
    	application = (BlueIris) context.getApplicationContext();
		Intent intent = new Intent(context, WidgetActivity.class);
		intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);
		intent.putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, appWidgetId);
		PendingIntent pendingIntent = PendingIntent.getActivity(context, appWidgetId, intent, PendingIntent.FLAG_UPDATE_CURRENT);
		RemoteViews remoteViews = new RemoteViews(context.getPackageName(), R.layout.widget_image_layout);
		// Fresh views start with the progress overlay hidden, so whoever pushes them also clears
		// the loading state.
		remoteViews.setViewVisibility(R.id.progressContainer, View.GONE);
		remoteViews.setOnClickPendingIntent(R.id.signal_button, pendingIntent);

    	boolean fetching = false;
    	try {
    		String serverName = loadServerPref(context, appWidgetId);
    		// "zip" is the value loadServerPref returns when no server is saved; an unconfigured
    		// widget skips all lookups and gets the plain layout.
    		if (!serverName.equals("zip")) {
    	    	  JSONArray serverArray = application.getSavedServers();
    	    	  	String LANIPtoUse = null;
    				String WANIPtoUse = null;
    				if (serverArray.length() > 0) {
    					// The loop does not stop at a match, so with duplicate names the last
    					// matching entry supplies the addresses.
    					for (int i = 0; i < serverArray.length(); i++) {
    						JSONObject jObjectX;
    						try {
    							jObjectX = serverArray.getJSONObject(i);
    							if (jObjectX.has("name")) {
    								if (jObjectX.getString("name").equals(serverName)) {
    	    	    					LANIPtoUse = jObjectX.getString("lanip");
    	    	    					WANIPtoUse = jObjectX.getString("wanip");
    								}
    							}
    						} catch (Exception e) {
    							e.printStackTrace();
    						}
    					}
    				}
    				
    				if ((LANIPtoUse != null) && !LANIPtoUse.equals("")) {
    			    	final WifiManager wifi = (WifiManager) context.getSystemService(Context.WIFI_SERVICE);
    					final ConnectivityManager connManager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
    					final NetworkInfo mWifi = connManager.getNetworkInfo(ConnectivityManager.TYPE_WIFI);
    					if (wifi.isWifiEnabled() && mWifi.isConnected()) {					
    						// Once a task starts, the final widget update is left to the task, and
    						// the push below is skipped.
    						fetching = true;
    				        if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.HONEYCOMB) {
    				            CreateWidgetThumbnail2 CreateThumbnail_LAN = new CreateWidgetThumbnail2(context, remoteViews, appWidgetId, appWidgetManager, false);
    				            CreateThumbnail_LAN.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, LANIPtoUse);
    				        } else {
    				            CreateWidgetThumbnail2 CreateThumbnail_LAN = new CreateWidgetThumbnail2(context, remoteViews, appWidgetId, appWidgetManager, false);
    				            CreateThumbnail_LAN.execute(LANIPtoUse);
    				        }
    					}
    				}
    				
    				
    				if ((WANIPtoUse != null) && !WANIPtoUse.equals("")) {
    					fetching = true;
    					if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.HONEYCOMB) {
    						CreateWidgetThumbnail2 CreateThumbnail_WAN = new CreateWidgetThumbnail2(context, remoteViews, appWidgetId, appWidgetManager, true);   
    						CreateThumbnail_WAN.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, WANIPtoUse);
    					} else {
    						CreateWidgetThumbnail2 CreateThumbnail_WAN = new CreateWidgetThumbnail2(context, remoteViews, appWidgetId, appWidgetManager, true);   
    						CreateThumbnail_WAN.execute(WANIPtoUse);
    					}
    				}
    		}
    		if (!fetching) {
    			appWidgetManager.updateAppWidget(appWidgetId, remoteViews);
    		}
			
		} catch (Exception e) {
			e.printStackTrace();
			try {
				appWidgetManager.updateAppWidget(appWidgetId, remoteViews);
			} catch (Exception f) {
				f.printStackTrace();
			}
		}
    	
    	
    }
    
    /**
     * Scales to newHeight density-independent pixels and keeps the aspect ratio. Example:
     * newHeight 100 at density 2.0 gives h 200, and a 640x480 photo gives w = 200*640/480 = 266
     * after integer division. A photo of height 0 throws ArithmeticException.
     */
    public static Bitmap scaleDownBitmap(Bitmap photo, int newHeight, Context context) {

        final float densityMultiplier = context.getResources().getDisplayMetrics().density;        

        int h= (int) (newHeight*densityMultiplier);
        int w= (h*photo.getWidth())/photo.getHeight();

        photo = Bitmap.createScaledBitmap(photo, w, h, true);

        return photo;
    }
    
    // Read the server name from the SharedPreferences object for this widget.
    // If there is no preference saved, return "zip".
    static String loadServerPref(Context context, int appWidgetId) {
        SharedPreferences prefs = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
        String prefix = prefs.getString(PREF_SERVER_PREFIX_KEY + appWidgetId, null);
        if (prefix != null) {
        	return prefix;
        } else {
            return "zip";
        }
    }
}

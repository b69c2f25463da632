/*
 * Handles a broadcast by refreshing all WidgetProvider widgets and then registering stored
 * geofences again for the saved servers. It reads the saved server list from the application and
 * looks up a stored geofence for each server with a non-empty wanip through SimpleGeofenceStore.
 * The collected geofences go to GeofenceRequester in one call. Exceptions are printed and
 * swallowed.
 */
package com.galsaro.blueiris.library;

import android.appwidget.AppWidgetManager;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;

import com.google.android.gms.location.Geofence;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class BootCompleteReceiver extends BroadcastReceiver {
	private static final String TAG = "V1";

	protected BlueIris application;
	private JSONArray serverArray;
	private GeofenceRequester mGeofenceRequester;
	private SimpleGeofenceStore mPrefs;

	@Override
	public void onReceive(Context context, Intent intent) {
		try {
			// fire the widget in case the user rebooted
	        AppWidgetManager widgetManager = AppWidgetManager.getInstance(context);
	        ComponentName widgetComponent = new ComponentName(context, WidgetProvider.class);
	        int[] widgetIds = widgetManager.getAppWidgetIds(widgetComponent);
	        // The provider's onUpdate is called directly with every current widget id, not through
	        // a broadcast.
	        WidgetProvider myWidget = new WidgetProvider();
	        myWidget.onUpdate(context, widgetManager, widgetIds);
			    
			// If the application context is not a BlueIris, this cast throws and the outer catch
			// skips all geofence work.
			application = (BlueIris)context.getApplicationContext();
			serverArray = application.getSavedServers();

	        // turn alerts back on for geofence
		    mPrefs = new SimpleGeofenceStore(context);
		    mGeofenceRequester = new GeofenceRequester(context);
		    List<Geofence> mCurrentGeofences = new ArrayList<Geofence>();

		    for (int i = 0; i < serverArray.length(); i++) {
		    	// A malformed entry only skips that server, and the loop goes on to the next one.
		    	try {
				    JSONObject jObjectX = serverArray.getJSONObject(i);
				    if (jObjectX.has("wanip") && !jObjectX.getString("wanip").equals("")) {
					    SimpleGeofence holder = mPrefs.getGeofence(jObjectX.getString("wanip"));
					    // Servers without a stored geofence contribute nothing.
					    if (holder != null) {
						    mCurrentGeofences.add(holder.toGeofence());
					    }
				    }
				}
				catch (JSONException e) {
					e.printStackTrace();
				}
		    }

		    // With no geofences collected, no request is made.
		    if (!mCurrentGeofences.isEmpty()) {
			    try {
				    mGeofenceRequester.addGeofences(mCurrentGeofences);
				}
				catch (UnsupportedOperationException e) {
			        // previous request hasn't finished yet
			    }				    	
		    }				
		}
		catch(Exception e) {
			e.printStackTrace();
		}
    }
}

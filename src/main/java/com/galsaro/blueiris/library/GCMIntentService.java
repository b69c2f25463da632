/*
 * Handles push messages delivered through GCM: GCMBlueIrisBroadcastReceiver routes them here and
 * onMessage runs for each one. onMessage reads the alert fields from the intent extras. When the
 * status text carries a bracketed address, it may rewrite the stored WAN IP of a saved server. It
 * then builds a notification through generateNotification, whose vibration, sound and light follow
 * the default SharedPreferences. validIP guards the WAN IP rewrite, getUsername supplies the
 * account check that can suppress notifications, and sendWearNotify and sendNotification share
 * mGoogleApiClient to push a timestamped data item to a wearable.
 */
package com.galsaro.blueiris.library;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Bundle;
import android.preference.PreferenceManager;
import androidx.core.app.NotificationCompat;
import android.util.Log;

import com.google.android.gcm.GCMBaseIntentService;
import com.google.android.gcm.GCMRegistrar;
import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.wearable.PutDataMapRequest;
import com.google.android.gms.wearable.PutDataRequest;
import com.google.android.gms.wearable.Wearable;

import java.util.LinkedList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class GCMIntentService extends GCMBaseIntentService 
{
	public GCMIntentService() 
	{
		super("YOUR_GCM_SENDER_ID");
    }

	@Override
    protected void onRegistered(Context context, String registrationId) 
	{
    }

	@Override
    protected void onUnregistered(Context context, String registrationId) 
	{
	    // The server is told about the unregistration only if this device was registered there.
	    if (GCMRegistrar.isRegisteredOnServer(context)) 
	    	 ServerUtilities.unregister(context, registrationId);
    }
	
	@Override
    protected void onDeletedMessages(Context context, int total) 
	{
    }		
	
	@Override
    protected void onMessage(Context context, Intent intent) 
	{
    	if (BlueIris.DEBUG_GCM) Log.d("GCMBaseIntentService", "Received message");
        String action = intent.getAction();
        if (BlueIris.DEBUG_GCM) Log.d("GCMBaseIntentService", "action=" + action);
        
        // Only GCM receive actions are handled; any other action is ignored.
        if ("com.google.android.c2dm.intent.RECEIVE".equals(action)) 
        {
            String message = intent.getStringExtra("alert");
            String server = intent.getStringExtra("server");
            String sound = intent.getStringExtra("sound");
            String status = intent.getStringExtra("message");
            String camera = intent.getStringExtra("object");
            
            String theNewIP = "";            		
			String theServer = "";
			
			// parse message to get new wan ip if available ("<server> [<ip>]")
			if (status != null)
			{
	            String[] parts = status.split(" ");
	            for (int x = 0; x < parts.length; x++)
	            {
	            	if (parts[x].indexOf("[") >= 0)
	            	{
	            		theNewIP = parts[x].substring(1, parts[x].length() - 1);	            		
	            		
	            		theServer = parts[x - 1];
	            		
	            		BlueIris application = (BlueIris) this.getApplication();
	            		
	            		int serverNumber = application.getServerNumber(theServer);
	            		JSONArray savedServers = application.getSavedServers();
	            		if (serverNumber < savedServers.length())
	            		{	
		            		try
		            		{
		        				JSONObject jObjectX = savedServers.getJSONObject(serverNumber);
		        				
		        				// Only a non-empty stored WAN address is rewritten, and only when
		        				// its host part passes validIP, so stored host names are never
		        				// overwritten.
		        				if (!jObjectX.getString("wanip").equals(""))
		        				{
		    	            		String[] oldIP = jObjectX.getString("wanip").split(":");	
		    	            		if (oldIP.length == 2)
		    	            		{
				            			if (validIP(oldIP[0]))
				            			{				            				
						            		if (theNewIP.contains(":"))
						            			jObjectX.put("wanip", theNewIP);
						            		else
						            			jObjectX.put("wanip", theNewIP + ":" + oldIP[1]);
						            		
						            		application.replaceSavedServer(jObjectX, serverNumber);
				            			}
		    	            		}
		    	            		else
		    	            		{
										// A stored value without exactly one colon is replaced
										// with the new IP as received, but only when the whole
										// stored value is a dotted IPv4 address.
										if (validIP(jObjectX.getString("wanip")))
										{													            						            		
											jObjectX.put("wanip", theNewIP);	

											application.replaceSavedServer(jObjectX, serverNumber);
										}
		    	            		}
		        				}	
		            		}
		            		catch (JSONException e) { }
	            		}
	            	}
	            }
			}
			
            // build notification unless it is the excluded account and server
            String serverOverride = "Porky";
        	// The notification is suppressed only when the device's first Google account equals
        	// one fixed account and the server equals serverOverride; if any part differs or is
        	// null, it is shown.
        	if ((getUsername() == null) || (!getUsername().equals("someone@mail.example")) || (server == null) || (server != null && !server.equals(serverOverride)))
        	{
        		// Messages with "server" and "alert" show the alert under the server name;
        		// otherwise "object" and "message" show the status under the camera name.
        		if ((server != null) && (message != null))
        		{
        			generateNotification(context, message, server, sound);
        		}
        		else if ((camera != null) && (status != null))
        		{
        			generateNotification(context, status, camera, sound);
        		}
        	}
        }
    }

	@Override
    public void onError(Context context, String errorId) 
	{
        // Errors are shown to the user through CommonUtilities, using the string resource with the
        // error ID filled in.
        CommonUtilities.displayMessage(context, getString(R.string.gcm_error, errorId));
    }

	@Override
    protected boolean onRecoverableError(Context context, String errorId) 
	{
        CommonUtilities.displayMessage(context, getString(R.string.gcm_recoverable_error,
                errorId));
        // After showing the error, the decision whether to retry is left to the base class.
        return super.onRecoverableError(context, errorId);
    }
	
	/**
     * Issues a notification to inform the user that server has sent a message.
     */
    private static void generateNotification(Context context, String message, String server, String sound) 
    {
        int icon = R.drawable.ic_notify;
        final long when = System.currentTimeMillis();
        final String title = context.getString(R.string.app_name);
        NotificationManager notificationManager = (NotificationManager)context.getSystemService(Context.NOTIFICATION_SERVICE);
        
        SharedPreferences app_preferences = PreferenceManager.getDefaultSharedPreferences(context);
        NotificationCompat.Builder mBuilder =
                new NotificationCompat.Builder(context)
                .setSmallIcon(icon)
                .setContentTitle(title)
                .setContentText(server +  " - " + message);
                  
        // Both this and the sound and light settings default to on when the preference was never
        // set; the pattern waits 0 ms, vibrates 500, pauses 250, vibrates 500.
        if (app_preferences.getBoolean("notify_vibrate", true))
        	mBuilder.setVibrate(new long[] { 0, 500, 250, 500 });
        
        if (app_preferences.getBoolean("notify_sound", true))
        {	            
            // A named sound maps to a raw resource after "-" becomes "_", so "door-bell" looks up
            // raw "door_bell"; the URI uses one of four listed package names and the blueiris
            // package for any other package.
            if ((sound != null) && (!sound.equals("default")))
            {
	            
	            sound = sound.replace("-", "_");
	            	            
	            int soundResource = context.getResources().getIdentifier(sound, "raw", context.getPackageName());
            	if (context.getPackageName().equals("com.galsaro.safecam"))
            	{
        			mBuilder.setSound(Uri.parse("android.resource://com.galsaro.safecam/" + soundResource));
            	}
            	else if (context.getPackageName().equals("com.galsaro.voipnet2"))
            	{
        			mBuilder.setSound(Uri.parse("android.resource://com.galsaro.voipnet2/" + soundResource));
            	}
            	else if (context.getPackageName().equals("com.galsaro.mxseries"))
            	{
        			mBuilder.setSound(Uri.parse("android.resource://com.galsaro.mxseries/" + soundResource));
            	}
            	else if (context.getPackageName().equals("com.galsaro.pbnj"))
            	{
        			mBuilder.setSound(Uri.parse("android.resource://com.galsaro.pbnj/" + soundResource));
            	}
            	else
            	{
            		mBuilder.setSound(Uri.parse("android.resource://com.galsaro.blueiris/" + soundResource));                		
            	}
            }
            else
            {
            	if (BlueIris.DEBUG)
            	{
                	if (sound != null)
                		Log.d("V1", "sound = " + sound);
                	else
                		Log.d("V1", "sound is null");
            	}
            	
            	// "default" plays the sound chosen in notify_sound_uri if one is stored; a null
            	// sound sets no sound at all.
            	if (sound != null)
            	{
            		String soundChoice = app_preferences.getString("notify_sound_uri", null);
            		if (soundChoice != null)
                	    mBuilder.setSound(Uri.parse(soundChoice));
            	}
            }
        }
        
        if (app_preferences.getBoolean("notify_led", true))
        {
        	// The light colour is ARGB, on for 300 ms and off for 1000 ms; the notify_led setting
        	// also controls the maximum priority.
        	mBuilder.setLights(0xff6e8087, 300, 1000);
        	mBuilder.setPriority(NotificationCompat.PRIORITY_MAX);
        }
        
        int notifyID = 0;
        
        Intent notificationIntent  = new Intent(context, BlueIrisActivity.class);
    	// These extras tell the activity which server and camera raised the alert.
    	notificationIntent.putExtra("alertNotify", true);
    	notificationIntent.putExtra("alertNotifyServer", server);
    	notificationIntent.putExtra("alertNotifyCamera", message);
    	// With CLEAR_TOP and SINGLE_TOP, an instance already on top receives the intent through
    	// onNewIntent instead of a new instance starting.
    	notificationIntent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP |
	        Intent.FLAG_ACTIVITY_SINGLE_TOP);
        
    	// The PendingIntent to launch our activity if the user selects this notification
		PendingIntent contentIntent = PendingIntent.getActivity(context, 0, notificationIntent, PendingIntent.FLAG_UPDATE_CURRENT);

		
        mBuilder.setContentIntent(contentIntent);
        
        // Because the ID remains unchanged, the existing notification is
        // updated.     
        notificationManager.notify(
                        notifyID,
                        mBuilder.build());
    }
    
    public String getUsername() 
    {
    	// Only accounts of type "com.google" are collected, and only the first one is used.
    	AccountManager manager = AccountManager.get(this); 
    	Account[] accounts = manager.getAccountsByType("com.google"); 
    	List<String> possibleEmails = new LinkedList<String>();
    	
    	for (Account account : accounts) 
    	{
    	  possibleEmails.add(account.name);
    	}
    	
    	String username = null;
    	if(!possibleEmails.isEmpty() && possibleEmails.get(0) != null)
    	{
    	    String email = possibleEmails.get(0);
    	    String[] parts = email.split("@");
    	    
    	    // Splitting a non-null name always gives at least one part, so the full account name
    	    // is returned whenever an account exists; with no accounts the result is null.
    	    if(parts.length > 0 && parts[0] != null)
    	        username = email;
    	    else
    	        username = null;
    	}

    	return username;
    }
     
    /**
     * Set by sendWearNotify and read by sendNotification, which must run after it.
     */
    GoogleApiClient mGoogleApiClient;    
        
    @SuppressWarnings("unused")
	private void sendWearNotify(Context context)
    {
    	Log.d("GCMBaseIntentService", "sendWearNotify");
        // Every callback, including suspension and failure, calls sendNotification, which sends
        // only while connected and then disconnects.
        mGoogleApiClient = new GoogleApiClient.Builder(context)
            .addConnectionCallbacks(new GoogleApiClient.ConnectionCallbacks() {
            @Override
            public void onConnected(Bundle connectionHint) {
                // Now you can use the Data Layer API
                Log.d("GCMBaseIntentService", "onConnected: " + connectionHint);
                sendNotification();
            }
            @Override
            public void onConnectionSuspended(int cause) {
            	Log.d("GCMBaseIntentService", "onConnectionSuspended: " + cause);
            	sendNotification();
            }
            })
            .addOnConnectionFailedListener(new GoogleApiClient.OnConnectionFailedListener() {
                @Override
                public void onConnectionFailed(ConnectionResult result) {
                	Log.d("GCMBaseIntentService", "onConnectionFailed: " + result);
                	sendNotification();
                }
            })
            .addApi(Wearable.API)
            .build();

            mGoogleApiClient.connect();
    }
    
    private void sendNotification() 
    {
        if (mGoogleApiClient.isConnected()) 
        {
	        // The data item path is "/watch_launcher" and its only field is the timestamp, so a
	        // listener on that path receives a fresh item each time.
	        PutDataMapRequest dataMapRequest = PutDataMapRequest.create("/watch_launcher");
	        // Make sure the data item is unique by adding the current time in milliseconds.
	        dataMapRequest.getDataMap().putDouble("timestamp", System.currentTimeMillis());
	        PutDataRequest putDataRequest = dataMapRequest.asPutDataRequest();
	        Wearable.DataApi.putDataItem(mGoogleApiClient, putDataRequest);
        }
        if (mGoogleApiClient != null && mGoogleApiClient.isConnected()) 
        {    
            mGoogleApiClient.disconnect();
        }
    }

    public static boolean validIP(String ip) 
    {
        try 
        {        	
            if (ip == null || ip.isEmpty()) 
            	return false;

            String[] parts = ip.split("\\.");
            if (parts.length != 4)
            	return false;

            for (String s : parts) 
            {
                int i = Integer.parseInt(s);
                if ((i < 0) || (i > 255)) 
                	return false;
            }
            // split drops trailing empty strings, so "1.2.3.4." would still show four parts; this
            // check rejects it.
            if (ip.endsWith(".")) 
            	return false;

            return true;
        } 
        catch (NumberFormatException nfe) 
        {
            return false;
        }
    }
	
}

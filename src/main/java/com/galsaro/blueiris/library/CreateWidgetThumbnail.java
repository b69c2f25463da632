/*
 * Fetches a camera snapshot for one home-screen widget on a background thread and shows it.
 * doInBackground reads the widget's server and view from SharedPreferences and finds that server
 * in the application's saved server list. It hashes the username, stored session and password into
 * a new session, downloads the image over http or https and writes it to widget.jpg in the
 * external cache. onPostExecute then runs on the UI thread: it sets the bitmap on the RemoteViews,
 * pushes them to AppWidgetManager and stores the new session back into the saved server. The
 * fields carry state from the first step to the second, so each instance serves one execution.
 */
package com.galsaro.blueiris.library;

import android.app.NotificationManager;
import android.app.PendingIntent;
import android.appwidget.AppWidgetManager;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.AsyncTask;
import android.provider.Settings;
import androidx.core.app.NotificationCompat;
import androidx.core.app.TaskStackBuilder;
import android.util.Log;
import android.widget.RemoteViews;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

import javax.net.ssl.HttpsURLConnection;

import org.json.JSONArray;
import org.json.JSONObject;

class CreateWidgetThumbnail extends AsyncTask<String, Integer, Bitmap>
{

	/**
	 * oldSession, newSession, URL and serverNumber are filled by doInBackground and read by
	 * onPostExecute; errorMessage is only filled while BlueIris.DEBUG_WIDGET is on.
	 */
	private String URL, oldSession, newSession, errorMessage;
	private AppWidgetManager WidgetManager;
	private int WidgetID, serverNumber;
	private RemoteViews views;
	private BlueIris application;
	private Context theContext;
	
	private static final String PREFS_NAME = "com.galsaro.blueiris.WidgetProvider";
	private static final String PREF_VIEW_PREFIX_KEY = "view_";
	private static final String PREF_SERVER_PREFIX_KEY = "server_";

	public CreateWidgetThumbnail(Context context, RemoteViews views, int WidgetID, AppWidgetManager WidgetManager)
    {
		this.errorMessage = null;
		this.oldSession = null;
		this.newSession = null;
		// -1 means no server matched; onPostExecute reads it only after a non-null bitmap, which
		// needs a match.
		this.serverNumber = -1;
		
		this.views = views;
		this.WidgetID = WidgetID;
		this.WidgetManager = WidgetManager;
		this.theContext = context;
		
		application = (BlueIris) context.getApplicationContext();
    }

	@Override
    protected Bitmap doInBackground(String... urls) 
    {
		// Only the first argument is used; it holds the host part without a scheme, because the
		// protocol is prefixed when the image URL is built.
		URL = urls[0];
			
		if (BlueIris.DEBUG_WIDGET) Log.d("V1", "creating thumbnail for " + URL);
		
		// An empty URL skips all work and returns null, so onPostExecute only re-pushes the views
		// as handed in.
		if (!URL.equals(""))
		{			
			String serverName = loadServerPref(theContext, WidgetID);	
						
			JSONArray savedServers = application.getSavedServers();	
			
			// One file name serves every widget, so each successful fetch overwrites the thumbnail
			// saved for any other widget.
			final File thumbnail = new File(theContext.getExternalCacheDir(), "widget.jpg");
			boolean foundServer = false;
			String protocol = "http";
			String md5Session = null;
			if (savedServers.length() > 0)
			{  		
				// The loop does not stop at the first match: if two saved servers share the name,
				// the last one sets oldSession, the hash and serverNumber.
				for (int x = 0; x < savedServers.length(); x ++)
				{
					try
					{
						JSONObject jObjectX = savedServers.getJSONObject(x); 	
	    				if (jObjectX.has("name") && jObjectX.getString("name").equals(serverName))
	    				{
	    					if (BlueIris.DEBUG_WIDGET) Log.d("V1", "session widget starts with=" + jObjectX.getString("session"));
	    	    			
	    					foundServer = true;
	    	    	    		
	    	    			oldSession = jObjectX.getString("session");		
	    	    			// The new session is the lowercase hex MD5 of
	    	    			// "username:session:password"; for example, user "a", session "s" and
	    	    			// password "p" hash the string "a:s:p".
	    	    			md5Session = jObjectX.getString("username") + ":" + oldSession + ":" + jObjectX.getString("password");
	    	    			if (jObjectX.has("wan_https") && jObjectX.getBoolean("wan_https"))
	    	    				protocol = "https";		    	    			
	    	    			md5Session = md5(md5Session);
	    	    				
	    	    			newSession = md5Session;
	    	    			
	    	    			serverNumber = x;
	    	    				
	    	    			// Keeps the application's current session in step when it was still
	    	    			// using this server's old session.
	    	    			if ((application.getCurrentSession() != null) && (application.getCurrentSession().equals(jObjectX.getString("session"))))
	    	    				application.setCurrentSession(md5Session);
	    				}
					}
					catch (Exception e) 
					{
						// A malformed entry is skipped and the loop goes on to the next one.
						if (BlueIris.DEBUG_WIDGET) e.printStackTrace();
					}
				}
			}
			
			if (foundServer)
			{
    			// random takes the current time in milliseconds so each request URL differs; the
    			// view comes from loadViewPref and the device's ANDROID_ID is sent as uuid.
    			String image_URL = protocol + "://" + URL + "/image/" + loadViewPref(theContext, WidgetID) + "?random=" + System.currentTimeMillis() + "&session=" + md5Session + "&" + "uuid=" + Settings.Secure.getString(theContext.getContentResolver(),Settings.Secure.ANDROID_ID);
    										
				if (image_URL != null)
				{
					

					URL url = null;
			        Bitmap bitmap = null;
			        
			        try 
			        {
						url = new URL(image_URL);	
						if (BlueIris.DEBUG_WIDGET) Log.d("V1", url.toString());
					} 
			        catch (MalformedURLException e) 
			        {
						if (BlueIris.DEBUG_WIDGET) e.printStackTrace();
					}			    
			
			        try 
			        {			       
			        	BitmapFactory.Options options=new BitmapFactory.Options();
			            // A sample size of 1 decodes the image at full resolution.
			            options.inSampleSize = 1;
		                options.inPurgeable = true;
			          
			        	HttpURLConnection c;
			        	if(url.getProtocol().toLowerCase().equals("https"))
			        	{
							//the platform's certificate and host checks, for https only
		    		        BlueIris.usePlatformTrustManagers(); 
			        		HttpsURLConnection https = (HttpsURLConnection)url.openConnection();
			        		https.setHostnameVerifier(BlueIris.PLATFORM_HOSTNAME_VERIFIER);			    
			        		c = https;
						}
						else
						{
							c = (HttpURLConnection)url.openConnection();
						}
			        	
			        	// Only the connect phase is limited, to 5000 ms.
			        	c.setConnectTimeout(5000);

			            // decodeStream returns null when the data is not a decodable image, which
			            // leads to the null return at the end.
			            bitmap = BitmapFactory.decodeStream(c.getInputStream(), null, options);			  
			            if (BlueIris.DEBUG_WIDGET) Log.d("V1", "decoded bitmap");
			        } 
			        catch (OutOfMemoryError e) 
			        {
			        	// Every failure leaves bitmap null; the message is kept only in debug
			        	// builds, for the debug notification.
			        	if (BlueIris.DEBUG_WIDGET) errorMessage = e.getMessage();
			        	if (BlueIris.DEBUG_WIDGET) e.printStackTrace();
			        } 
			        catch (IOException e) 
			        {
			        	if (BlueIris.DEBUG_WIDGET) errorMessage = e.getMessage();
			        	if (BlueIris.DEBUG_WIDGET) e.printStackTrace();
			        } 
			        catch (Exception e) 
			        {
			        	if (BlueIris.DEBUG_WIDGET) errorMessage = e.getMessage();
			        	if (BlueIris.DEBUG_WIDGET) e.printStackTrace();
			        }
			        
					if (bitmap != null)
					{
						try 
						{
							// Deleted first so the new JPEG fully replaces the old file.
							if (thumbnail.exists())
								thumbnail.delete();
							
			        	  	FileOutputStream out = new FileOutputStream(thumbnail);
			        	  	bitmap.compress(Bitmap.CompressFormat.JPEG, 100, out);
			        	  	out.close();
			        	  	if (BlueIris.DEBUG_WIDGET) Log.d("V1", "compressed bitmap");
			        	  	// The bitmap is returned only after it was saved; if saving throws,
			        	  	// control falls through to the null return, so a write failure also
			        	  	// discards the downloaded image.
			        	  	return bitmap;
						} 
						catch (FileNotFoundException e) 
			        	{
			        	  	if (BlueIris.DEBUG_WIDGET) errorMessage = e.getMessage();
			        	  	if (BlueIris.DEBUG_WIDGET) e.printStackTrace();
						}
						catch (NullPointerException e) 
			        	{
			        	  	if (BlueIris.DEBUG_WIDGET) errorMessage = e.getMessage();
			        	  	if (BlueIris.DEBUG_WIDGET) e.printStackTrace();
						} 					
						catch (Exception e) 
			        	{
			        	  	if (BlueIris.DEBUG_WIDGET) errorMessage = e.getMessage();
			        	  	if (BlueIris.DEBUG_WIDGET) e.printStackTrace();
						}
					}
				} 		
    		}
		}
		return null;
    }
	
	@Override
	protected void onPostExecute(Bitmap result)
	{
		// A non-null result implies a server matched, so serverNumber is a valid index here.
		if (result != null)
		{
			try
	        {
				views.setImageViewBitmap(R.id.backgroundImage, result);
	            WidgetManager.updateAppWidget(WidgetID, views);
	        	
	        	JSONArray savedServers = application.getSavedServers();
	        	
	        	JSONObject jObjectX = savedServers.getJSONObject(serverNumber);	       	    		
	    		// The hashed session is stored only after a successful fetch, so a failed fetch
	    		// leaves the saved session unchanged for the next attempt.
	    		jObjectX.put("session", newSession);	    		
	    		application.replaceSavedServer(jObjectX, serverNumber);
    			
				if ((application.getCurrentSession() != null) && (application.getCurrentSession().equals(jObjectX.getString("session"))))
					application.setCurrentSession(newSession);
				
	    		if (BlueIris.DEBUG_WIDGET)
	    		{
	    			String debugString = "Success: " + URL + " / " + oldSession + " / " + newSession + "\n";	   
					sendDebugNotification(theContext, WidgetID, debugString);	
	    		}
	        }
	        catch (Exception e)
	        {
	        	if (BlueIris.DEBUG_WIDGET) e.printStackTrace();
	        }
		}
		else
		{
			try
	        {
	        	if (BlueIris.DEBUG_WIDGET)
	    		{
					String debugString = "Error: " + URL + " / " + oldSession + " / " + errorMessage + "\n";
					if (BlueIris.DEBUG_WIDGET) Log.d("V1", "widget error = " + errorMessage);
					sendDebugNotification(theContext, WidgetID, debugString);
	    		}
				
				// On failure the widget is still updated, with the RemoteViews as handed in and no
				// new image.
				WidgetManager.updateAppWidget(WidgetID, views);
	        }
	        catch (Exception e)
	        {
	        	if (BlueIris.DEBUG_WIDGET) e.printStackTrace();
	        }
		}
	}
	
	// read server name from preferences
    static String loadServerPref(Context context, int appWidgetId) 
    {
        SharedPreferences prefs = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
        // Keys are the prefix plus the widget ID, e.g. widget 7 reads "server_7"; a missing value
        // falls back to "zip".
        String serverValue = prefs.getString(PREF_SERVER_PREFIX_KEY + appWidgetId, null);
        if (serverValue != null) 
        {
            return serverValue;
        } 
        else 
        {
            return "zip";
        }
    }
    
    static String loadViewPref(Context context, int appWidgetId) 
    {
        SharedPreferences prefs = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
        // Same lookup with the view prefix, e.g. "view_7", and the same "zip" fallback.
        String viewValue = prefs.getString(PREF_VIEW_PREFIX_KEY + appWidgetId, null);
        if (viewValue != null) 
        {
            return viewValue;
        } 
        else 
        {
            return "zip";
        }
    }
    
	public static String md5(final String s) 
	{
		final String MD5 = "MD5";
		try 
		{
			// Create MD5 Hash
			MessageDigest digest = java.security.MessageDigest
					.getInstance(MD5);
			digest.update(s.getBytes("UTF-8"));
			byte messageDigest[] = digest.digest();

			// Create Hex String
			StringBuilder hexString = new StringBuilder(messageDigest.length*2);
			for (int x = 0; x < messageDigest.length; x++) 
			{
				// Masking with 0xFF turns the signed byte into 0–255, and values below 0x10 get a
				// leading zero so every byte is two hex digits: byte -6 becomes 250, "fa", and
				// byte 10 becomes "0a", giving 32 characters in all.
				int b = messageDigest[x] & 0xFF;
			    if (b<0x10) 
			    	hexString.append('0');
			    hexString.append(Integer.toHexString(b));
			}
			return hexString.toString();

		} catch (NoSuchAlgorithmException e) 
		{
			// Both checked exceptions are rethrown unchecked, so callers need not handle them.
			throw new RuntimeException("Huh, MD5 should be supported?", e);
		} catch (UnsupportedEncodingException e) 
		{
			throw new RuntimeException("Huh, UTF-8 should be supported?", e);
		}
	}		


    
    static void sendDebugNotification(Context theContext, int myWidgetId, String debugString)
    {
		// Intent that is executed when the notification displays details
		Intent notificationIntent = new Intent(theContext, BlueIrisActivity.class);
	
		TaskStackBuilder stackBuilder = TaskStackBuilder.create(theContext);
	
		// The task stack puts the activity's declared parent under it, so Back from the opened
		// activity goes to that parent.
		stackBuilder.addParentStack(BlueIrisActivity.class);
	
		stackBuilder.addNextIntent(notificationIntent);
		PendingIntent notificationPendingIntent = stackBuilder.getPendingIntent(0,PendingIntent.FLAG_UPDATE_CURRENT);
				
		// Create the notification and add details
		
		NotificationCompat.Builder builder = 
			new NotificationCompat.Builder(theContext);
		builder.setSmallIcon(R.drawable.ic_notify)
			.setContentTitle("Wideget  " + myWidgetId + " Debug")
			.setContentText(debugString)
			.setContentIntent(notificationPendingIntent);
	
		// Send the notification
	
		NotificationManager mNotificationManager = (NotificationManager) theContext.getSystemService(Context.NOTIFICATION_SERVICE);
		// The current time in milliseconds, cast to int, serves as the ID, so successive debug
		// notifications get different IDs and don't replace each other.
		mNotificationManager.notify((int) System.currentTimeMillis(),
				builder.build());		
    }
    
}

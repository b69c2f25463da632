/*
 * Lets the user bind one home-screen widget to a saved server and one of that server's camera
 * views. onCreate lists the saved servers in a dialog. Picking one hashes a session token from the
 * server's credentials and sends a "camlist" request to its LAN address (only on connected Wi-Fi)
 * and to its WAN address, each in its own CallJSON_MD5 task. The first successful reply opens a
 * second dialog of views. The chosen server and view are then written to shared preferences keyed
 * by widget id, the widget is redrawn, and RESULT_OK is returned. The static helpers save and
 * delete these per-widget preferences and are also called by WidgetProvider.
 */
package com.galsaro.blueiris.library;

import android.app.Activity;
import android.app.AlertDialog;
import android.appwidget.AppWidgetManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.wifi.WifiManager;
import android.os.AsyncTask;
import android.os.Bundle;
import android.provider.Settings;
import android.util.Log;
import android.widget.EditText;
import android.widget.Toast;

import java.io.UnsupportedEncodingException;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class WidgetConfigure extends Activity {
	/**
	 * Must stay equal to WidgetProvider's PREFS_NAME and key prefix, or loadServerPref there will
	 * not find what saveServerPref writes here; for widget id 42 the server key is "server_42".
	 */
	private static final String PREFS_NAME = "com.galsaro.blueiris.WidgetProvider";
	private static final String PREF_SERVER_PREFIX_KEY = "server_";
	private static final String PREF_VIEW_PREFIX_KEY = "view_";
	/**
	 * Keeps INVALID_APPWIDGET_ID when the launching intent carries no id, which makes onCreate
	 * finish.
	 */
	int mAppWidgetId = AppWidgetManager.INVALID_APPWIDGET_ID;
	/**
	 * Server names in dialog order, so the dialog's `which` index picks the name directly.
	 */
	ArrayList<String> mItems;
	ArrayList<String> mItems2;
	EditText mAppWidgetPrefix;
	static final String TAG = "V1";
	protected BlueIris application;
	JSONObject objectGEO;
	private JSONArray serverArray;
	/**
	 * Set when a server is tapped and saved together with cameraName once a view is tapped.
	 */
	String serverName;
	String cameraName;
	/**
	 * LAN and WAN requests can both be in flight. The activity gives up with an error on the second
	 * failure, or on the first when only one request runs, and only the first success opens the
	 * view dialog.
	 */
	private boolean oneFailure = false;
	/**
	 * Guards the view dialog so a second successful reply does not open it again.
	 */
	private boolean oneSuccess = false;

	@Override
	public void onCreate(Bundle icicle) {
		super.onCreate(icicle);
		application = (BlueIris) getApplication();
		// Set the result to CANCELED. This will cause the widget host to cancel
		// out of the widget placement if they press the back button.
		setResult(RESULT_CANCELED);

		// Find the widget id from the intent.
		Intent intent = getIntent();
		Bundle extras = intent.getExtras();
		if (extras != null) {
			// "appWidgetId" is the key behind AppWidgetManager.EXTRA_APPWIDGET_ID, which the
			// widget host uses to pass the id.
			mAppWidgetId = extras.getInt("appWidgetId", AppWidgetManager.INVALID_APPWIDGET_ID);
		}
		if (BlueIris.DEBUG_WIDGET) Log.d(TAG, "widget configure");
		if (mAppWidgetId == AppWidgetManager.INVALID_APPWIDGET_ID) {
			if (BlueIris.DEBUG_WIDGET) Log.d(TAG, "widget configure - bail");
			// If they gave us an intent without the widget id, just bail.
			finish();
		}

		serverArray = application.getSavedServers();
		
		
		mItems = new ArrayList<String>();
		// An entry that throws JSONException is skipped, so positions in mItems may not match
		// positions in serverArray; the click handler therefore matches servers by name.
		for (int i = 0; i < serverArray.length(); i++) {
			JSONObject jObjectX;
			try {
				jObjectX = serverArray.getJSONObject(i);
				if (jObjectX.has("name")) {
					mItems.add(jObjectX.getString("name"));
				} else {
					mItems.add(getString(R.string.untitled));
				}
			} catch (JSONException e) {
				e.printStackTrace();
			}
		}
	

		AlertDialog.Builder alert = new AlertDialog.Builder(this);

		alert.setTitle(getString(R.string.widget_server));

		alert.setItems(mItems.toArray(new String[mItems.size()]), new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int which) {
			    serverName = mItems.get(which);
				JSONObject objectGEOz = new JSONObject();
			    
			    // Every entry whose name matches is processed, so with duplicate names the last
			    // one that has a password supplies the token and addresses.
			    JSONArray serverArray = application.getSavedServers();
				String md5String = null;
				String LANIPtoUse = null;
				String WANIPtoUse = null;
				if (serverArray.length() > 0) {
					for (int i = 0; i < serverArray.length(); i++) {
						JSONObject jObjectX;
						try {
							jObjectX = serverArray.getJSONObject(i);
							if (jObjectX.has("name")) {
								if (jObjectX.getString("name").equals(mItems.get(which))) {
									// Without a saved password the token and both addresses stay
									// null, no request starts, and the activity finishes further
									// down with the result still canceled.
									if (jObjectX.has("password") && !jObjectX.getString("password").equals("")) {
										if (BlueIris.DEBUG_WIDGET) Log.d(TAG, "username = " + jObjectX.getString("username"));
										if (BlueIris.DEBUG_WIDGET) Log.d(TAG, "session = " + jObjectX.getString("session"));
										// The token is the MD5 hex of "username:session:password",
										// always 32 characters long.
										md5String = jObjectX.getString("username") + ":" + jObjectX.getString("session") + ":" + jObjectX.getString("password");
										md5String = md5(md5String);
										LANIPtoUse = jObjectX.getString("lanip");
										WANIPtoUse = jObjectX.getString("wanip");

										// The hashed value replaces the entry's "session" and is
										// handed to replaceSavedServer at the same index i.
										jObjectX.put("session", md5String);
										application.replaceSavedServer(jObjectX, i);
									} else {
										Toast.makeText(WidgetConfigure.this, getString(R.string.save_password), Toast.LENGTH_SHORT).show();
									}
								}
							}
						} catch (Exception e) {
							e.printStackTrace();
						}
					}
				}
				
				Toast.makeText(WidgetConfigure.this, getString(R.string.widget_loading_views), Toast.LENGTH_SHORT).show();
				
				
				try {
				    objectGEOz.put("session", md5String);
					objectGEOz.put("cmd", "camlist");
					objectGEOz.put("uuid", Settings.Secure.getString(getContentResolver(), Settings.Secure.ANDROID_ID));
	    		} catch (Exception e) {
	    		    e.printStackTrace();
	    		}		

				if ((LANIPtoUse != null) && !LANIPtoUse.equals("")) {
					try {
						// Each request gets its own copy via toString because doInBackground
						// removes "theIP" from the object it receives.
						JSONObject objectGEOLAN = new JSONObject(objectGEOz.toString());
						objectGEOLAN.put("theIP", LANIPtoUse);

						final WifiManager wifi = (WifiManager) getSystemService(Context.WIFI_SERVICE);
						final ConnectivityManager connManager = (ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE);
						final NetworkInfo mWifi = connManager.getNetworkInfo(ConnectivityManager.TYPE_WIFI);
						// The LAN address is tried only when Wi-Fi is enabled and connected; the
						// WAN address is tried whenever it is set.
						if (wifi.isWifiEnabled() && mWifi.isConnected()) {
							// On HONEYCOMB and later, the thread-pool executor lets the LAN and
							// WAN tasks run in parallel instead of one after the other.
							if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.HONEYCOMB) {
								CallJSON_MD5_LAN = new CallJSON_MD5();
								CallJSON_MD5_LAN.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, objectGEOLAN);
							} else {
								CallJSON_MD5_LAN = new CallJSON_MD5();
								CallJSON_MD5_LAN.execute(objectGEOLAN);
							}
						}
					} catch (JSONException e) {
						e.printStackTrace();
					}
				}
				
				if ((WANIPtoUse != null) && !WANIPtoUse.equals("")) {
					try {
						JSONObject objectGEOWAN = new JSONObject(objectGEOz.toString());
						objectGEOWAN.put("theIP", WANIPtoUse);
						if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.HONEYCOMB) {
							CallJSON_MD5_WAN = new CallJSON_MD5();
							CallJSON_MD5_WAN.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, objectGEOWAN);
						} else {
							CallJSON_MD5_WAN = new CallJSON_MD5();
							CallJSON_MD5_WAN.execute(objectGEOWAN);
						}
					} catch (JSONException e) {
						e.printStackTrace();
					}
				}
				// When neither task started, there is no reply to wait for, so the activity closes
				// and the host discards the widget.
				if (CallJSON_MD5_LAN == null && CallJSON_MD5_WAN == null) {
					finish();
				}
			}
        });
		alert.show(); 
	}
	
	/**
	 * Hashes the UTF-8 bytes of s and returns lowercase hex. Each byte is masked to 0..255, and
	 * values below 0x10 get a leading zero, so a byte of 0x0a becomes "0a" rather than "a". The
	 * missing-algorithm and missing-charset exceptions are rethrown unchecked.
	 */
	public String md5(final String s) {
		final String MD5 = "MD5";
		try {
			// Create MD5 Hash
			byte[] bytes;
		
			MessageDigest digest = MessageDigest
					.getInstance(MD5);
			
			bytes = digest.digest(s.getBytes("UTF-8"));
			
			// Create Hex String
			StringBuilder hexString = new StringBuilder(bytes.length*2);
			
			for(byte aMessageDigest : bytes ) {
				int b = aMessageDigest & 0xFF;
				if(b<0x10) hexString.append('0');
				hexString.append(Integer.toHexString(b));
			}
			return hexString.toString();
			
		} catch (NoSuchAlgorithmException e) {
			
			throw new RuntimeException("Huh, MD5 should be supported?", e);
			
		} catch (UnsupportedEncodingException e) {
			
			throw new RuntimeException("Huh, UTF-8 should be supported?", e);
			
		}
	}	
	
	/**
	 * Stores the server name under "server_" plus the widget id; commit writes synchronously,
	 * before the widget is redrawn.
	 */
	static void saveServerPref(Context context, int appWidgetId, String text) {
		SharedPreferences.Editor prefs = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE).edit();
		prefs.putString(PREF_SERVER_PREFIX_KEY + appWidgetId, text);
		prefs.commit();
	}	

	static void saveViewPref(Context context, int appWidgetId, String text) {
		SharedPreferences.Editor prefs = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE).edit();
		prefs.putString(PREF_VIEW_PREFIX_KEY + appWidgetId, text);
		prefs.commit();
	}
	
	static void loadAllTitlePrefs(Context context, ArrayList<Integer> appWidgetIds, ArrayList<String> texts) {
		
	}
	
	/**
	 * Called from WidgetProvider.onDeleted for each removed widget id.
	 */
	static void deleteServerPref(Context context, int appWidgetId) {
		SharedPreferences.Editor prefs = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE).edit();
		prefs.remove(PREF_SERVER_PREFIX_KEY + appWidgetId);
		prefs.commit();
	}
	
	static void deleteViewPref(Context context, int appWidgetId) {
		SharedPreferences.Editor prefs = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE).edit();
		prefs.remove(PREF_VIEW_PREFIX_KEY + appWidgetId);
		prefs.commit();
	}	
	
	/**
	 * These stay null unless their request was started, and onPostExecute uses that to tell
	 * whether one or two replies are due.
	 */
	CallJSON_MD5 CallJSON_MD5_LAN;
	CallJSON_MD5 CallJSON_MD5_WAN;
	/**
	 * Sends a prepared request to the address in its "theIP" field through connectJSON_Geo. It
	 * returns the JSON reply, or null on failure, and onPostExecute then runs on the UI thread.
	 */
	private class CallJSON_MD5 extends AsyncTask<JSONObject, Void, JSONObject> {
	    @Override
	    protected JSONObject doInBackground(JSONObject... arg0) {
	    	String theIP = null;
			try {
				// The address is taken out before sending so it is not part of the request body;
				// if it is absent, theIP stays null and is passed on as null.
				theIP = arg0[0].getString("theIP");
				arg0[0].remove("theIP");
			} catch (JSONException e2) {
				e2.printStackTrace();
				StackTraceElement[] theStackTrace = e2.getStackTrace();
				if (theStackTrace.length > 0){
					for (int i = 0; i < theStackTrace.length;i++){
						Log.d(TAG, theStackTrace[i].toString());
					}
				}
			}
			
			if (BlueIris.DEBUG_WIDGET) Log.d(TAG, "widget configure call=" + arg0[0].toString());
			if (BlueIris.DEBUG_WIDGET) Log.d(TAG, "widget configure call - theIP =" + theIP);
			
	    	
   	    	JSONObject jObject = application.connectJSON_Geo(arg0[0], theIP);   	    	
   	    	// When jObject is null and debug logging is on, toString throws. The catch then resets
   	    	// jObject to null, so the task returns null.
   	    	try {
   	    		if (BlueIris.DEBUG_WIDGET) Log.d(TAG, "widget configure response=" + jObject.toString());
   	    	} catch (Exception e) {
   	    		e.printStackTrace();
   	    		jObject = null;
   	    	}		
	        return jObject;
	    }
	    
	    @Override
	    protected void onPostExecute(JSONObject response) {
	    	// A null reply or one without "result" counts as a failure, like a non-success result.
	    	if (response != null && response.has("result")) {
	        	try {
	    	        if (!response.getString("result").equals("success")) {
	    	        	// Gives up only when no second reply can succeed: the other task already
	    	        	// failed, or only one task was started. Example: with both started, a LAN
	    	        	// failure just sets oneFailure, and a later WAN failure shows the error
	    	        	// and finishes.
	    	        	if (oneFailure || CallJSON_MD5_LAN == null || CallJSON_MD5_WAN == null) {
	    	        		Toast.makeText(WidgetConfigure.this, getString(R.string.widget_error2), Toast.LENGTH_LONG).show();
	    	        		finish();
	    	        	} else {
	    	        		oneFailure = true;
	    	        	}
	    	        } else {
	    	        	if (!oneSuccess) {
	    	        		oneSuccess = true;
	    	        		// Success!
							mItems2 = new ArrayList<String>();
							JSONObject jObjectX;
							if (response != null && response.has("data")) {
								JSONArray clipList = response.getJSONArray("data");
								for (int i = 0; i < clipList.length(); i++) {
									jObjectX = clipList.getJSONObject(i);
									// Entries without "optionValue" are left out of the view list.
									if (jObjectX.has("optionValue")) {
										if (jObjectX.getString("optionValue").equals("index")) {
											mItems2.add(getString(R.string.widget_all_cam));
										} else if (jObjectX.getString("optionValue").equals("@index")) {
											mItems2.add(getString(R.string.widget_all_cam_cycle));
										} else {
											mItems2.add(jObjectX.getString("optionValue"));
										}
									}
								}
							}
							
							AlertDialog.Builder alert = new AlertDialog.Builder(WidgetConfigure.this);
							alert.setTitle(getString(R.string.widget_view));
							alert.setItems(mItems2.toArray(new String[mItems2.size()]), new DialogInterface.OnClickListener() {
							    public void onClick(DialogInterface dialog, int which) {
							       cameraName = mItems2.get(which);
							       // Converts the localized labels back to the "index" and
							       // "@index" values that are stored as the view preference.
							       if (cameraName.equals(getString(R.string.widget_all_cam))) {
							    	   cameraName = "index";
							       } else if (cameraName.equals(getString(R.string.widget_all_cam_cycle))) {
							    	   cameraName = "@index";
							       }
							       
							       // When the button is clicked, store the string locally
									if (BlueIris.DEBUG_WIDGET) Log.d(TAG, "mAppWidgetId=" + mAppWidgetId);	
					        		if (BlueIris.DEBUG_WIDGET) Log.d(TAG, mItems2.get(which));
					        		if (BlueIris.DEBUG_WIDGET) Log.d(TAG, cameraName);					        		
									Context context = WidgetConfigure.this;
									saveServerPref(context, mAppWidgetId, serverName);
									saveViewPref(context, mAppWidgetId, cameraName);

									// It is the responsibility of the configuration activity to update the app widget
									AppWidgetManager appWidgetManager = AppWidgetManager.getInstance(context);
									// The clicked position is passed as signal, which
									// updateAppWidget only logs.
									WidgetProvider.updateAppWidget(context, appWidgetManager, mAppWidgetId, "", which);

									// Make sure we pass back the original appWidgetId
									Intent resultValue = new Intent();
									resultValue.putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, mAppWidgetId);
									// RESULT_OK with the original id is what makes the host keep
									// the widget; any other exit leaves the earlier
									// RESULT_CANCELED.
									setResult(RESULT_OK, resultValue);
									finish();
							    }
							});
							alert.show();
	    	        	}
	    	        }
	        	} catch (Exception e) {
	        		// A parse error in a reply is handled by the same give-up-or-wait rule as a
	        		// failed result.
	        		StackTraceElement[] theStackTrace = e.getStackTrace();
					if (theStackTrace.length > 0){
						for (int i = 0; i < theStackTrace.length;i++){
							Log.d(TAG, theStackTrace[i].toString());
						}
					}
        			e.printStackTrace();
        			if (oneFailure || CallJSON_MD5_LAN == null || CallJSON_MD5_WAN == null) {
	    	        		Toast.makeText(WidgetConfigure.this, getString(R.string.widget_error2), Toast.LENGTH_LONG).show();
	    	        		finish();
	    	        	} else {
	    	        		oneFailure = true;
	    	        	}
	        	}
	        	
	    	} else {
	    		if (oneFailure || CallJSON_MD5_LAN == null || CallJSON_MD5_WAN == null) {
	        		Toast.makeText(WidgetConfigure.this, getString(R.string.widget_error2), Toast.LENGTH_LONG).show();
	        		finish();
	        	} else {
	        		oneFailure = true;
	        	}
	    	} 
	    }
	}
}

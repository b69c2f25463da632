/*
 * Acts as the process-wide Application object that holds shared session state and sends every
 * request to the server's JSON endpoint. onCreate loads preferences, the saved default server
 * index and the saved cameras. From then on, activities share login, network, alert, clip and
 * streaming state through the getter and setter pairs on this one instance. Saved servers and
 * cameras are JSON arrays serialized into the default shared preferences, and each camera is
 * tagged with the index of its server, so removing a server must also drop or renumber cameras.
 * All requests pass through runConnectCode, which picks http or https, posts the JSON body and
 * follows redirects by hand; the scheme it picks is kept in HTTPProtocol for later probes.
 */
package com.galsaro.blueiris.library;

import android.app.Application;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.backup.BackupManager;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.net.ConnectivityManager;
import android.preference.PreferenceManager;
import android.provider.Settings;
import androidx.multidex.MultiDex;
import androidx.core.app.NotificationCompat;
import androidx.core.app.TaskStackBuilder;
import android.text.TextUtils;
import android.util.Log;

import com.google.android.libraries.cast.companionlibrary.cast.DataCastManager;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.ImageLoaderConfiguration;

import java.io.BufferedReader;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.SocketTimeoutException;
import java.net.URL;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.List;
import java.util.TimeZone;

import javax.net.ssl.HostnameVerifier;
import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SSLContext;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class BlueIris extends Application{
	/**
	 * Master debug switch; it is static so that static helpers such as isKindleFire can read it
	 * without an instance.
	 */
	static boolean DEBUG = false;
	static boolean   DEBUG_JSON = false;
	public static boolean   DEBUG_GEO = false;
	static boolean   DEBUG_TALK = false;
	static boolean   DEBUG_TOUCH = false;
	static boolean   DEBUG_WIDGET = false;
	static boolean   DEBUG_CAST = false;
	static boolean   DEBUG_WANLAN = false;
	static boolean   DEBUG_LOGOUT = false;
	static boolean   DEBUG_NOCAM = false;
	static boolean DEBUG_GCM = false;
	/**
	 * Single cast manager for the whole process, created lazily by getCastManager and read through
	 * getmCastMgr.
	 */
	private static DataCastManager mCastMgr = null;
	private String currentSignal = null;
	private String currentDIOArray = null;
	private String currentSystemName = null;
	private String currentSystemVersion = null;
	private String currentSession = null;
	private String currentIP = null;
	private Boolean currentDIO = false;
	private String currentSounds = null;
	private String currentProfiles = null;
	private String currentStreams = null;
	private String currentSchedules = null;
	/**
	 * Device position, zero until a setter stores a value; the server's position below is kept in
	 * the string form it was given.
	 */
	private double currentLatitude = 0,currentLongitude = 0;
	private String serverLatitude = null,serverLongitude = null;
	private String currentCameraFilter = null;
	/**
	 * Server time zone offset in minutes; getDate multiplies it by 60000 to get a raw offset in
	 * milliseconds.
	 */
	private int currentTimeZone = 0;
	private Boolean isDefaultCameraLoaded=false;
	private Boolean isUnlockedSignalFlag = false;
	/**
	 * True while requests go to the saved WAN address; switchToLAN and switchToWAN set it, and
	 * connectJSON reads it to choose which HTTPS preference applies.
	 */
	private Boolean isWANFlag = false;
	private Boolean isAdminFlag = false;
	private Boolean isBadNetworkFlag = false;
	private Boolean isLoggedIn = false;
	/**
	 * Starts true and is cleared only in onCreate, when the version name has more than three
	 * dot-separated parts.
	 */
	private Boolean isGooglePlay = true;
	private boolean isCasting = false;
	private boolean isStreaming = false;
	private boolean WANerror = false;
	private boolean LANerror = false;
	/**
	 * Scheme prefix of the most recent request, rewritten by every runConnectCode call and read by
	 * hasActiveLANConnection and getHTTPProtocol.
	 */
	private String HTTPProtocol = "http://";
	private String streamURL = "";
	private boolean audioStreaming = false;
	public String clipMonth,clipDay;
	
	/**
	 * app_preferences holds the settings plus the saved server and camera arrays;
	 * servers_preferences keeps a second copy of the server array under the "servers" file.
	 */
	private SharedPreferences app_preferences,servers_preferences;
	/**
	 * One editor is shared by every save method, and each save commits at once, so nothing waits
	 * for a later flush.
	 */
	private SharedPreferences.Editor editor;
	
	@Override
    protected void attachBaseContext(Context base) {
        // MultiDex.install must run right after super.attachBaseContext and before any code from
        // secondary dex files is loaded.
        super.attachBaseContext(base);
        MultiDex.install(this);
    }
	
	@Override
	public void onCreate() {
	 super.onCreate();
	 
	 SSLCertificateHandler.usePlatformChecks();
	 PostMortemReportExceptionHandler.setContext(this);
	 ImageLoader.getInstance().init(ImageLoaderConfiguration.createDefault(this));
	 // Preferences must be loaded before getSavedCameras below, which reads the "savedCameras"
	 // string from them.
	 app_preferences = PreferenceManager.getDefaultSharedPreferences(this);
	 servers_preferences = getSharedPreferences("servers",MODE_PRIVATE);
	 editor = app_preferences.edit();
	 // These two debug switches can be turned on from preferences; the compiled value is the
	 // default when the key is absent.
	 DEBUG_WIDGET = app_preferences.getBoolean("DEBUG_WIDGET", DEBUG_WIDGET);
	 DEBUG_GEO = app_preferences.getBoolean("DEBUG_GEO", DEBUG_GEO);
	 
	 // -1 means no default server. addCamera and the camera lookups compare each camera's
	 // serverIndex with this value.
	 defaultServerNumber = app_preferences.getInt("defaultServer", -1);
	 myCameras = getSavedCameras();

	 // Holds the localized new-server label until setCurrentSystemName stores another name.
	 currentSystemName = getString(R.string.new_server);
	    
	    PackageManager pm = getPackageManager();
	    PackageInfo pi;
		try {
			pi = pm.getPackageInfo(getPackageName(),0);
		} catch (PackageManager.NameNotFoundException e) {
				// If the package lookup fails, a blank PackageInfo with a one-part version name is
				// used, so the check below leaves isGooglePlay true.
				pi = new PackageInfo();
				pi.versionName = "unknown";
				pi.versionCode = 699999;
		}		
		// split takes a regular expression, so the dot is escaped; a name shaped "a.b.c.d" gives
		// four parts and clears the flag, while "a.b.c" gives three and keeps it.
		String[] versionArray = pi.versionName.split("\\.");

		// builds with more than three version parts are not Google Play builds
		if (versionArray.length>3) 
			isGooglePlay = false;
	}
	/**
	 * Returns an opaque colour chosen by the package name: one default, a darker one shared by
	 * three package names, and another for one more.
	 */
	public int getBackgroundColor() {
		int col = 0xff6e8087;
		if (getPackageName().equals("com.galsaro.voipnet2") || getPackageName().equals("com.galsaro.safecam") || getPackageName().equals("com.galsaro.mxseries"))
			col = 0xff343435;
		else if (getPackageName().equals("com.galsaro.pbnj"))
			col = 0xff3d1d69;
		
		return col;
	}
	/**
	 * Compares the manufacturer string exactly, so any other spelling or case returns false; the
	 * model is only logged.
	 */
	public static boolean isKindleFire() {
    	if (DEBUG) Log.d("V1", "android.os.Build.MANUFACTURER="+android.os.Build.MANUFACTURER);
    	if (DEBUG) Log.d("V1", "android.os.Build.MODEL="+android.os.Build.MODEL); 
    	return android.os.Build.MANUFACTURER.equals("Amazon");
	}
	public boolean getWANerror() {
		return WANerror;
	}
	public void setWANerror(boolean error) {
		WANerror = error;
	}
	public boolean getLANerror() {
		return LANerror;
	}
	public void setLANerror(boolean error) {
		LANerror = error;
	}
	/**
	 * Both values are set together, so a caller that reads the month and the day afterwards gets a
	 * matching pair.
	 */
	public void setClipCalendar(String month,String day) {
		clipMonth = month;
		clipDay = day;
	}
	public String getClipMonth() {
		return clipMonth;
	}

	public Boolean getIsGooglePlay() {
		return isGooglePlay;
	}

	public String getClipDay() {
		return clipDay;
	}
	public int getCurrentAlert() {
		return currentAlertNumber;
	}
	public int getCurrentClip() {
		return currentClipNumber;
	}
	public void setCurrentAlert(int number) { 
		currentAlertNumber = number;
	}
	public void setCurrentClip(int number) { 
		currentClipNumber = number;
	}
	public void setCurrentCameraFilter(String filter) { 
		currentCameraFilter = filter;
	}
	public String getCurrentCameraFilter() { 
		return currentCameraFilter;
	}	
	/**
	 * The object is stored as given; getNumberofDaysClips later counts its top-level keys.
	 */
	public void setDaysClips(JSONObject clips) {
		myClips = clips;
	}
	public void setAllClips(JSONObject clips) {
		myAllClips = clips;
	}
	public boolean getDefaultCameraLoaded() {
		return isDefaultCameraLoaded;
	}
	public void setDefaultCameraLoaded(boolean mDefault) {
		isDefaultCameraLoaded = mDefault;
	}
	public JSONObject getDaysClips() {
		return myClips;
	}
	public JSONObject getAllClips() {
		return myAllClips;
	}
	public void setUnlockedSignalFlag(boolean unlocked) {
		isUnlockedSignalFlag = unlocked;
	}
	public boolean getUnlockedSignalFlag() {
		return isUnlockedSignalFlag;
	}
	/**
	 * Counts the top-level keys of the day's clip object, not the entries in any array inside it;
	 * it throws NullPointerException if setDaysClips was given null.
	 */
	public int getNumberofDaysClips() {
		return myClips.length();
	}
	public void setAllAlerts(JSONObject alerts) {	
		myAlerts = alerts;
	}
	public JSONObject getAllAlerts() {
		return myAlerts;
	}
	/**
	 * Filters the "data" array of the stored alerts by the "clip" field equal to cameraName. Each
	 * match gets "real_alert_number", its index in the full list, so a caller can map a filtered
	 * position back; for example, matches at 2 and 5 come back as filtered entries 0 and 1
	 * carrying 2 and 5. It returns null when "data" or a "clip" field is missing.
	 */
	public JSONArray getCameraAlerts(String cameraName) {
		try {		
			JSONArray array = new JSONArray();
			JSONArray alertList = myAlerts.getJSONArray("data");
			for (int i = 0; i < alertList.length(); i++) {
				if ((alertList.getJSONObject(i)).get("clip").equals(cameraName)) {
					JSONObject addMe = alertList.getJSONObject(i);
					addMe.put("real_alert_number", i); 
					array.put(addMe);
				}
			}
			return array;
		}
		catch (JSONException e) {
			return null;
		}
	}
	/**
	 * Counts the top-level keys of the stored alerts object, not the alerts in its "data" array.
	 */
	public int getNumberofAllAlerts() {
		return myAlerts.length();
	}
	public int getNewAlerts() {
		return newAlerts;
	}
	public int getDefaultServerNumber() {
		return defaultServerNumber;
	}
	/**
	 * The new default is written to preferences at once, so it survives a restart and onCreate
	 * reads it back.
	 */
	public void setDefaultServerNumber(int server) {
		defaultServerNumber = server;
		editor.putInt("defaultServer", defaultServerNumber);
		editor.commit();
	}
	/**
	 * Groups live in memory only; nothing here saves them, and clearGroups replaces the array
	 * outright.
	 */
	public void addGroup(JSONObject group) {
		myGroups.put(group);
	}
	public void clearGroups() {
		myGroups = new JSONArray();
	}
	public String getCurrentProfiles() {
		return currentProfiles;
	}

	public void setCurrentProfiles(String profiles) {
		currentProfiles = profiles;
	}

	/**
	 * Tags the camera with the current default server so the lookups below can match it. It is not
	 * written to preferences; addSavedCamera does that.
	 */
	public void addCamera(JSONObject camera) {
		try {
			camera.put("serverIndex", defaultServerNumber);
		} catch (JSONException e) {
			e.printStackTrace();
		}
		myCameras.put(camera);
	}
	public void clearCameras() {
		myCameras = new JSONArray();
	}
	public JSONArray getCameras() {
		return myCameras;
	}
	/**
	 * Because cameras of every server share one array, a match needs both the name in
	 * "optionValue" and a serverIndex equal to the current default; an entry that fails to read is
	 * logged and skipped. Returns null when nothing matches.
	 */
	public JSONObject getCamera(String cameraName) {	
		for (int i = 0; i < myCameras.length(); i++) {
			try {
				if (((myCameras.getJSONObject(i)).get("optionValue").equals(cameraName) && (myCameras.getJSONObject(i)).has("serverIndex") && (myCameras.getJSONObject(i)).getInt("serverIndex")==defaultServerNumber))  {
					return myCameras.getJSONObject(i);
				}
			}catch (Exception e) 
			{
				e.printStackTrace();
			}
		}
		return null;
	}
	/**
	 * Each loop pass calls getSavedServers, which re-reads preferences and replaces myServers, so
	 * the in-memory array always ends up equal to the saved one. Returns the first index whose
	 * "name" matches, or -1.
	 */
	public int getServerNumber(String serverName) {
		for (int i = 0; i < getSavedServers().length(); i++) {
			try {
				JSONObject jObjectX = getSavedServers().getJSONObject(i);
				if(jObjectX.has("name"))
					if(jObjectX.getString("name").equals(serverName))
						return i;	
			} catch (JSONException e) {
				e.printStackTrace();
			}
		}
		return -1;
	}
	/**
	 * The result is an index into the whole camera array across all servers, the form
	 * replaceSavedCamera and removeSavedCamera expect; -1 means no camera of the current default
	 * server has that name.
	 */
	public int getCameraNumber(String cameraName) {	
		for (int i = 0; i < myCameras.length(); i++) {
			try {
				if (((myCameras.getJSONObject(i)).get("optionValue").equals(cameraName) && (myCameras.getJSONObject(i)).has("serverIndex") && (myCameras.getJSONObject(i)).getInt("serverIndex")==defaultServerNumber)) {
					return i;
				}
			}catch (Exception e) 
			{
				e.printStackTrace();
			}
		}
		return -1;
	}
	/**
	 * Appends the server, saves the array under "savedServers" and in the backup file, then
	 * returns the new index; with two servers saved, the new one gets 2.
	 */
	public int addSavedServer(JSONObject newServer) {
		myServers.put(newServer);
		
		editor.putString("savedServers", myServers.toString());
		editor.commit();
		
		servers_preferences.edit().putString("servers", myServers.toString()).commit(); // back up server configuration
		
		// dataChanged asks the Android backup service to schedule a backup of the changed
		// preference data.
		BackupManager bm = new BackupManager(this); 
		bm.dataChanged();

		return myServers.length() - 1;
	}
	/**
	 * Tags the camera with the current default server, appends it, saves the whole array and
	 * returns the camera's index in it.
	 */
	public int addSavedCamera(JSONObject newCamera) {
		
		try {
			newCamera.put("serverIndex", defaultServerNumber);
		} catch (JSONException e) {
			e.printStackTrace();
		}
		myCameras.put(newCamera);
		
		editor.putString("savedCameras", myCameras.toString());
		editor.commit();
		
		return myCameras.length() - 1;
	}
	/**
	 * An index the array rejects is logged, and the unchanged array is still written to both
	 * stores and flagged for backup.
	 */
	public void replaceSavedServer(JSONObject newServer,int server) {
		try {
			myServers.put(server,newServer);
		} catch (Exception e) 
		{
			e.printStackTrace();
		}
		
		editor.putString("savedServers", myServers.toString());
		editor.commit();
		
		servers_preferences.edit().putString("servers", myServers.toString()).commit(); // back up server configuration
		
		BackupManager bm = new BackupManager(this); 
		bm.dataChanged();
	}
	/**
	 * The replacement is retagged with the current default server, whatever serverIndex it carried
	 * before.
	 */
	public void replaceSavedCamera(JSONObject newCamera,int camera) {
		try {
			newCamera.put("serverIndex", defaultServerNumber);
		} catch (JSONException e) {
			e.printStackTrace();
		}
		try {
			myCameras.put(camera,newCamera);
		} catch (Exception e) 
		{
			e.printStackTrace();
		}	
		editor.putString("savedCameras", myCameras.toString());
		editor.commit();
	}
	/**
	 * Rebuilds the array without entry idx. The index counts only object entries, because asList
	 * drops anything else, and an index out of range throws IndexOutOfBoundsException.
	 */
	public JSONArray remove(int idx, JSONArray from) {
	    final List<JSONObject> objs = asList(from);
	    objs.remove(idx);

	    final JSONArray ja = new JSONArray();
	    for (final JSONObject obj : objs) {
	        ja.put(obj);
	    }

	    return ja;
	}
	/**
	 * optJSONObject returns null for entries that are not objects, so those are skipped, and the
	 * list can be shorter than the array.
	 */
	public List<JSONObject> asList(JSONArray ja) {
	    final int len = ja.length();
	    final ArrayList<JSONObject> result = new ArrayList<JSONObject>(len);
	    for (int i = 0; i < len; i++) {
	        JSONObject obj = ja.optJSONObject(i);
	        if (obj != null) {
	            result.add(obj);
	        }
	       }
	    return result;
	}
	/**
	 * The index is the camera's position in the whole array, as returned by getCameraNumber or
	 * addSavedCamera.
	 */
	public void removeSavedCamera(int cameraNumber) {	
	    myCameras = remove(cameraNumber, myCameras);
		editor.putString("savedCameras", myCameras.toString());
		editor.commit();
	}	
	/**
	 * Removing a server shifts every later server down one place, so cameras must follow. For
	 * example, with servers 0, 1 and 2, removing 1 deletes the cameras tagged 1 and retags those
	 * tagged 2 as 1.
	 */
	public void removeSavedServer(int serverNumber) {
	    myServers =  remove(serverNumber, myServers);
	    for (int i = 0; i < myCameras.length(); i++) {
			try {
				if (((myCameras.getJSONObject(i)).has("serverIndex")) && ((myCameras.getJSONObject(i)).getInt("serverIndex")==serverNumber)){
					myCameras = remove(i, myCameras);
					// remove returns a new array with later entries shifted down, so the loop
					// steps back to examine the entry that moved into slot i.
					i--;
				} else if (((myCameras.getJSONObject(i)).has("serverIndex")) && ((myCameras.getJSONObject(i)).getInt("serverIndex")>serverNumber)){
					// a later server moves down one place, and its cameras with it
					myCameras.getJSONObject(i).put("serverIndex", myCameras.getJSONObject(i).getInt("serverIndex")-1);
				}
			}catch (Exception e) {
				e.printStackTrace();
			}
		}
	    editor.putString("savedCameras", myCameras.toString());
		editor.commit();
		
		// If the default server was removed, the first remaining server becomes the default, or -1
		// when none are left.
		if (serverNumber==defaultServerNumber) {
			if (myServers.length()==0) {
				editor.putInt("defaultServer", -1);			
				defaultServerNumber=-1;
			}
			else {
				editor.putInt("defaultServer", 0);			
				defaultServerNumber=0;
			}	
		}
		editor.putString("savedServers", myServers.toString());
		editor.commit();
		
		servers_preferences.edit().putString("servers", myServers.toString()).commit(); // back up server configuration
		
		BackupManager bm = new BackupManager(this); 
		bm.dataChanged();
	}
	/**
	 * Replaces myServers on every call; a missing or empty key, or text that does not parse,
	 * leaves an empty array.
	 */
	public JSONArray getSavedServers() {
		myServers = new JSONArray();
		try {
			String savedArray = app_preferences.getString("savedServers", "");
			if (!savedArray.equals("")) {
				myServers = new JSONArray(savedArray);
			}
		}catch (Exception e) 
		{
			e.printStackTrace();
		}
		
		return myServers;
	}
	/**
	 * Same loading rule as getSavedServers, for the camera array.
	 */
	public JSONArray getSavedCameras() {
		myCameras = new JSONArray();
		try {
			String savedArray = app_preferences.getString("savedCameras", "");
			if (!savedArray.equals("")) {
				myCameras = new JSONArray(savedArray);
			}
		}catch (Exception e) 
		{			
			e.printStackTrace();
		}	
		return myCameras;
	}
	public JSONArray getGroups() {
		return myGroups;
	}
	/**
	 * Matches groups on "optionValue" only, with no server check; returns null when nothing
	 * matches.
	 */
	public JSONObject getGroup(String groupName) {	
		
		for (int i = 0; i < myGroups.length(); i++) {
			try {
				if ((myGroups.getJSONObject(i)).get("optionValue").equals(groupName)) {
					return myGroups.getJSONObject(i);
				}
			}catch (Exception e) 
			{
				e.printStackTrace();
			}
		}
		return null;
	}
	public void setAudioStreaming(boolean streaming) {
		audioStreaming = streaming;
	}
	public boolean getAudioStreaming() {
		return audioStreaming;
	}
	public void setNewAlerts(int alerts) {	
		newAlerts = alerts;
	}
	public int getNewWarnings() {
		return newWarnings;
	}
	public void setNewWarnings(int warnings) {
		newWarnings = warnings;
	}
	public String getCurrentSignal() {
		return currentSignal;
	}
	public void setCurrentSignal(String signal) {
		currentSignal = signal;
	}
	public int getServerTimeZone() {
		return currentTimeZone;
	}
	public void setServerTimeZone(int serverTimeZone) {
		currentTimeZone = serverTimeZone;
	}
	public double getCurrentLatitude() {
		return currentLatitude;
	}
	public void setCurrentLatitude(double latitude) {
		currentLatitude = latitude;
	}
	public double getCurrentLongitude() {
		return currentLongitude;
	}
	public void setCurrentLongitude(double longitude) {
		currentLongitude = longitude;
	}	
	public String getServerLatitude() {
		return serverLatitude;
	}
	public void setServerLatitude(String latitude) {
		serverLatitude = latitude;
	}
	public String getServerLongitude() {
		return serverLongitude;
	}
	public void setServerLongitude(String longitude) {
		serverLongitude = longitude;
	}
	public Boolean getCurrentDIO() {
		return currentDIO;
	}
	public void setCurrentDIO(Boolean dio) {
		currentDIO = dio;
	}
	public String getCurrentSounds() {
		return currentSounds;
	}
	public void setCurrentSounds(String sounds) {
		currentSounds = sounds;
	}
	private String currentMultiGroup=null;
	/**
	 * "index" is returned until a group has been stored.
	 */
	public String getCurrentMultiGroup() {
		return currentMultiGroup == null ? "index" : currentMultiGroup;
	}
	/**
	 * Only the first call stores a value; later calls are ignored while a group is set.
	 */
	public void setCurrentMultiGroup(String MultiGroup) {
		if (currentMultiGroup==null)
			currentMultiGroup = MultiGroup;
	}	
	public String getCurrentStreams() {
		return currentStreams;
	}
	public void setCurrentStreams(String streams) {
		currentStreams = streams;
	}
	public String getCurrentSchedules() {
		return currentSchedules;
	}
	public void setCurrentSchedules(String schedules) {
		currentSchedules = schedules;
	}
	private String currentSchedule = "";
	public String getCurrentSchedule() {
		return currentSchedule;
	}
	public void setCurrentSchedule(String schedule) {
		currentSchedule = schedule;
	}	
	public String getCurrentIP() {		
		// Lower-cased on every read; a null address stays null.
		return currentIP != null ? currentIP.toLowerCase():null;
	}
	public void setCurrentIP(String ip) {
		currentIP = ip;
	}
	public String getCurrentSession() {
		return currentSession;
	}
	public void setCurrentSession(String session) {
		currentSession = session;
	}
	public String getCurrentDIOArray() {
		return currentDIOArray;
	}
	public void setCurrentDIOArray(String dio) {
		currentDIOArray = dio;
	}
	public String getCurrentSystemName() {
		return currentSystemName;
	}
	public void setCurrentSystemName(String name) {
		currentSystemName = name;
	}
	public String getCurrentSystemVersion() {
		return currentSystemVersion;
	}
	public void setCurrentSystemVersion(String version) {
		currentSystemVersion = version;
	}
	public Boolean getWANFlag() {
		return isWANFlag;
	}
	public void setWANFlag(Boolean wanFlag) {
		isWANFlag = wanFlag;
	}
	public void setAdminFlag(Boolean adminFlag) {
		isAdminFlag = adminFlag;
	}
	public Boolean getAdminFlag() {
		return isAdminFlag;
	}
	// Profiles and schedules may be changed by admins only (the Settings screen shows those
	// buttons to admins alone); the login reports no separate permission for it.
	public boolean getCanChangeProfiles() {
		return isAdminFlag;
	}
	private int currentProfile = -1;
	public void setCurrentProfile(int profile) {
		currentProfile = profile;
	}
	public Boolean getBadNetworkFlag() {
		return isBadNetworkFlag;
	}
	public void setBadNetworkFlag(Boolean networkFlag) {
		isBadNetworkFlag = networkFlag;
	}
	public String getHTTPProtocol() {
		return HTTPProtocol;
	}
	/**
	 * Overrides the scheme prefix only until the next runConnectCode call rewrites it.
	 */
	public void setHTTPSProtocol(String protocol) {
		HTTPProtocol = protocol;
	}
	public Boolean getLoggedInFlag() {
		return isLoggedIn;
	}
	public void setLoggedInFlag(Boolean loggedIn) {
		isLoggedIn = loggedIn;
	}
	public Boolean getCastingFlag() {
		return isCasting;
	}
	public void setCastingFlag(Boolean casting) {
		isCasting = casting;
	}
	public Boolean getStreamingFlag() {
		return isStreaming;
	}
	public void setStreamingFlag(Boolean streaming) {
		isStreaming = streaming;
	}
	public String getStreamingURL() {
		return streamURL;
	}
	public void setStreamingURL(String stream) {
		streamURL = stream;
	}	
	/**
	 * Formats a millisecond time with the given pattern, after adapting the pattern and choosing
	 * the time zone as below.
	 */
	public String getDate(long milliSeconds, String dateFormat)
    {
		// When the system has its own date format, it replaces the "MM/dd/yyyy" part of the
		// pattern. This check runs before dashes become slashes, so a pattern written with dashes
		// keeps its own order.
		String format = Settings.System.getString(getContentResolver(), Settings.System.DATE_FORMAT);
		if(!TextUtils.isEmpty(format))
			if ( dateFormat.contains("MM/dd/yyyy") )
				dateFormat = dateFormat.replace("MM/dd/yyyy", format); /** let Android define date format */
		
		dateFormat = dateFormat.replace("-", "/");
	    SimpleDateFormat formatter = new SimpleDateFormat(dateFormat);
	    
        TimeZone tz = TimeZone.getTimeZone("GMT");
        // The zone keeps its ID but takes the server offset; for example, currentTimeZone -300
        // gives a raw offset of -18,000,000 ms.
        tz.setRawOffset(currentTimeZone*1000*60); // offset in milliseconds
        Calendar calendar;
        		
		// The server's zone is used only when the "server_timezone" preference is on; otherwise
		// the calendar uses the device's default zone.
		if (app_preferences.getBoolean("server_timezone",false)) {
			calendar = Calendar.getInstance(tz);
		}
		else {
			calendar = Calendar.getInstance();
		}
        
	    calendar.setTimeInMillis(milliSeconds);
	    formatter.setCalendar(calendar);
	    return formatter.format(calendar.getTime());
    }
	/**
	 * Parses a date string with the same adapted pattern and returns the day of the month as text.
	 */
	public String getDay(String myDate,String dateFormat)
    {		
		String format = Settings.System.getString(getContentResolver(), Settings.System.DATE_FORMAT);
		if(!TextUtils.isEmpty(format))
			if ( dateFormat.contains("MM/dd/yyyy") )
				dateFormat = dateFormat.replace("MM/dd/yyyy", format); /** let Android define date format */
		
		dateFormat = dateFormat.replace("-", "/");
		
		SimpleDateFormat formatter = new SimpleDateFormat(dateFormat);
		String returnString = null;
		try {
			Date theDate = formatter.parse(myDate);
			// getDate on java.util.Date gives the day of the month, so a day field of 09 comes
			// back as "9". A parse failure leaves the result null.
			returnString = (theDate.getDate() + "");
		} catch (ParseException e) {
			e.printStackTrace();
		}
        return returnString;
    }
	/**
	 * Saved servers, replaced whenever getSavedServers reloads them from preferences.
	 */
	private JSONArray myServers = new JSONArray();
	private JSONObject myAlerts = new JSONObject();
	private JSONObject myClips = new JSONObject();
	private JSONObject myAllClips = new JSONObject();
	private JSONArray myGroups = new JSONArray();
	/**
	 * Cameras of all servers in one array, each tagged with "serverIndex"; onCreate fills it from
	 * preferences.
	 */
	private JSONArray myCameras = new JSONArray();
	
	
	long dateServerResponse = 0;
	/**
	 * defaultServerNumber starts at -1 (no default) until onCreate reads the saved value.
	 */
	private int newAlerts = 0,newWarnings = 0,defaultServerNumber = -1,currentAlertNumber = 0,currentClipNumber = 0;


	/**
	 * SSLContext.init with null managers uses the platform's default key and trust managers. The
	 * new socket factory becomes the default for every later HttpsURLConnection in the process,
	 * and this runs again before each HTTPS request.
	 */
	static void usePlatformTrustManagers() {
		// Install the platform's trust managers, which validate certificate chains
		try {
			SSLContext sc = SSLContext.getInstance("TLS");
			sc.init(null, null, new java.security.SecureRandom());
			HttpsURLConnection.setDefaultSSLSocketFactory(sc.getSocketFactory());
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
	/**
	 * Posts the JSON object to "<scheme><address>/json" and returns the parsed reply, or null on
	 * an error, a timeout or any status other than 200 or a handled redirect. The tag in from
	 * chooses the scheme: "http" or "https" forces it, "LAN" reads isLANHTTPS, and any other tag,
	 * such as "WAN" or "GEO", reads isWANHTTPS. A null address returns null without any network
	 * access.
	 */
	private JSONObject runConnectCode(String IPAddress,JSONObject object,String from) {
		boolean isHTTPS;
		if (DEBUG) Log.d("V1","in connect code - "+from);
		JSONObject jObject=null;
		try {
			if (IPAddress != null) {

				HttpURLConnection con = null;
				 if (from.equals("http") || from.equals("https")) {
					isHTTPS = from.equals("https");	// scheme given by the caller (connectJSON_LAN/WAN with an address)
				 }
				 else if (from.equals("LAN")) {
					isHTTPS = app_preferences.getBoolean("isLANHTTPS", false);
				 }
				 else 
					 isHTTPS = app_preferences.getBoolean("isWANHTTPS", false);
				// Drops one trailing slash so that "/json" does not follow a double slash.
				if (IPAddress.endsWith("/")) {
					IPAddress = IPAddress.trim().substring(0, IPAddress.length() - 1);
				}	
				
				IPAddress = IPAddress.toLowerCase();
				
				URL url;
				
				if (isHTTPS) {
					// Writing HTTPProtocol here is a side effect seen by later callers such as
					// hasActiveLANConnection.
					HTTPProtocol = "https://";									
					url = new URL(HTTPProtocol + IPAddress + "/json");
				}
				else {
					HTTPProtocol = "http://";
					url = new URL(HTTPProtocol + IPAddress + "/json");
				}
				if (url.getProtocol().toLowerCase().equals("https")) {
				    usePlatformTrustManagers();
				    HttpsURLConnection https = (HttpsURLConnection) url.openConnection();
				    // Each HTTPS connection gets the platform host name check captured in
				    // PLATFORM_HOSTNAME_VERIFIER, not whatever default is in force at that moment.
				    https.setHostnameVerifier(PLATFORM_HOSTNAME_VERIFIER);
				    con = https;
				} else {
				    con = (HttpURLConnection) url.openConnection();
				}	
				
				if (DEBUG) Log.d("V1",url.toString());
				

				// Five seconds for both connect and read; a slow server ends in the timeout catch
				// and a null result.
				con.setConnectTimeout(5000);
				con.setReadTimeout(5000);
				con.setRequestMethod("POST");
				// Redirects are not followed automatically, because a POST body would not be
				// resent; they are handled by hand below.
				con.setInstanceFollowRedirects(false);
				
				con.setRequestProperty("Content-Type", "application/json; charset=utf-8");
				con.setRequestProperty("Connection", "close"); 
				
				con.setUseCaches(false);
				
				con.setDoInput(true);
				con.setDoOutput(true);
				
				//send json request
				DataOutputStream wr = new DataOutputStream(con.getOutputStream());
				 wr.writeBytes(object.toString());
				 wr.flush();
				 wr.close();
				  
				 if ((con.getResponseCode() == HttpURLConnection.HTTP_MOVED_PERM) || (con.getResponseCode() == HttpURLConnection.HTTP_MOVED_TEMP)) {
					 URL helper=new URL(con.getHeaderField("Location"));	
					 if(helper.getPort()!=-1)
						 jObject = runConnectCode(helper.getHost()+":"+helper.getPort(),object,from);
					 else
						 jObject = runConnectCode(helper.getHost(),object,from);
				 } //end redirect
				 else if (con.getResponseCode() == HttpURLConnection.HTTP_OK) {
		        	   // A 200 reply can still carry a Location header; when it differs from the
		        	   // address used, the body is posted again to that full URL, whose scheme
		        	   // this time is honoured.
		        	   String IPLocation =  con.getHeaderField("Location");

		        	if (IPLocation != null && !IPAddress.equals(IPLocation)) {
		        		con.disconnect();
		        		URL helper=new URL(IPLocation);

		        		if (helper.getProtocol().toLowerCase().equals("https")) {
		        		    usePlatformTrustManagers();
		        		    HttpsURLConnection https = (HttpsURLConnection) helper.openConnection();
		        		    https.setHostnameVerifier(PLATFORM_HOSTNAME_VERIFIER);
		        		    con = https;
		        		} else {
		        		    con = (HttpURLConnection) helper.openConnection();
		        		}	
		        		con.setConnectTimeout(5000);
		        		con.setReadTimeout(5000);
		        		con.setRequestMethod("POST");
		        		con.setInstanceFollowRedirects(false);
		        			
		        		con.setRequestProperty("Content-Type", "application/json; charset=utf-8");
		        		con.setRequestProperty("Connection", "close"); 
		        			
		        		con.setUseCaches(false);
		        			
		        		con.setDoInput(true);
		        		con.setDoOutput(true);
		        			
		        		//send json request
		        		DataOutputStream wr2 = new DataOutputStream(con.getOutputStream());
		        		wr2.writeBytes(object.toString());
		        		wr2.flush();
		        		wr2.close();
		        		InputStream is = con.getInputStream();
		        		
		        		BufferedReader rd = new BufferedReader(new InputStreamReader(is));
		        		StringBuffer response = new StringBuffer(); 
		        		String line;
		        		// Lines are joined with '\r', which the JSON parser treats as whitespace,
		        		// so a reply split across lines still parses.
		        		while ((line = rd.readLine()) != null) {
		        			response.append(line);
		        			response.append('\r');
		        			}
		        		rd.close();
		        		is.close();
		        		jObject = new JSONObject(response.toString());
		        			
		        	} else {
						InputStream is = con.getInputStream();
						BufferedReader rd = new BufferedReader(new InputStreamReader(is));
						StringBuffer response = new StringBuffer(); 
						String line;
						while ((line = rd.readLine()) != null) {
							response.append(line);
							response.append('\r');
				        }
						rd.close();
						is.close();
						jObject = new JSONObject(response.toString());     
		        	}
		        	}
		        else 
		        	jObject = null;
				 // Reached only when no exception was thrown; every failure path leaves the result
				 // null.
				 con.disconnect();
		        } 
			} catch(SocketTimeoutException d) {
				if (DEBUG) d.printStackTrace();
				jObject = null;
			} catch (Exception e) {
				if (DEBUG) e.printStackTrace();
				jObject = null;
			}
		return jObject;
	}
	public void switchToLAN() {
		// The address becomes the saved LAN_IP, or an empty string if none is saved, and
		// connectJSON will then use the LAN HTTPS setting.
		if (DEBUG_WANLAN) Log.d("V1","switchToLAN");
		isWANFlag = false;
		currentIP = app_preferences.getString("LAN_IP", "");
	}
	public void switchToWAN() {
		if (DEBUG_WANLAN) Log.d("V1","switchToWAN");
		isWANFlag = true;
		currentIP = app_preferences.getString("WAN_IP", "");
	}	
	/**
	 * Returns null without any network access when no WAN address is saved; otherwise it returns
	 * runConnectCode's result, which may also be null.
	 */
	public JSONObject connectJSON_WAN(JSONObject object) {
		if (DEBUG) Log.d("V1","connectJSON_WAN");
		String WANIP = app_preferences.getString("WAN_IP", "");
		JSONObject jObject = null;
		String from = "WAN";
		if (!WANIP.equals("")) {
			jObject = runConnectCode(WANIP, object,from);
			if (jObject != null) {
				return jObject;
			}
		} 
		return null;
	}
	public JSONObject connectJSON_LAN(JSONObject object) {
		if (DEBUG) Log.d("V1","connectJSON_LAN");
		String LANIP = app_preferences.getString("LAN_IP", "");
		JSONObject jObject = null;
		String from = "LAN";
		if (!LANIP.equals("")) {
			jObject = runConnectCode(LANIP, object,from);
			if (jObject != null) {
				return jObject;
			}
		} 
		return null;
	}
	// To the given address with the given scheme ("http" or "https") instead of the saved
	// LAN_IP/WAN_IP and their HTTPS flags.
	public JSONObject connectJSON_WAN(JSONObject object, String ip, String scheme) {
		return runConnectCode(ip, object, scheme);
	}
	public JSONObject connectJSON_LAN(JSONObject object, String ip, String scheme) {
		return runConnectCode(ip, object, scheme);
	}
	/**
	 * Sends to whatever currentIP holds, using the WAN or LAN HTTPS preference according to
	 * isWANFlag. If currentIP is null, the result is null.
	 */
	public JSONObject connectJSON(JSONObject object) {		
		if (DEBUG) Log.d("V1","connectJSON");
		JSONObject jObject = null;
		if (DEBUG) Log.d("V1", "="+currentIP);
		if (isWANFlag) {
			jObject =  runConnectCode(currentIP, object,"WAN");
		}
		else {
			jObject =  runConnectCode(currentIP, object,"LAN");
		}
			
		return jObject;
	}	
	public JSONObject connectJSON_Geo(JSONObject object,String geoIP) {
		if (DEBUG_GEO) Log.d("V1","connectJSON_Geo");
		String from = "GEO";
		if (DEBUG_GEO) Log.d("V1","geoIP="+geoIP);
		// The "GEO" tag falls to the isWANHTTPS branch of runConnectCode.
		return runConnectCode(geoIP, object,from);
	}
	// the platform's host name check, taken before SSLCertificateHandler sets it as the default
	final static HostnameVerifier PLATFORM_HOSTNAME_VERIFIER = HttpsURLConnection.getDefaultHostnameVerifier();
	
	/**
	 * Returns false in two cases: a thrown exception, or an active network that is known but
	 * unavailable or not connected. When there is no active network at all, the guard's last term
	 * is false, so the method returns true.
	 */
	public boolean checkInternetConnection() {
	    // Test for connection; only a known network that is not connected counts as offline
	    try {
	    ConnectivityManager cm = (ConnectivityManager)getSystemService(Context.CONNECTIVITY_SERVICE);
	    if (((cm.getActiveNetworkInfo() == null) || !cm.getActiveNetworkInfo().isAvailable() || !cm.getActiveNetworkInfo().isConnected()) && (cm.getActiveNetworkInfo() != null)) {
	        return false;
	    }
	    return true;
	    } catch (Exception e) {

	    }
	    return false;
	}

	/**
	 * Probes the address with a plain request to /json using the scheme of the last runConnectCode
	 * call; if checkInternetConnection says offline, no request is made.
	 */
	public boolean hasActiveLANConnection(String IPAddress) {
		Boolean hasInternets = true;
		if (checkInternetConnection()) {
			try {
				HttpURLConnection urlc = (HttpURLConnection) (new URL(HTTPProtocol+IPAddress + "/json").openConnection());
				urlc.setRequestProperty("User-Agent", "Test");
				urlc.setRequestProperty("Connection", "close");
				// Only the connect time is limited, to one second, so an unreachable host fails
				// fast.
				urlc.setConnectTimeout(1000);
				urlc.connect();
				int response = urlc.getResponseCode();
				// A 401 still proves that a server answered, so it counts as reachable just like a
				// 200.
				if ((response == HttpURLConnection.HTTP_OK) || (response == HttpURLConnection.HTTP_UNAUTHORIZED)) {
					hasInternets = true;
				}
				else {
					hasInternets = false;
				}
				urlc.disconnect();
			} catch (IOException e) {
				// Connection failures are IOExceptions and mean unreachable; any other exception
				// leaves the result true.
				hasInternets = false;
			} catch (Exception e) {
				hasInternets = true;
			}
		}
		else
			return false;
		return hasInternets;
	}
	/**
	 * The manager is created once for the process from the app id and namespace strings; every
	 * call, including the first, sets it to keep running after a disconnect.
	 */
	public static DataCastManager getCastManager(Context context) {
		if (getmCastMgr() == null) {
			setmCastMgr(DataCastManager.initialize(context,
					context.getString(R.string.app_id),
					context.getString(R.string.namespace)));
			getmCastMgr().enableFeatures(31);
		}
		getmCastMgr().setStopOnDisconnect(false);
		return getmCastMgr();
	}
	public static DataCastManager getmCastMgr() {
		return mCastMgr;
	}
	public static void setmCastMgr(DataCastManager mCastMgr) {
		BlueIris.mCastMgr = mCastMgr;
	}
	public void castImage(String theURL,int frametime,int pos) {
		 String[] parts = theURL.split("/");
		 
		 String tempLAN = app_preferences.getString("LAN_IP", "");
		 String tempWAN = app_preferences.getString("WAN_IP", "");
		 String mHTTPProtocol;
		 
		 // HTTPS is used only when the host matches a saved LAN or WAN address whose HTTPS
		 // preference is on; any other host gets http.
		 if (tempLAN.equals(parts[2]) && app_preferences.getBoolean("isLANHTTPS", false)) {
			 mHTTPProtocol = "https://";
		 }
		 else if (tempWAN.equals(parts[2]) && app_preferences.getBoolean("isWANHTTPS", false)) {
			 mHTTPProtocol = "https://";
		 }
		 else {
			 mHTTPProtocol = "http://";
		 }
		 
		 String outURL;
		 if (parts[4].equals("clips")) {
			 // The clip file part is cut at "session". For example,
			 // "f.bvr?session=X&pos=1&kbseek=5" gives "f.bvr?" and "=X&pos=1&kbseek=5", and the
			 // second splits into "=X", "pos=1" and "kbseek=5".
			 String[] videoFile = parts[5].split("session");
			 String[] parameters = videoFile[1].split("&");
			 // The old session value is replaced by the current session, and the position comes
			 // from the caller.
			 outURL = mHTTPProtocol+parts[2]+"/file/clips/"+videoFile[0]+"session="+getCurrentSession()+"&pos="+pos;
			 // The third parameter is copied over only when it is a kbseek value, together with
			 // the frame time; otherwise the clip URL ends at pos. Fewer than three parameters
			 // throws ArrayIndexOutOfBoundsException.
			 if (parameters[2].contains("kbseek")) {
				 outURL = outURL + "&" + parameters[2];
				 outURL = outURL + "&time=" + frametime;
			 } 
		 }
		 else {
			 // For a camera, the receiver gets a live image URL for the current session.
			 outURL = mHTTPProtocol+parts[2]+"/image/"+parts[4]+"/2.0?session="+getCurrentSession()+"&audio=0&stream=0&extend=1";	
		 }
		
		if (DEBUG_CAST) Log.d("V1", outURL);
		 sendMessage(outURL);
		 // The flags record the caller's original URL, not the rewritten one that was sent.
		 setStreamingFlag(true); 
		 setStreamingURL(theURL);
	}
	/**
	 * Send errors are logged and swallowed, so castImage still marks streaming as on even when the
	 * message did not go out; it requires getCastManager to have run first.
	 */
	private void sendMessage(String message) {
        try {
            getmCastMgr().sendDataMessage(message, getString(R.string.namespace));
        } catch (IllegalArgumentException e) {
            e.printStackTrace();
        } catch (IllegalStateException e) {
            e.printStackTrace();
        } catch (IOException e) {
            e.printStackTrace();
        }
    }
	
	/**
	 * The FCM alert channels: BI_DEFAULT_ALERT_5 plays the default sound, BI_CUSTOM_ALERT_5 is
	 * silent because NotificationSoundService plays the alert's own sound.
	 */
	public static void setUpNotifications(Context context) {
		// Channels exist only from Android 8.0 on, so older systems need no setup.
		if (android.os.Build.VERSION.SDK_INT < android.os.Build.VERSION_CODES.O) return;
		NotificationManager manager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
		manager.createNotificationChannel(new NotificationChannel("BI_DEFAULT_ALERT_5",
				context.getString(R.string.channel_default_alerts), NotificationManager.IMPORTANCE_HIGH));
		NotificationChannel custom = new NotificationChannel("BI_CUSTOM_ALERT_5",
				context.getString(R.string.channel_custom_alerts), NotificationManager.IMPORTANCE_HIGH);
		// Clearing the sound makes every notification on this channel silent, whatever sound its
		// builder sets.
		custom.setSound(null, null);
		manager.createNotificationChannel(custom);
	}
	/**
	 * Posts the geofence transition with a short title and an expanded text that holds the IDs.
	 */
	public void sendGeofenceNotification(String transitionType, String ids) {

        Intent notificationIntent =	new Intent(this, BlueIrisActivity.class);

        // Creates a PendingIntent using TaskStackBuilder
        TaskStackBuilder stackBuilder = TaskStackBuilder.create(this)
                .addParentStack(BlueIrisActivity.class)
                .addNextIntent(notificationIntent);

        PendingIntent notificationPendingIntent =
         stackBuilder.getPendingIntent(0, PendingIntent.FLAG_UPDATE_CURRENT);

        NotificationCompat.Builder builder2 = new NotificationCompat.Builder(this);
        // Creating and sending Notification
        NotificationCompat.Builder builder = new NotificationCompat.Builder(this);
Notification notif = builder.setContentTitle(getString(R.string.geofence_transition_notification_title_short, transitionType))
		.setContentText(ids).setSmallIcon(R.drawable.ic_notify)
		.setStyle(new NotificationCompat.BigTextStyle().bigText(getString(R.string.geofence_transition_notification_title, transitionType, ids))).build();
	NotificationManager mNotificationManager = (NotificationManager)	getSystemService(NOTIFICATION_SERVICE);
	// Notification id 0 is shared with sendGeofenceNotification_Error, so each new geofence notice
	// replaces the one shown before.
	mNotificationManager.notify(0, notif);
	
	} 
	/**
	 * Shows the geofence server error notice, which opens BlueIrisActivity on top of its parent
	 * stack when tapped.
	 */
	void sendGeofenceNotification_Error() {

        Intent notificationIntent =	new Intent(getApplicationContext(), BlueIrisActivity.class);

        // Creates a PendingIntent using TaskStackBuilder
        TaskStackBuilder stackBuilder = TaskStackBuilder.create(this)
                .addParentStack(BlueIrisActivity.class)
                .addNextIntent(notificationIntent);

        PendingIntent notificationPendingIntent =
         stackBuilder.getPendingIntent(0, PendingIntent.FLAG_UPDATE_CURRENT);

        // Creating and sending Notification
        NotificationCompat.Builder builder = new NotificationCompat.Builder(this);
        builder
        .setSmallIcon(R.drawable.ic_notify)
        .setContentTitle(getString(R.string.geofence_server_error_title))
                .setContentText(getString(R.string.geofence_server_error))
                .setContentIntent(notificationPendingIntent);
	NotificationManager mNotificationManager = (NotificationManager)	getSystemService(NOTIFICATION_SERVICE);
	// Uses the same id 0 as the transition notice, so only the latest geofence message stays
	// visible.
	mNotificationManager.notify(0, builder.build());
	}

}

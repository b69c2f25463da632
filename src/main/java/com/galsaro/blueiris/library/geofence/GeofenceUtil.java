/*
 * Registers and unregisters geofences with Google Play location services, and turns reported
 * transitions into server calls. addGeofence and addGeofences send the accumulated mGeofenceList
 * with a shared broadcast PendingIntent to the GeofencingClient, and onComplete reports the
 * outcome. processIntent decodes a GeofencingEvent and matches each triggering geofence id against
 * the application's saved servers by their wanip. For a match it rehashes that server's session
 * and hands a request object to the CallJSON_MD5 background task, which picks a LAN or WAN address
 * and retries failed calls. Context, vibrator and application sit in static fields so the static
 * nested task can reach them, so the most recently constructed instance's context is the one every
 * task uses.
 */
package com.galsaro.blueiris.library.geofence;

import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.wifi.WifiManager;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Handler;
import android.os.Vibrator;
import android.preference.PreferenceManager;
import android.provider.Settings;
import android.text.TextUtils;
import android.util.Log;
import android.widget.Toast;

import com.galsaro.blueiris.library.BlueIris;
import com.galsaro.blueiris.library.CommonUtilities;
import com.galsaro.blueiris.library.R;
import com.galsaro.blueiris.library.SimpleGeofenceStore;
import com.google.android.gms.location.Geofence;
import com.google.android.gms.location.GeofencingClient;
import com.google.android.gms.location.GeofencingEvent;
import com.google.android.gms.location.GeofencingRequest;
import com.google.android.gms.location.LocationServices;
import com.google.android.gms.tasks.OnCompleteListener;
import com.google.android.gms.tasks.Task;

import java.io.UnsupportedEncodingException;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Performs geofence-related tasks such as adding geofences, removing geofences and processing
 * geofence intents.
 */
public class GeofenceUtil implements OnCompleteListener<Void> {

    private static final String TAG = "GeofenceUtil";

    public static final float INVALID_FLOAT_VALUE = -999f;
    public static final int INVALID_INT_VALUE = -999;
    public static final long INVALID_LONG_VALUE = -999l;

    /*
     * A string delimiter used to join the triggering Geofence ids into one string
     * for the geofence notification
     */
    public static final CharSequence GEOFENCE_ID_DELIMITER = ",";

    /*
     * Keys which are used to store Geofence values in a geofence storage
     */
    public static final String KEY_PREFIX = "com.example.android.geofence.KEY";
    public static final String KEY_LATITUDE = KEY_PREFIX + "_LATITUDE";
    public static final String KEY_LONGITUDE = KEY_PREFIX + "_LONGITUDE";
    public static final String KEY_RADIUS = KEY_PREFIX + "_RADIUS";
    public static final String KEY_EXPIRATION_DURATION = KEY_PREFIX + "_EXPIRATION_DURATION";
    public static final String KEY_TRANSITION_TYPE = KEY_PREFIX + "_TRANSITION_TYPE";

    /**
     * Static so the static CallJSON_MD5 task can use it; each constructor call overwrites it for
     * every instance.
     */
    private static Context mContext;
    /**
     * Assigned by processIntent only when the vibrate preference is on (default true). It then
     * stays set for later tasks, which vibrate on a successful server reply.
     */
    private static Vibrator myVib;
    /**
     * Created lazily by getGeofencePendingIntent and reused for every add and remove on this
     * instance.
     */
    private PendingIntent mGeofencePendingIntent;
    private GeofencingClient mGeofencingClient;
    /**
     * Holds the geofences added through this instance. Each add re-sends the whole list, so it
     * only grows until a removal.
     */
    private ArrayList<Geofence> mGeofenceList;
    /**
     * Rebuilt for every matched geofence in processIntent before it is passed to a task.
     */
    private JSONObject objectGEO = new JSONObject();
    /**
     * Assigned from the context's application object in removeGeofences and processIntent;
     * CallJSON_MD5 relies on one of these having run first.
     */
    private static BlueIris application;

    /**
     * The job service builds a new instance for each work item, so the geofence list and the
     * PendingIntent cache start empty every time.
     */
    public GeofenceUtil(Context context) {
        mContext = context;
        mGeofenceList = new ArrayList<>();
        mGeofencePendingIntent = null;
        mGeofencingClient = LocationServices.getGeofencingClient(mContext);
    }

    /**
     * Appends one geofence and registers the entire list; onComplete receives the outcome. Without
     * background location permission nothing changes, not even the local list.
     */
    public void addGeofence(Geofence geofence){
        // Check that the user hasn't revoked permissions by going to Settings.
        if (!CommonUtilities.checkBackgroundLocationPermission(mContext)) {
            return;
        }
        //populate geofenceList
        mGeofenceList.add(geofence);
        mGeofencingClient
                .addGeofences(getGeofencingRequest(), getGeofencePendingIntent())
                .addOnCompleteListener(this);
    }

    /**
     * Batch form of addGeofence; the request again covers everything this instance already holds
     * plus the new geofences.
     */
    public void addGeofences(List<Geofence> geofences){
        // Check that the user hasn't revoked permissions by going to Settings.
        if (!CommonUtilities.checkBackgroundLocationPermission(mContext)) {
            return;
        }

        //populate geofenceList
        mGeofenceList.addAll(geofences);
        mGeofencingClient
                .addGeofences(getGeofencingRequest(), getGeofencePendingIntent())
                .addOnCompleteListener(this);
    }

    /**
     * Drops the first local geofence with this request id and asks Location Services to stop
     * monitoring that id. The remote removal runs even when the id is not in the local list, and
     * no listener receives its result.
     */
    public void removeGeofence(String geofenceId){
        // Check that the user hasn't revoked permissions by going to Settings.
        if (!CommonUtilities.checkBackgroundLocationPermission(mContext)) {
            return;
        }
        for(Geofence geofence : mGeofenceList){
            if(geofence.getRequestId().equals(geofenceId)){
                // Breaking straight after remove stops the for-each loop from advancing over the
                // changed list, which would throw ConcurrentModificationException.
                mGeofenceList.remove(geofence);
                break;
            }
        }
        mGeofencingClient
                .removeGeofences(Collections.singletonList(geofenceId));
    }

    /**
     * Clears stored data for each locally known geofence, then unregisters by PendingIntent. That
     * removes every geofence registered with that intent, not only the local ones. Finally it
     * strips geo_radius from every saved server, so none can match in processIntent.
     */
    public void removeGeofences() {
        Log.d(TAG, "removeGeofences: ");
        // Check that the user hasn't revoked permissions by going to Settings.
        if (!CommonUtilities.checkBackgroundLocationPermission(mContext)) {
            return;
        }
        final SimpleGeofenceStore simpleGeofenceStore = new SimpleGeofenceStore(mContext);
        for(Geofence geofence : mGeofenceList) {
            //TODO decide if we still want to clear each geofence
            simpleGeofenceStore.clearGeofence(geofence.getRequestId());
        }
        mGeofenceList.clear();
        mGeofencingClient
                .removeGeofences(getGeofencePendingIntent());


        //now clean up servers saved list
        application = (BlueIris) mContext.getApplicationContext();
        JSONArray array = application.getSavedServers();

        // Each saved server that has geo_radius loses it and is written back at the same index.
        // Servers without it are left untouched, and an unreadable entry is skipped.
        if(array.length() > 0){
            for(int i=0; i<array.length(); i++){
                try {
                    JSONObject obj = array.getJSONObject(i);
                    if(obj.has("geo_radius")){
                        obj.remove("geo_radius");
                        application.replaceSavedServer(obj, i);
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
        }
    }

    /**
     * Gets a PendingIntent to send with the request to add or remove Geofences. Location Services
     * issues the Intent inside this PendingIntent whenever a geofence transition occurs for the
     * current list of geofences.
     *
     * @return A PendingIntent for the BroadcastReceiver that handles geofence transitions.
     */
    private PendingIntent getGeofencePendingIntent() {
        Log.d(TAG, "getGeofencePendingIntent: ");
        // Reuse the PendingIntent if we already have it.
        if (mGeofencePendingIntent != null) {
            return mGeofencePendingIntent;
        }
        // Request code 0 with FLAG_UPDATE_CURRENT gives every instance an equivalent
        // PendingIntent, so removal by intent also matches geofences added by another instance.
        Intent intent = new Intent(mContext, GeofenceBroadcastReceiver.class);
        // From Android 12 a mutability flag is required. The intent must be mutable so Location
        // Services can fill in the event extras that GeofencingEvent.fromIntent reads.
        if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.S){
            mGeofencePendingIntent = PendingIntent.getBroadcast(mContext, 0, intent,
                    PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_MUTABLE);
        }else{
            mGeofencePendingIntent = PendingIntent.getBroadcast(mContext, 0, intent,
                    PendingIntent.FLAG_UPDATE_CURRENT);
        }


        return mGeofencePendingIntent;
    }

    /**
     * Builds and returns a GeofencingRequest. Specifies the list of geofences to be monitored.
     * Also specifies how the geofence notifications are initially triggered.
     */
    private GeofencingRequest getGeofencingRequest() {
        // The request covers the whole of mGeofenceList, not just the geofences added in the
        // latest call.
        Log.d(TAG, "getGeofencingRequest: ");
        GeofencingRequest.Builder builder = new GeofencingRequest.Builder();

        // The INITIAL_TRIGGER_ENTER flag indicates that geofencing service should trigger a
        // GEOFENCE_TRANSITION_ENTER notification when the geofence is added and if the device
        // is already inside that geofence.
        builder.setInitialTrigger(GeofencingRequest.INITIAL_TRIGGER_ENTER);
        Log.d(TAG, "initialTriggerEnter set");

        // Add the geofences to be monitored by geofencing service.
        builder.addGeofences(mGeofenceList);

        // Return a GeofencingRequest.
        return builder.build();

    }



    /**
     * Called by the job service on a worker thread. For an enter or exit event, each triggering id
     * is looked up among the saved servers. A match sends a geofence command and may post a
     * notification, and an unmatched id is unregistered. With no saved servers nothing happens,
     * and any other transition type is only logged.
     */
    void processIntent(Intent intent) {
        if(BlueIris.DEBUG_GEO) Log.d("V1", "geofence processIntent");
        try{
            SharedPreferences defaultPreferences = PreferenceManager.getDefaultSharedPreferences(mContext);
            boolean vibPref = defaultPreferences.getBoolean("vibrate", true);
            // myVib is assigned only here. With the preference off it keeps any vibrator set by an
            // earlier call, since the field is static.
            if(vibPref) myVib = (Vibrator) mContext.getSystemService(Context.VIBRATOR_SERVICE);
        }catch (Exception ignored){ignored.printStackTrace();}
        GeofencingEvent geofencingEvent = GeofencingEvent.fromIntent(intent);

        // An event with an error carries no transition or geofences, so processing stops.
        if (geofencingEvent.hasError()) {
            Log.e(TAG, "error");
            return;
        }

        // Get the transition type.
        int geofenceTransition = geofencingEvent.getGeofenceTransition();
        // Test that the reported transition was of interest.
        if (geofenceTransition == Geofence.GEOFENCE_TRANSITION_ENTER ||
                geofenceTransition == Geofence.GEOFENCE_TRANSITION_EXIT) {
            // Get the geofences that were triggered.
            // A single event can trigger multiple geofences.
            List<Geofence> triggeringGeofences = geofencingEvent.getTriggeringGeofences();

            // Request ids are filled in as the loop advances, so index i matches
            // triggeringGeofences.get(i).
            String[] geoArray = new String[triggeringGeofences.size()];

            application = (BlueIris) mContext.getApplicationContext();
            JSONArray array = application.getSavedServers();
            for(int i=0; i< triggeringGeofences.size(); i++){
                geoArray[i] = triggeringGeofences.get(i).getRequestId();
                if(array.length() > 0){
                    //found server flag
                    boolean found = false;
                    //values taken from the matching saved server
                    String mySession = null;
                    String myLan = null;
                    String myWan = null;
                    // The search does not stop at the first match. Every saved server with this
                    // wanip and a positive geo_radius is rewritten, and the last one supplies the
                    // session and addresses that are sent.
                    for(int a=0; a<array.length(); a++) {
                        try{
                            JSONObject obj = array.getJSONObject(a);
                            if(obj.has("wanip")){
                                //if wanip equal the triggering geofence
                                if(obj.getString("wanip").equals(geoArray[i])
                                        && obj.has("geo_radius")
                                        && obj.getInt("geo_radius") > 0){
                                    try{
                                        if(BlueIris.DEBUG_GEO) Log.d("V1", "username = " + obj.getString("username"));
                                        if(BlueIris.DEBUG_GEO) Log.d("V1", "session = " + obj.getString("session"));
                                        // The new session is the MD5 hex of
                                        // username:session:password; for example, user u, session
                                        // s and password p hash the string u:s:p. The stored
                                        // session is replaced by this hash, so the next transition
                                        // hashes the already-hashed value.
                                        String md5Session = obj.getString("username") + ":"
                                                + obj.getString("session") + ":"
                                                + obj.getString("password");
                                        md5Session = md5(md5Session);
                                        mySession = md5Session;
                                        myLan = obj.getString("lanip");
                                        myWan = obj.getString("wanip");
                                        String oldSession = obj.getString("session");
                                        obj.put("session", md5Session);
                                        application.replaceSavedServer(obj, a);
                                        // The app-wide current session follows the rewrite only
                                        // when it equalled this server's old session, so a session
                                        // belonging to another server is left alone.
                                        if(application.getCurrentSession() != null
                                                && application.getCurrentSession().equals(oldSession)){
                                            //TODO removed leaving wifi mess up current settings session and IP
                                            //TODO Are we really doing that?
                                            application.setCurrentSession(md5Session);
                                        }
                                        //set found flag
                                        found = true;
                                    }catch (Exception e){
                                        //the server matched even if reading its details failed
                                        found = true;
                                        e.printStackTrace();
                                    }
                                }
                                //else continue
                            }//else continue
                        }catch (Exception e){ e.printStackTrace(); }
                    }
                    // An unmatched geofence is unregistered through removeGeofence.
                    if(!found){
                        if(BlueIris.DEBUG_GEO) Log.d("V1", "did not find server");
                        this.removeGeofence(geoArray[i]);
                    }else {
                        try {
                            // The request carries session, cmd, and uuid taken from the device's
                            // ANDROID_ID, plus inside as 1 for enter and 0 for exit. WANIP and
                            // LANIP are there only for choosing an address and are stripped before
                            // sending.
                            objectGEO = new JSONObject();
                            objectGEO.put("session", mySession);
                            objectGEO.put("cmd", "geofence");
                            objectGEO.put("uuid",
                                    Settings.Secure.getString(mContext.getContentResolver(),
                                            Settings.Secure.ANDROID_ID));
                            if (geofenceTransition == Geofence.GEOFENCE_TRANSITION_ENTER) {
                                objectGEO.put("inside", 1);
                            } else {
                                objectGEO.put("inside", 0);
                            }
                            objectGEO.put("WANIP", myWan);
                            objectGEO.put("LANIP", myLan);
                        }catch (Exception e){e.printStackTrace();}
                        // The thread pool executor lets several geofence calls run in parallel
                        // instead of queuing on AsyncTask's default serial executor.
                        CallJSON_MD5 myGeoService = new CallJSON_MD5();
                        try {
                            myGeoService.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, objectGEO);
                        }catch (Exception e){e.printStackTrace();}

                        //check to send Geofence notification
                        SharedPreferences defaultPreferences = PreferenceManager.getDefaultSharedPreferences(mContext);
                        boolean notifyGeo = defaultPreferences.getBoolean("notify_geo", true);
                        // The notification goes out whenever DEBUG_GEO is set, regardless of the
                        // notify_geo preference, which defaults to on.
                        if(BlueIris.DEBUG_GEO || notifyGeo){
                            // Joins the whole geoArray with commas and is sent once per matched
                            // geofence, so an event with two matching ids produces two
                            // notifications.
                            String triggeringGeofencesIdsString = TextUtils.join(GEOFENCE_ID_DELIMITER, geoArray);
                            application.sendGeofenceNotification(getTransitionString(geofenceTransition), triggeringGeofencesIdsString);
                        }
                    }
                }

            }
        } else {
            // Log the error.
            Log.e(TAG, mContext.getString(R.string.geofence_transition_invalid_type,
                    geofenceTransition, ""));

        }
    }


    /**
     * Maps enter and exit to their string resources; any other value gets the unknown text.
     */
    private String getTransitionString(int transitionType) {
        switch (transitionType) {
            case Geofence.GEOFENCE_TRANSITION_ENTER:
                return mContext.getString(R.string.geofence_transition_entered);
            case Geofence.GEOFENCE_TRANSITION_EXIT:
                return mContext.getString(R.string.geofence_transition_exited);
            default:
                return mContext.getString(R.string.geofence_transition_unknown);
        }
    }

    /**
     * Hashes the UTF-8 bytes with MD5 and returns 32 lowercase hex characters, two for each of the
     * 16 digest bytes.
     */
    public String md5(String input) {

        byte[] bytes;
        try {
            // Both checked exceptions are rethrown unchecked, since every Java platform must
            // provide MD5 and UTF-8.
            bytes = MessageDigest.getInstance("MD5").digest(input.getBytes("UTF-8"));
        } catch (NoSuchAlgorithmException e) {
            //It won't happen, I promise
            throw new RuntimeException("Huh, MD5 should be supported?", e);
        } catch (UnsupportedEncodingException e) {
            //It won't happen, I promise
            throw new RuntimeException("Huh, UTF-8 should be supported?", e);
        }

        StringBuilder builder = new StringBuilder(2 * bytes.length);
        for (byte b : bytes) {
            // Masking with 0xff turns a signed byte into 0..255; for example, -1 becomes 255,
            // written ff.
            int iVal = b & 0xff;
            // Integer.toHexString drops leading zeros, so values below 0x10 get a '0' first: 0x0a
            // becomes 0a, not a.
            if (iVal < 0x10)
                builder.append('0');
            builder.append(Integer.toHexString(iVal));
        }
        return builder.toString();
    }

    /**
     * Receives the outcome of the add requests only. Success shows a short toast, and failure logs
     * a readable message from GeofenceErrorMessages. The NullPointerException catch covers a
     * failed task with no exception attached.
     */
    @Override
    public void onComplete(Task<Void> task) {
        if (task.isSuccessful()) {
            Toast.makeText(
                    mContext,
                    mContext.getString(R.string.geofences_updated),
                    Toast.LENGTH_SHORT
            ).show();
        } else {
            // Get the status code for the error and log it using a user-friendly message.
            try{
                task.getException().printStackTrace();
                String errorMessage = GeofenceErrorMessages.getErrorString(mContext,
                        task.getException());
                Log.w(TAG, errorMessage);
            }catch (NullPointerException e){
                e.printStackTrace();
            }

        }
    }

    /**
     * Sends one geofence command off the main thread and, in onPostExecute, schedules retries. The
     * same JSONObject travels through every attempt, carrying WANIP, LANIP, retryCount and result
     * between doInBackground and onPostExecute.
     */
    private static class CallJSON_MD5 extends AsyncTask<JSONObject, Void, JSONObject> {

        @Override
        protected void onPostExecute(JSONObject obj) {
            Boolean temporaryFlag = false;
            if(BlueIris.DEBUG_GEO) Log.d("V1", "temporaryFlag = " + temporaryFlag);
            if(temporaryFlag){
                application.setCurrentSession(null);
                application.setCurrentIP(null);
            }
            // A missing result key means the reply had none, so the chain ends with no retry and
            // no vibration.
            if(obj != null && obj.has("result")){
                try{
                    String result = obj.getString("result");
                    if(!result.equals("success")){
                        int retryCount = obj.getInt("retryCount");
                        // Counts 0 through 5 each schedule the next count, so a call that keeps
                        // failing runs at most seven times, counts 0 to 6; after count 6, the test
                        // 6 <= 5 fails and retrying stops.
                        if(retryCount <= 5){
                            // onPostExecute runs on the main thread, so this Handler posts to the
                            // main looper, and the delayed Runnable starts the next task from
                            // there.
                            Handler myHandler = new Handler();
                            myHandler.postDelayed(new Runnable() { // retries the call after 8 seconds
                                public void run()
                                {
                                    int retry = retryCount + 1;
                                    if(BlueIris.DEBUG_GEO) Log.d("V1", "retryGO = " + retry);
                                    // Clearing result keeps a stale value from reaching the next
                                    // onPostExecute when the next reply has no result key.
                                    obj.remove("result");
                                    try {
                                        obj.put("retryCount", retry);
                                    } catch (JSONException e) {
                                        StackTraceElement[] elements = e.getStackTrace();
                                        if(elements.length > 0){
                                            for(int i=0; i<elements.length; i++){
                                                Log.d("V1", elements[i].toString());
                                            }
                                        }
                                        e.printStackTrace();
                                    }

                                    CallJSON_MD5 myGeoService = new CallJSON_MD5();
                                    try {
                                        myGeoService.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, obj);
                                    } catch (Exception e) {
                                        StackTraceElement[] elements = e.getStackTrace();
                                        if(elements.length > 0){
                                            for(int i=0; i<elements.length; i++){
                                                Log.d("V1", elements[i].toString());
                                            }
                                        }
                                        e.printStackTrace();
                                    }
                                }
                            }, 8000); //milliseconds
                        }
                    }else{
                        // On success the phone buzzes for 10 ms when notifications are on, but
                        // only if processIntent obtained a vibrator.
                        SharedPreferences defaultPreferences = PreferenceManager.getDefaultSharedPreferences(mContext);
                        boolean notifyGeo = defaultPreferences.getBoolean("notify_geo", true);
                        if((BlueIris.DEBUG_GEO || notifyGeo) && myVib != null)
                            myVib.vibrate(10);
                    }
                }catch (JSONException e){
                    StackTraceElement[] elements = e.getStackTrace();
                    if(elements.length > 0){
                        for(int i=0; i<elements.length; i++){
                            Log.d("V1", elements[i].toString());
                        }
                    }
                    e.printStackTrace();
                }
            }
        }

        @Override
        protected JSONObject doInBackground(JSONObject... objects) {
            // object and objects[0] are the same instance, so the removals below and the puts
            // after the call all land on one object.
            JSONObject object = objects[0];
            String myWAN = null;
            String myLAN = null;
            try{
                myWAN = objects[0].getString("WANIP");
                myLAN = objects[0].getString("LANIP");
            } catch (JSONException e) {
                e.printStackTrace();
                StackTraceElement[] elements = e.getStackTrace();
                if(elements.length > 0){
                    for(int i=0; i<elements.length; i++){
                        Log.d("V1", elements[i].toString());
                    }
                }
            }
            int retryCount = 0;
            try {
                if(BlueIris.DEBUG_GEO) Log.d("V1", "geofence service call=" + objects[0].toString());
                if(objects[0].has("retryCount")){
                    retryCount = objects[0].getInt("retryCount");
                }
                // The address and retry fields are removed so the server receives only session,
                // cmd, uuid and inside.
                objects[0].remove("WANIP");
                objects[0].remove("LANIP");
                objects[0].remove("retryCount");
                if(BlueIris.DEBUG_GEO) Log.d("V1","myWan=" + myWAN);
                if(BlueIris.DEBUG_GEO) Log.d("V1", "myLan=" + myLAN);
                if(BlueIris.DEBUG_GEO) Log.d("V1", "retryCount=" + retryCount);
                JSONObject result;
                Context context = mContext.getApplicationContext();
                WifiManager wifiManager = (WifiManager) context.getSystemService(Context.WIFI_SERVICE);
                ConnectivityManager connManager = (ConnectivityManager) mContext.getSystemService(Context.CONNECTIVITY_SERVICE);
                NetworkInfo myWifi = connManager.getNetworkInfo(ConnectivityManager.TYPE_WIFI);
                // On the fifth retry the WAN address is used even on Wi-Fi. Otherwise a connected
                // Wi-Fi prefers the LAN address when it is not empty, and every other case goes to
                // WAN. For example, retryCount 5 on connected Wi-Fi still calls the WAN address.
                if(retryCount == 5){
                    result = application.connectJSON_Geo(objects[0], myWAN);
                }else if(wifiManager.isWifiEnabled() && myWifi.isConnected()){
                    //try lanip if set
                    if(!myLAN.equals(""))result = application.connectJSON_Geo(objects[0], myLAN);
                    //else try wan as default
                    else result = application.connectJSON_Geo(objects[0], myWAN);
                }else{
                    result = application.connectJSON_Geo(objects[0], myWAN);
                }
                // Fields are restored only when the reply has a result. Without one, the object
                // comes back stripped and onPostExecute does nothing.
                if(result != null && result.has("result")){
                    if(BlueIris.DEBUG_GEO) Log.d("V1", "geofence service response" + result.toString());
                    object.put("result", result.getString("result"));
                    object.put("WANIP", myWAN);
                    object.put("LANIP", myLAN);
                    object.put("retryCount", retryCount);
                }

                return object;
            } catch (Exception e) {
                StackTraceElement[] elements = e.getStackTrace();
                if(elements.length > 0){
                    for(int i=0; i<elements.length; i++){
                        Log.d("V1", elements[i].toString());
                    }
                }
                e.printStackTrace();
                // Any exception during the attempt is reported as fail, with the fields restored,
                // so onPostExecute can schedule a retry.
                try {
                    object.put("WANIP", myWAN);
                    object.put("LANIP", myLAN);
                    object.put("result", "fail");
                    object.put("retryCount", retryCount);
                } catch (JSONException ex) {
                    ex.printStackTrace();
                }
            }
            return object;

        }
    }
}

/*
 * Feeds geofence transition intents through JobIntentService's background work queue: enqueueWork
 * submits an intent under the fixed job id, and onHandleWork, running on a worker thread, hands
 * each intent to a fresh GeofenceUtil for processing.
 */
package com.galsaro.blueiris.library.geofence;

import android.content.Context;
import android.content.Intent;
import android.util.Log;

import androidx.core.app.JobIntentService;

public class GeofenceTransitionsJobIntentService extends JobIntentService {

    /**
     * All work for this service must be enqueued under this one id, because JobIntentService ties
     * the id to the service class.
     */
    private static final int JOB_ID = 573;
    private static final String TAG = "GeofenceTransitionsIS";
    private static final String CHANNEL_ID = "channel_01";

    /**
     * Convenience method for enqueuing work in to this service.
     */
    public static void enqueueWork(Context context, Intent intent) {
        Log.d(TAG, "enqueueWork: ");
        enqueueWork(context, GeofenceTransitionsJobIntentService.class, JOB_ID, intent);
    }

    /**
     * Handles incoming intents by passing them to GeofenceUtil.
     */
    @Override
    protected void onHandleWork(Intent intent) {
        Log.d(TAG, "onHandleWork: ");
        final GeofenceUtil mGeofenceUtil = new GeofenceUtil(this);
        mGeofenceUtil.processIntent(intent);

    }




}

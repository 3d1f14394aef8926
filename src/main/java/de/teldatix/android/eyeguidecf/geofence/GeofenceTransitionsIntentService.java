package de.teldatix.android.eyeguidecf.geofence;

import android.content.Context;
import android.content.Intent;

import androidx.core.app.JobIntentService;

import de.teldatix.android.eyeguidecf.geofence.GeofenceWorker;

/**
 * Handles geofence transition intents as background work
 * and delegates them to the geofence worker.
 */
public class GeofenceTransitionsIntentService extends JobIntentService {

    // Provides easy mechanism to add work to this service
    public static void enqueueGeofenceWork(Context context, Intent intent) {
        // 545 is the job id. Every enqueueWork call for this service class must pass this same id.
        enqueueWork(context, GeofenceTransitionsIntentService.class, 545, intent);
    }

    // Runs on the worker thread.
    @Override
    protected void onHandleWork(Intent intent) {
        // The service itself serves as the Context for the worker.
        GeofenceWorker.handle(this, intent);
    }

}

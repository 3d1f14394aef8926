package de.teldatix.android.eyeguidecf.geofence;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

/**
 * Receives geofence transition events and hands them to GeofenceTransitionsIntentService.
 */
public class GeofenceBroadcastReceiver extends BroadcastReceiver
{
	/**
	 * Does no work itself. The intent is passed on so it is handled on a background thread.
	 */
	@Override
	public void onReceive(Context context, Intent intent)
	{
		// Delegate the handling of this intent to a job
		GeofenceTransitionsIntentService.enqueueGeofenceWork(context, intent);
	}
}

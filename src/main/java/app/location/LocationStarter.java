/*
 * Sets up geofencing from the app's geofencing config. It reads the "mapping" array and needs
 * fine-location permission first. It then registers a proximity alert for each complete entry,
 * whose broadcast carries the fence id. Finally it logs how many were registered and stores
 * whether any were in the "geofenceRunning" preference.
 */
package app.location;

import android.Manifest;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.location.LocationManager;

import androidx.core.content.ContextCompat;

import app.featureconfig.AppLog;
import app.util.PropertyListMap;

import de.teldatix.android.eyeguidecf.EyeGuideCFApp;
import de.teldatix.android.eyeguidecf.geofence.GeofenceBroadcastReceiver;
import de.teldatix.android.eyeguidecf.geofence.GeofenceWorker;

import java.util.Map;

/**
 * Starts the location service: a proximity alert for each geofence of geofencing.plist's mapping
 * (id, latitude, longitude, radius in metres), delivered to GeofenceBroadcastReceiver.
 */
public class LocationStarter {

    public void start(Context context) {
        PropertyListMap config = EyeGuideCFApp.getInstance().getGeofencingConfig();
        Object[] fences = config != null ? config.getArray("mapping") : null;
        // A missing config, a missing mapping or an empty mapping returns before the permission
        // check and leaves the preference unchanged.
        if (fences == null || fences.length == 0) {
            return;
        }
        if (ContextCompat.checkSelfPermission(context, Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED) {
            AppLog.logInfo("no location permission for the geofences");
            // Without the permission, nothing is registered and the preference is not touched.
            return;
        }
        LocationManager locationManager = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
        int registered = 0;
        for (int i = 0; i < fences.length; i++) {
            // Entries that are not maps are skipped silently; maps missing an id or a numeric
            // coordinate or radius are logged and skipped.
            if (!(fences[i] instanceof Map)) {
                continue;
            }
            Map fence = (Map) fences[i];
            Object id = fence.get("id");
            Object latitude = fence.get("latitude");
            Object longitude = fence.get("longitude");
            Object radius = fence.get("radius");
            if (id == null || !(latitude instanceof Number) || !(longitude instanceof Number) || !(radius instanceof Number)) {
                AppLog.logWarning("incomplete geofence " + fence);
                continue;
            }
            Intent intent = new Intent(context, GeofenceBroadcastReceiver.class);
            intent.putExtra(GeofenceWorker.EXTRA_GEOFENCE_ID, id.toString());
            // mutable: the system adds whether the device enters or leaves the region
            PendingIntent pendingIntent = PendingIntent.getBroadcast(context, i, intent,
                    PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_MUTABLE);
            // An expiration of -1 keeps the alert without a time limit; the radius is passed in
            // metres as a float.
            locationManager.addProximityAlert(((Number) latitude).doubleValue(), ((Number) longitude).doubleValue(),
                    ((Number) radius).floatValue(), -1, pendingIntent);
            registered++;
        }
        AppLog.logInfo(registered + " geofences registered");
        // True once at least one alert is registered; for example, three entries with one missing
        // its radius register 2 and store true.
        EyeGuideCFApp.getInstance().setBooleanPref("geofenceRunning", registered > 0);
    }
}

/*
 * Registers itself with the system LocationManager for GPS and network updates, passes every fix
 * to one listener, and works out which hotspots the fix falls in, reading each outline as x =
 * longitude, y = latitude. onAreasChanged fires only when that list differs from the last one
 * reported. A listener must be set before fixes arrive, because fixes seen without one are dropped
 * and do not update the remembered areas. start and stop are guarded by the running flag, so
 * repeated calls do nothing.
 */
package app.map;

import android.content.Context;
import android.graphics.PointF;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Bundle;
import android.os.Looper;

import app.featureconfig.AppLog;

import java.util.ArrayList;
import java.util.List;

/**
 * The device's position from the GPS and network providers, and the hotspots it lies in (a hotspot's outline
 * is in longitude/latitude here).
 */
public final class LocationProvider implements LocationListener {

    public interface Listener {

        void onLocationChanged(Location location);

        // the hotspots the position lies in
        void onAreasChanged(List areas);

        void onHotspotsChanged(List hotspots);
    }

    private final LocationManager locationManager;
    private Listener listener;
    private List hotspots = new ArrayList();
    /**
     * Last list passed to onAreasChanged. Hotspot has no equals of its own, so lists match only
     * with the same hotspot objects in the same order. Starting empty means a first fix outside
     * every hotspot reports nothing.
     */
    private List currentAreas = new ArrayList();
    private boolean running;

    public LocationProvider(Context context) {
        locationManager = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
    }

    public void setListener(Listener listener) {
        this.listener = listener;
    }

    public void setHotspots(List hotspots) {
        // A null list becomes empty; the areas themselves are recomputed only on the next fix.
        this.hotspots = hotspots != null ? hotspots : new ArrayList();
        if (listener != null) {
            listener.onHotspotsChanged(this.hotspots);
        }
    }

    public void start() {
        if (running || locationManager == null) {
            return;
        }
        try {
            for (String provider : new String[]{LocationManager.GPS_PROVIDER, LocationManager.NETWORK_PROVIDER}) {
                if (locationManager.getAllProviders().contains(provider)) {
                    // Updates come at most every 1000 ms and 1 m of movement and are delivered on
                    // the main thread; a provider the device lacks is skipped.
                    locationManager.requestLocationUpdates(provider, 1000L, 1f, this, Looper.getMainLooper());
                }
            }
            // Reached only if no registration threw SecurityException.
            running = true;
        } catch (SecurityException e) {
            AppLog.logInfo("no location permission: " + e.getMessage());
        }
    }

    public void stop() {
        if (running) {
            locationManager.removeUpdates(this);
            running = false;
        }
    }

    public boolean isRunning() {
        return running;
    }

    @Override
    public void onLocationChanged(Location location) {
        if (listener == null) {
            return;
        }
        listener.onLocationChanged(location);
        List areas = new ArrayList();
        // Longitude goes to x and latitude to y, matching how hotspot outlines are stored; both
        // are narrowed to float.
        PointF point = new PointF((float) location.getLongitude(), (float) location.getLatitude());
        for (Object o : hotspots) {
            if (o instanceof Hotspot && ((Hotspot) o).contains(point)) {
                areas.add(o);
            }
        }
        // ArrayList.equals compares size, order and elements.
        if (!areas.equals(currentAreas)) {
            currentAreas = areas;
            listener.onAreasChanged(areas);
        }
    }

    @Override
    public void onStatusChanged(String provider, int status, Bundle extras) {
    }

    @Override
    public void onProviderEnabled(String provider) {
    }

    @Override
    public void onProviderDisabled(String provider) {
    }
}

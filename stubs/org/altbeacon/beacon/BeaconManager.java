// Stand-in for the beacon library org.altbeacon.beacon (android-beacon-library): beacons are Bluetooth devices and there is
// no Bluetooth here. This BeaconManager keeps the consumers, parsers, notifiers, scan periods and the ranged and monitored
// regions as the library does; the beacons of a scan cycle are handed in (by a test or a simulation) with
// reportBeacons(...), or as raw advertisements with parseScanData(...), and ranging and monitoring report them.
package org.altbeacon.beacon;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.os.RemoteException;

import org.altbeacon.beacon.service.scanner.CycledLeScanner;

import java.util.ArrayList;
import java.util.Collection;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.CopyOnWriteArrayList;

public class BeaconManager {
    private static BeaconManager instance;
    private static String distanceModelUpdateUrl;

    private final Context context;
    private final List<BeaconParser> beaconParsers = new CopyOnWriteArrayList<>();
    private final Set<BeaconConsumer> consumers = new LinkedHashSet<>();
    private final Set<BeaconConsumer> connected = new LinkedHashSet<>();
    private final Set<Region> rangedRegions = new LinkedHashSet<>();
    private final Map<Region, Integer> monitoredRegions = new LinkedHashMap<>();
    private final Handler handler = new Handler(Looper.getMainLooper());
    private RangeNotifier rangeNotifier;
    private MonitorNotifier monitorNotifier;
    private boolean backgroundMode;
    private long foregroundScanPeriod = 1100;
    private long foregroundBetweenScanPeriod = 0;
    private long backgroundScanPeriod = 10000;
    private long backgroundBetweenScanPeriod = 5 * 60 * 1000;

    protected BeaconManager(Context context) {
        this.context = context.getApplicationContext();
        beaconParsers.add(new BeaconParser().setBeaconLayout("m:2-3=beac,i:4-19,i:20-21,i:22-23,p:24-24,d:25-25"));
    }

    public static synchronized BeaconManager getInstanceForApplication(Context context) {
        if (instance == null) {
            instance = new BeaconManager(context);
        }
        return instance;
    }

    public static void setDistanceModelUpdateUrl(String url) {
        distanceModelUpdateUrl = url;
    }

    public List<BeaconParser> getBeaconParsers() {
        return beaconParsers;
    }

    /** Binds the consumer; it is told onBeaconServiceConnect() from the main thread, as the library does. */
    public void bind(BeaconConsumer consumer) {
        synchronized (consumers) {
            if (!consumers.add(consumer)) {
                return;
            }
        }
        handler.post(() -> {
            synchronized (consumers) {
                if (!consumers.contains(consumer)) {
                    return;
                }
                connected.add(consumer);
            }
            consumer.onBeaconServiceConnect();
        });
    }

    public void unbind(BeaconConsumer consumer) {
        synchronized (consumers) {
            consumers.remove(consumer);
            connected.remove(consumer);
            if (consumers.isEmpty()) {
                rangedRegions.clear();
                monitoredRegions.clear();
            }
        }
    }

    public void setBackgroundMode(boolean backgroundMode) {
        this.backgroundMode = backgroundMode;
    }

    public void setForegroundScanPeriod(long p) {
        foregroundScanPeriod = p;
    }

    public void setForegroundBetweenScanPeriod(long p) {
        foregroundBetweenScanPeriod = p;
    }

    public void setBackgroundScanPeriod(long p) {
        backgroundScanPeriod = p;
    }

    public void setBackgroundBetweenScanPeriod(long p) {
        backgroundBetweenScanPeriod = p;
    }

    public void setRangeNotifier(RangeNotifier notifier) {
        rangeNotifier = notifier;
    }

    public void setMonitorNotifier(MonitorNotifier notifier) {
        monitorNotifier = notifier;
    }

    public void startRangingBeaconsInRegion(Region region) throws RemoteException {
        synchronized (consumers) {
            requireBound();
            rangedRegions.add(region);
        }
    }

    public void stopRangingBeaconsInRegion(Region region) throws RemoteException {
        synchronized (consumers) {
            requireBound();
            rangedRegions.remove(region);
        }
    }

    public void startMonitoringBeaconsInRegion(Region region) throws RemoteException {
        synchronized (consumers) {
            requireBound();
            monitoredRegions.put(region, null);
        }
    }

    public void stopMonitoringBeaconsInRegion(Region region) throws RemoteException {
        synchronized (consumers) {
            requireBound();
            monitoredRegions.remove(region);
        }
    }

    private void requireBound() throws RemoteException {
        if (connected.isEmpty()) {
            throw new RemoteException("The BeaconManager is not bound to the service.  Call beaconManager.bind(BeaconConsumer consumer) and wait for a callback to onBeaconServiceConnect()");
        }
    }

    /**
     * Not in the library (there is no Bluetooth here): the beacon in one received advertisement (its AD structures), read
     * by the first of the registered parsers that knows it, or null.
     */
    public Beacon parseScanData(byte[] scanRecord, int rssi) {
        for (BeaconParser parser : beaconParsers) {
            Beacon beacon = parser.fromScanData(scanRecord, rssi, null, System.currentTimeMillis());
            if (beacon != null) {
                return beacon;
            }
        }
        return null;
    }

    /**
     * Not in the library (there is no Bluetooth here): ends a scan cycle that saw these beacons. Each ranged region's
     * beacons go to the range notifier; a monitored region whose state changed goes to the monitor notifier. Nothing is
     * reported while no consumer is bound.
     */
    public void reportBeacons(Collection<? extends Beacon> beacons) {
        List<Region> ranged;
        List<Region> entered = new ArrayList<>();
        List<Region> exited = new ArrayList<>();
        Map<Region, Integer> determined = new LinkedHashMap<>();
        synchronized (consumers) {
            if (connected.isEmpty()) {
                return;
            }
            CycledLeScanner.scanCycles++;
            ranged = new ArrayList<>(rangedRegions);
            for (Map.Entry<Region, Integer> entry : monitoredRegions.entrySet()) {
                Integer previous = entry.getValue();
                int state = matching(beacons, entry.getKey()).isEmpty() ? MonitorNotifier.OUTSIDE : MonitorNotifier.INSIDE;
                if (previous == null || previous != state) {
                    if (state == MonitorNotifier.INSIDE) {
                        entered.add(entry.getKey());
                    } else if (previous != null) {
                        exited.add(entry.getKey());
                    }
                    determined.put(entry.getKey(), state);
                    entry.setValue(state);
                }
            }
        }
        RangeNotifier rangeNotifier = this.rangeNotifier;
        if (rangeNotifier != null) {
            for (Region region : ranged) {
                rangeNotifier.didRangeBeaconsInRegion(matching(beacons, region), region);
            }
        }
        MonitorNotifier monitorNotifier = this.monitorNotifier;
        if (monitorNotifier != null) {
            for (Region region : entered) {
                monitorNotifier.didEnterRegion(region);
            }
            for (Region region : exited) {
                monitorNotifier.didExitRegion(region);
            }
            for (Map.Entry<Region, Integer> entry : determined.entrySet()) {
                monitorNotifier.didDetermineStateForRegion(entry.getValue(), entry.getKey());
            }
        }
    }

    private static List<Beacon> matching(Collection<? extends Beacon> beacons, Region region) {
        List<Beacon> result = new ArrayList<>();
        for (Beacon beacon : beacons) {
            if (region.matchesBeacon(beacon)) {
                result.add(beacon);
            }
        }
        return result;
    }
}

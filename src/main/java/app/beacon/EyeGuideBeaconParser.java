package app.beacon;

import android.bluetooth.BluetoothDevice;

import org.altbeacon.beacon.Beacon;
import org.altbeacon.beacon.BeaconParser;

/**
 * Reads the fair's iBeacons (proximity UUID, major, minor, calibrated power) into EyeGuideBeacons.
 */
public final class EyeGuideBeaconParser extends BeaconParser {

    public EyeGuideBeaconParser() {
        setBeaconLayout("m:2-3=0215,i:4-19,i:20-21,i:22-23,p:24-24");
    }

    @Override
    public Beacon fromScanData(byte[] scanData, int rssi, BluetoothDevice device, long timestampMs) {
        return fromScanData(scanData, rssi, device, timestampMs, new EyeGuideBeacon());
    }
}

// Stand-in for the beacon library's org.altbeacon.beacon.service.scanner.CycledLeScanner (part of the beacon stand-in, see
// BeaconManager): only the scan-cycle counters that app/featureconfig/AppLog reports (a patched library had them);
// BeaconManager.reportBeacons counts the cycles.
package org.altbeacon.beacon.service.scanner;

public final class CycledLeScanner {
    public static int scanCycles = 0;
    public static int failureCount = 0;

    private CycledLeScanner() {
    }
}

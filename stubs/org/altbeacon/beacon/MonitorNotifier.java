// Stand-in for the beacon library's org.altbeacon.beacon.MonitorNotifier (part of the beacon stand-in, see BeaconManager):
// told when the device enters or leaves a monitored region.
package org.altbeacon.beacon;

public interface MonitorNotifier {
    int INSIDE = 1;
    int OUTSIDE = 0;

    void didEnterRegion(Region region);

    void didExitRegion(Region region);

    void didDetermineStateForRegion(int state, Region region);
}

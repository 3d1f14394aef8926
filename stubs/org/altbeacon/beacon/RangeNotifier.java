// Stand-in for the beacon library's org.altbeacon.beacon.RangeNotifier (part of the beacon stand-in, see BeaconManager):
// told after each scan cycle which beacons of a ranged region were seen.
package org.altbeacon.beacon;

import java.util.Collection;

public interface RangeNotifier {
    void didRangeBeaconsInRegion(Collection<Beacon> beacons, Region region);
}

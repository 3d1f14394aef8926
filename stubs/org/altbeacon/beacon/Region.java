// Stand-in for the beacon library's org.altbeacon.beacon.Region (part of the beacon stand-in, see BeaconManager): the
// beacons whose identifiers match the given ones (null matches any).
package org.altbeacon.beacon;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public class Region {
    private final String uniqueId;
    private final List<Identifier> identifiers;

    public Region(String uniqueId, Identifier id1, Identifier id2, Identifier id3) {
        // A null uniqueId is kept here and throws only later, in hashCode or equals. The library's
        // constructor throws NullPointerException at once.
        this.uniqueId = uniqueId;
        this.identifiers = new ArrayList<>(Arrays.asList(id1, id2, id3));
    }

    public String getUniqueId() {
        return uniqueId;
    }

    public boolean matchesBeacon(Beacon beacon) {
        List<Identifier> beaconIdentifiers = beacon.getIdentifiers();
        for (int i = 0; i < identifiers.size(); i++) {
            Identifier identifier = identifiers.get(i);
            if (identifier != null
                    && (i >= beaconIdentifiers.size() || !identifier.equals(beaconIdentifiers.get(i)))) {
                return false;
            }
        }
        return true;
    }

    @Override
    public boolean equals(Object o) {
        return o instanceof Region && uniqueId.equals(((Region) o).uniqueId);
    }

    @Override
    public int hashCode() {
        return uniqueId.hashCode();
    }

    @Override
    public String toString() {
        return "id1: " + identifiers.get(0) + " id2: " + identifiers.get(1) + " id3: " + identifiers.get(2);
    }
}

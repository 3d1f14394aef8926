package app.beacon;

/**
 * One observation of a beacon at a known place: its identifier, its position, the distance estimated from the
 * signal and the signal strength (RSSI). Sorted strongest first.
 */
public final class BeaconMarker implements Comparable<BeaconMarker> {

    private final String identifier;
    private final double latitude;
    private final double longitude;
    private final double distance;
    private final double signalStrength;

    public BeaconMarker(String identifier, double latitude, double longitude, double distance, double signalStrength) {
        this.identifier = identifier;
        this.latitude = latitude;
        this.longitude = longitude;
        this.distance = distance;
        this.signalStrength = signalStrength;
    }

    public String getIdentifier() {
        return identifier;
    }

    public double getLatitude() {
        return latitude;
    }

    public double getLongitude() {
        return longitude;
    }

    public double getDistance() {
        return distance;
    }

    public double getSignalStrength() {
        return signalStrength;
    }

    @Override
    public int compareTo(BeaconMarker other) {
        return Double.compare(other.signalStrength, signalStrength);
    }
}

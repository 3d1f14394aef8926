/*
 * Describes a beacon at a fixed map position and keeps the distance and signal strength of its
 * latest sighting. An item is built from a BEACONS row, keyed by uuid, major and minor, and
 * updated through setBeacon whenever a scan reports that beacon. It is then turned into a
 * BeaconMarker for locating the device.
 */
package app.exhibit;

import android.database.Cursor;

import app.beacon.BeaconMarker;
import app.util.AppUtils;

import org.altbeacon.beacon.Beacon;

/**
 * A beacon placed at a known position (BEACONS row); the last sighting of the beacon gives its distance.
 */
public class ExhibitItem {

    private final String uuid;
    private final String major;
    private final String minor;
    private final double latitude;
    private final double longitude;
    /**
     * Stays -1 until the first setBeacon, which marks a beacon that has not been seen yet.
     */
    private double distance = -1;
    private int signalStrength;

    public ExhibitItem( String uuid, String major, String minor, double latitude, double longitude ) {

        this.uuid = uuid;
        this.major = major;
        this.minor = minor;
        this.latitude = latitude;
        this.longitude = longitude;
    }

    public static ExhibitItem fromCursor( Cursor cursor ) {

        return new ExhibitItem( AppUtils.getStringColumn( cursor, "UUID" ),
                AppUtils.getStringColumn( cursor, "MAJOR" ),
                AppUtils.getStringColumn( cursor, "MINOR" ),
                parse( AppUtils.getStringColumn( cursor, "LAT" ) ),
                parse( AppUtils.getStringColumn( cursor, "LNG" ) ) );
    }

    /**
     * A coordinate that is not a number becomes 0 rather than failing the whole row.
     */
    private static double parse( String value ) {

        try {
            return Double.parseDouble( value );
        }
        catch ( NumberFormatException e ) {
            return 0;
        }
    }

    /** The key BeaconScanner looks configs up by: lower-case uuid, major and minor. */
    public String getBeaconKey() {

        // Only the uuid is lower-cased: uuid ABCD, major 1 and minor 2 give abcd:1:2.
        return uuid.toLowerCase() + ":" + major + ":" + minor;
    }

    public void setBeacon( Beacon beacon ) {

        // Each sighting replaces the previous one outright; nothing is averaged.
        this.distance = beacon.getDistance();
        this.signalStrength = beacon.getRssi();
    }

    public String getIdentifier() {

        return getBeaconKey();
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

    public int getSignalStrength() {

        return signalStrength;
    }

    /** This beacon's last sighting as a marker for the BeaconLocator. */
    public BeaconMarker toMarker() {

        // An unseen beacon goes out with distance -1 and signal strength 0.
        return new BeaconMarker( getIdentifier(), latitude, longitude, distance, signalStrength );
    }

    @Override
    public String toString() {

        return "[" + getBeaconKey() + ";" + latitude + ";" + longitude + ";" + distance + ";" + signalStrength + "]";
    }
}

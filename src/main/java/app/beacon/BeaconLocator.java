package app.beacon;

import app.beacon.BeaconMarker;
import app.mapview.GeoMath;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;

import org.altbeacon.beacon.logging.LogManager;

/**
 * <p>calculate the beacon's location based on various geo techniques.</p>
 * <p>This class intersects the circles given by multiple observations
 * (location and distance) to determine the position of the beacon.</p>
 */
@SuppressWarnings({"unused","WeakerAccess"})
public class BeaconLocator {

    /** the ratio factor */
    private static float ratioFactor = 0.75f;

    /** the radius factor */
    private static float radiusFactor = 2.0f;

    /** within this distance the strongest observation is preferred over the majority */
    @SuppressWarnings("FieldCanBeLocal")
    private static double maxDistance = 5;

    /** singleton an instance of this class */
    private static BeaconLocator instance;

    /* the ID of the beacon being recorded */
    private String beaconId;

    /* the timestamp of the last calculation */
    private long timestamp;

    /* the latitude/longitude for the received observation */
    private Double[] location;

    /* the accuracy in meters of the calculation */
    private float accuracy;

    /* the samples to keep in memory */
    private List samples = new ArrayList();

    /* the timestamps for the samples */
    private List sampleTimes = new ArrayList();

    /** should circle intersections be used for calculating the beacon location? */
    private boolean useCircleIntersections = true;

    /** should triple point matching be used? */
    private boolean usePointTriples = true;

    /** should outliers be filtered out? */
    private boolean filterOutliers = true;

    /** signal margin below the average under which an observation is an outlier */
    private int outlierMargin = 10;

    /** added to the distance of the reference observation to give the accuracy */
    private float distanceOffset = 5f;

    /** smooth the location by this number of samples */
    private int maxSamples = 5;

    /** the max age of samples before ignoring them */
    private long maxAgeMillis = 60000L;

    /** should the points be smoothed over maxSample messages */
    private boolean smoothLocation = true;

    /** should every calculation always prefer the strongest signal? */
    private boolean preferStrongest = true;

    /** should the default filter be used? */
    private boolean useDefaultFilter = true;

    /**
     * create a new instance of this class
     */
    private BeaconLocator() {
        super();

    } // BeaconLocator

    /**
     * adds a sample to the given list of Double[] objects
     * @param sample
     */
    private List addSample( Double[] sample ) {
        // Recreates both lists together so samples and sampleTimes always stay index-aligned.
        if (this.samples==null || this.sampleTimes==null) {
            this.samples = new ArrayList();
            this.sampleTimes = new ArrayList();
        }
        this.samples.add( sample );
        this.sampleTimes.add(System.currentTimeMillis());

        // Drops only the oldest entry per call, so lowering maxSamples shrinks the list by one per
        // new sample, not at once.
        if (this.samples.size()>this.maxSamples) {
                this.samples.remove( 0 );
                this.sampleTimes.remove( 0 );
        }

        return this.samples;
    } // addSample

    /**
     * <p>calculates the intersection points of two circles, using Haversine distances.</p>
     *
     * @param lat the latitude of the first circle's origin, in decimal degrees
     * @param lng the longitude of the first circle's origin, in decimal degrees
     * @param rad the radius of the first circle, in meters
     * @param lat2 the latitude of the second circle's origin, in decimal degrees
     * @param lng2 the longitude of the second circle's origin, in decimal degrees
     * @param rad2 the radius of the second circle, in meters
     * @return an array with one or two points
     */
	private Double[][] circleIntersections(
        double lat, double lng, double rad,
        double lat2, double lng2, double rad2
    ) {

        // distance between the two circle's origines
        double distance = GeoMath.haversineDistance( lat, lng, lat2, lng2 );

        // calculate the angle to the circle from the first point
        double angle = GeoMath.bearing( lat, lng, lat2, lng2 );

        // calculate the reverse angle to the origin
        double reverseAngle = GeoMath.reverseBearing(angle);

        // calculate the cosinus for the angle (and go back to degrees)
        double cosinus = GeoMath.radiansToDegrees(Math.acos(
            (Math.pow(rad,2) + Math.pow(distance,2) - Math.pow(rad2,2)) / (2 * rad * distance)
        ));

        // the results array
        Double[][] result;

        /**
         * if the total of both radiuses is smaller than the distance
         * then set the point between the two centers, in the ratio of the
         * radiuses. if the total of the radiuses is 0, the middle is used
         */
        if ((rad + rad2) < (distance+2)) {
            // Circles that don't reach each other, with 2 m of slack, give one point on the
            // segment between the centres. Example: rad=3, rad2=1, distance=8 gives ratio 0.75, so
            // 6 is passed to interpolate.
            double totalRadious = rad + rad2;
            double ratio = 0.5;
            if (totalRadious>0) ratio = rad / totalRadious;
            Double[] point = GeoMath.interpolate( lat, lng, lat2, lng2, ratio * distance) ;
            result = new Double[1][2];
            result[0] = point;

        /**
         * if the cosinus is a NaN use the point on the first circle in the direction
         * of the second one, otherwise use the angle (and +/- cosinus) to calculate
         * two different intersections
         */
        } else if (Double.isNaN( cosinus )) {
            // One circle contains the other, so a single point at distance rad from the first
            // origin is returned.
            Double[] point = GeoMath.destinationPoint( lat, lng, rad, GeoMath.reverseBearing( reverseAngle ) );
            result = new Double[1][2];
            result[0] = point;

        } else {
            // The two intersections lie symmetrically at bearing ± the law-of-cosines angle. One
            // wrap puts each back into [0, 360] as long as angle stays within that range, since
            // acos yields 0..180 degrees.
            double angle1 = angle + cosinus;
            double angle2 = angle - cosinus;
            if (angle1>360) {
                angle1 -= 360;
            } else if (angle1<0) {
                angle1 += 360;
            }
            if (angle2>360) {
                angle2 -= 360;
            } else if (angle2<0) {
                angle2 += 360;
            }
            double lat1,lng1;
            lat1 = lat;
            lng1 = lng;
            Double[] coordinates1 = GeoMath.destinationPoint(lat1,lng1,rad,angle1);
            Double[] coordinates2 = GeoMath.destinationPoint(lat1,lng1,rad,angle2);
            result = new Double[2][2];
            result[0] = coordinates1;
            result[1] = coordinates2;
        }

        return result;
	} // circleIntersections

    /**
     * keeps only the observations of one beacon identifier: the identifier of the
     * strongest observation if its distance is within the max distance, otherwise
     * the most frequently received identifier.
     * This method removes from the list any other identifier.
     * @param objects the list of markers to work on
     */
    private void keepMajorityIdentifier( List objects, BeaconMarker strongest ) {

        // Mutates the caller's list in place. A null or empty list is left untouched.
        if ((objects!=null)&&(objects.size()>0)) {

            // record the occurrences of each identifier
            HashMap identifierCounts = new HashMap();
            String identifier = (strongest != null) ? strongest.getIdentifier() : null;
            double strongestDistance = (strongest != null) ? strongest.getDistance() : -1;

            // A null strongest, or one with a negative or more-than-maxDistance (5 m) distance,
            // falls back to a majority vote. Otherwise the strongest's identifier wins outright.
            if ((strongestDistance < 0) || (strongestDistance > this.getMaxDistance())) {

                int maxCount = 0;

                for ( int i=0; i<objects.size(); i++ ) {
                    BeaconMarker marker = (BeaconMarker)objects.get(i);

                    int count = identifierCounts.get(marker.getIdentifier()) != null ?
                        ((Integer)identifierCounts.get(marker.getIdentifier())).intValue() : 0;
                    identifierCounts.put( marker.getIdentifier(), Integer.valueOf(count+1) );

                }

                Iterator keys = identifierCounts.keySet().iterator();
                while (keys.hasNext()) {
                    String key  = (String)keys.next();
                    Integer count = (Integer)identifierCounts.get(key);
                    // Strict comparison means on a tie the key met first in HashMap iteration
                    // order wins, and that order is not defined.
                    if ((count!=null)&&(maxCount<count.intValue())) {
                        maxCount = count.intValue();
                        identifier = key;
                    }
                }
            }

            // With a null identifier nothing is removed and the list keeps every beacon.
            if (identifier!=null) {
                List toRemove = new ArrayList();
                for (int i=0; i<objects.size(); i++) {
                    BeaconMarker marker = (BeaconMarker)objects.get(i);
                    if (identifier.compareTo(marker.getIdentifier())!=0) {
                        toRemove.add( marker );
                    }
                }

                objects.removeAll(toRemove);

            }

        }

    } // keepMajorityIdentifier

    /**
     * Removes each marker that has received less signal strength
     * than the average of the total assembly minus the outlier margin
     * @param objects the list of markers to analyze
     */
    private void removeOutliers( List objects ) {

        // Needs at least three markers; with two, the weaker would always fall below a small
        // margin. Example: -60, -62, -80 average -67.33, threshold -77.33, so only -80 is dropped.
        // The list must be non-null.
        if (objects.size()>2) {
            double averageSignal = 0;

            for (int index=0; index<objects.size(); index++) {
                BeaconMarker marker = (BeaconMarker)objects.get(index);
                averageSignal += marker.getSignalStrength();
            }
            averageSignal = averageSignal / objects.size();

            List outliers = new ArrayList();
            for (Object object : objects) {
                BeaconMarker marker = (BeaconMarker) object;
                if (marker.getSignalStrength() < (averageSignal - this.outlierMargin)) {
                    outliers.add(marker);
                }
            }

            objects.removeAll(outliers);
        }

    } // removeOutliers

    /**
     * takes in input an array of points as a list<Double[]> and returns the
     * point with the most peers
     * @param points
     * @return
     */
    private Double[] findDensestPoint( List points, int precision, int maxPrecision ) {

        // Tolerance in degrees per axis: precision 0 → 0.000001, 1 → 0.00001, 2 → 0.0001.
        double compatibilityRatio = Math.pow(10,precision) * 0.000001;
        Double[] winner = null;
        int maxPeers = 0;

        // scan and find for each point how many close ones are around
        for ( int index=0; index<points.size(); index++ ) {
            Double[] coordinate = (Double[])points.get(index);
            int peers = 0;

            // Only later points are counted as peers, so earlier points score higher in a cluster.
            // On equal counts the first point found is kept.
            for ( int index2=index; index2<points.size(); index2++ ) {
                Double[] coordinate2 = (Double[])points.get(index2);

                if ((index!=index2)&&(
                    (Math.abs(coordinate[0].doubleValue() - coordinate2[0].doubleValue()) < compatibilityRatio) &&
                    (Math.abs(coordinate[1].doubleValue() - coordinate2[1].doubleValue()) < compatibilityRatio)
                ))
                {
                    peers++;
                }
            }

            if (peers>maxPeers) {
                maxPeers = peers;
                winner = coordinate;
            }

        } // each point

        // go recursively to max precision if no point was actually discovered
        if ((maxPeers<=0)&&(precision<maxPrecision)) {
            winner = this.findDensestPoint( points, precision+1, maxPrecision );
        }

        return winner;
    } // findDensestPoint

    /**
     * takes a list of coordinates in input (as Double[] elements) and returns the densest
     * of them or, failing that, the closest to the given <code>referenceCoordinate</code>
     * @param coordinates the list of potential coordinates to identify
     * @param referenceCoordinate the reference coordinate
     * @return
     */
    private Double[] pickClosestPoint( List coordinates, Double[] referenceCoordinate ) {

        Double[] point = null;
        // A single candidate is returned directly, without any density check.
        if (coordinates.size()==1) {

            point = (Double[])coordinates.get(0);

        } else {

            // scan and find for each point how many close ones are around
            point = this.findDensestPoint( coordinates, 0, 2 );

            // if no dense point was discovered, select the closest of all to the reference point
            if ((point==null)&&(referenceCoordinate!=null)) {
                double closest = Double.MAX_VALUE;

                for ( int index=0; index<coordinates.size(); index++ ) {
                    Double[] coordinate2 = (Double[])coordinates.get( index );

                    double distance = GeoMath.haversineDistance(
                        referenceCoordinate[0].doubleValue(), referenceCoordinate[1].doubleValue(),
                        coordinate2[0].doubleValue(), coordinate2[1].doubleValue()
                    );
                    if (distance<closest) {
                        closest = distance;
                        point = coordinate2;
                    }
                }
            }
        }

        return point;
    } // pickClosestPoint

    /**
     * Return the current instance of this class
     * @return
     */
    public static BeaconLocator getInstance() {
        // Lazily created on first call. Every caller shares the same samples and last result.
        if (BeaconLocator.instance==null) {
            BeaconLocator.instance = new BeaconLocator();
        }
        return BeaconLocator.instance;
    } // getInstance

    /**
     * Takes an array of coordinates in the input and returns the average of them
     * @param coordinates the array of coordinates to analyze. each coordinate must be a
     * Double[] array of latitude and longitude
     * @return
     */
    private Double[] averageLocation( List coordinates ) {
        Double[] average = null;

        // Points are averaged as summed 3D vectors from toCartesian and converted back. The list
        // must be non-empty: callers reach this only right after addSample.
        if (coordinates!=null) {
            double[] tmpResult = { 0,0,0 };

            for ( int i=0; i<coordinates.size(); i++ ) {
                Double[] coordinate = (Double[])coordinates.get( i );
                double[] vector = GeoMath.toCartesian( coordinate[0], coordinate[1] );
                if (i==0) { // first element. copy the values and continue
                    tmpResult[0] = vector[0];
                    tmpResult[1] = vector[1];
                    tmpResult[2] = vector[2];

                } else {
                    tmpResult = GeoMath.addVectors( tmpResult, vector );

                } // else - copy or sum
            } // each element

            tmpResult = GeoMath.divideVector( tmpResult, coordinates.size() );
            average = GeoMath.fromCartesian( tmpResult );

        } // if

        return average;
    } // averageLocation

    /**
     * get the max distance allow from reference locations
     * @return
     */
    public static double getMaxDistance() {
        return BeaconLocator.maxDistance;
    } // getMaxDistance

    /**
     * get the radius factor being used
     * @return
     */
    public static float getRadiusFactor() {
        return BeaconLocator.radiusFactor;
    } // getRadiusFactor

    /**
     * get the ratio factor being used
     * @return
     */
    public static float getRatioFactor() {
        return BeaconLocator.ratioFactor;
    } // getRatioFactor

    /**
     * uses all known methods to calculate the location of the beacon
     * based on the available circles. To get the best out of this method,
     * provide this object with as many <code>BeaconMarker</code> instances as possible.
     * @param markers
     * @return <code>true</code> if a location was calculated
     */
    public boolean calculateLocation( List markers ) {

        if ((markers != null) && (markers.size() > 0)) {

            try {

                // order the list
                Collections.sort(markers);

                // the reference observation (first after sorting)
                BeaconMarker strongest = (BeaconMarker)markers.get(0);

                // filter observations to maximize accuracy
                if (this.preferStrongest) {
                    // May remove the first marker, so the reference is re-read from the filtered
                    // list. If the list empties, the previous reference is kept.
                    this.keepMajorityIdentifier( markers, strongest );
                    if (markers.size()>0) strongest = (BeaconMarker)markers.get(0);
                }

                if (strongest!=null) {
                    // first: verify if the beacon is still current
                    this.clearIfBeaconChanged( strongest.getIdentifier() );

                    // then: filter out signals
                    if (this.filterOutliers) this.removeOutliers( markers );

                    // the coordinates of the reference observation
                    Double[] strongestCoordinates = new Double[2];
                    strongestCoordinates[0] = strongest.getLatitude();
                    strongestCoordinates[1] = strongest.getLongitude();

                    // collect the candidate points from all the circles
                    List candidates = new ArrayList();

                    // Each unordered pair (i<j) and each triple (i<j<k) is visited once. Example:
                    // 4 markers give 6 pairs with up to 12 points and 4 triples.
                    for (int i = 0; i < markers.size(); i++) {
                        BeaconMarker markerA = (BeaconMarker) markers.get(i);

                        for (int j = i; j < markers.size(); j++) {
                            if (i != j) {
                                BeaconMarker markerB = (BeaconMarker) markers.get(j);

                                if (useCircleIntersections) {

                                    // first, let's match circles with one another
                                    Double[][] intersections = this.circleIntersections(
                                            markerA.getLatitude(), markerA.getLongitude(), markerA.getDistance(),
                                            markerB.getLatitude(), markerB.getLongitude(), markerB.getDistance()
                                    );

                                    // add the first intersection
                                    if (intersections.length > 0 && !Double.isNaN(intersections[0][0]) && !Double.isNaN(intersections[0][1]))
                                        candidates.add(intersections[0]);

                                    // add the second intersection
                                    if (intersections.length > 1 && !Double.isNaN(intersections[1][0]) && !Double.isNaN(intersections[1][1]))
                                        candidates.add(intersections[1]);
                                }

                                // finally, for triples, match the circle B with all the following ones
                                if (usePointTriples) for (int k = j; k < markers.size(); k++) {

                                    // verify that the element is not already a start/end point
                                    if (j != k) {
                                        BeaconMarker markerC = (BeaconMarker) markers.get(k);

                                        Double[] interpolatedPoint = GeoMath.circleIntersection(
                                                markerA.getLatitude(), markerA.getLongitude(), markerA.getDistance(),
                                                markerB.getLatitude(), markerB.getLongitude(), markerB.getDistance(),
                                                markerC.getLatitude(), markerC.getLongitude(), markerC.getDistance()
                                        );
                                        if (interpolatedPoint != null &&
                                                !Double.isNaN(interpolatedPoint[0]) && !Double.isNaN(interpolatedPoint[1])) {

                                            candidates.add(interpolatedPoint);
                                        }
                                    }
                                }

                            } // a != b
                        } // j<size

                    } // circles conjunction

                    // pick the densest candidate, or the one closest to the reference observation
                    Double[] matchingCoordinate = null;
                    if (candidates.size() > 0) {
                        matchingCoordinate = this.pickClosestPoint(candidates, strongestCoordinates);
                    }

                    // With one marker, or no usable intersection, the reference observation's own
                    // position is used.
                    if (matchingCoordinate == null) {
                        matchingCoordinate = new Double[2];
                        matchingCoordinate[0] = Double.valueOf(strongest.getLatitude());
                        matchingCoordinate[1] = Double.valueOf(strongest.getLongitude());
                    }

                    // The stored location is the average of the last maxSamples results, not the
                    // newest point alone.
                    if (this.smoothLocation) {
                        this.addSample( matchingCoordinate );
                        matchingCoordinate = this.averageLocation( this.samples );
                    }
                    this.location = matchingCoordinate;
                    this.beaconId = strongest.getIdentifier();
                    // Example: a reference distance of 3.2 m with the 5 m offset gives an accuracy
                    // of 8.2 m.
                    this.accuracy = (float) strongest.getDistance() + this.distanceOffset;
                    this.timestamp = System.currentTimeMillis();
                    return true;

                } // if strongest != null
            } catch( Exception thr ) {
                // Any failure returns false and leaves the previous location, beaconId and
                // accuracy unchanged.
                thr.printStackTrace();
                LogManager.e( "BeaconNotificationManager", "error while calculating beacon location " + thr.getMessage() );

            } // exception

        } // if markers != null

        return false;
    } // calculateLocation

    /**
     * clears the samples when the observed beacon differs from the last one
     * @param identifier the identifier of the current beacon
     */
    private void clearIfBeaconChanged( String identifier ) {
        String lastId = this.beaconId;
        // Only samples are cleared here; the first calculation, with no previous beaconId, clears
        // nothing.
        if (lastId!=null && identifier!=null && this.samples!=null && lastId.compareTo(identifier)!=0) {
            this.samples.clear();
        }
    } // clearIfBeaconChanged

    /**
     * Get the position accuracy
     * @return
     */
    public float getAccuracy() {
        return this.accuracy;
    } // getAccuracy

    /**
     * Get the coordinates
     * @return
     */
    public Double[] getLocation() {
        return this.location;
    } // getLocation

    /**
     * Get the main beacon ID
     * @return
     */
    public String getBeaconId() {
        return this.beaconId;
    } // getBeaconId

    /**
     * set the number of samples that should be considered to calculate
     * the current location
     * @param samples
     */
    public void setMaxSamples( int samples ) {
        this.maxSamples = samples;
    } // maxSamples

    /**
     * set the max number of milliseconds to store samples for
     * @param ms
     */
    public void setMaxAgeMillis( long ms ) {
        this.maxAgeMillis = ms;
    } // setMaxAgeMillis

} // BeaconLocator

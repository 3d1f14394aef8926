package app.map;

import android.graphics.Point;
import android.location.Location;

import app.mapview.GeoMath;

/**
 * The geo bounds of a map (x = longitude, y = latitude): which positions lie on it and where they are drawn.
 */
public final class MapProjection {

    private final double minX;
    private final double minY;
    private final double maxX;
    private final double maxY;

    public MapProjection(double minX, double minY, double maxX, double maxY) {
        this.minX = minX;
        this.minY = minY;
        this.maxX = maxX;
        this.maxY = maxY;
    }

    public boolean contains(Location location, Float zoom) {
        return location != null && isOnMap(location.getLatitude(), location.getLongitude(), 0f);
    }

    public boolean containsLocation(Location location, Float rotation) {
        return location != null && isOnMap(location.getLatitude(), location.getLongitude(), rotation != null ? rotation : 0f);
    }

    // Distance in meters from the centre of the map
    public double distanceTo(double latitude, double longitude) {
        return GeoMath.haversineDistance((minY + maxY) / 2, (minX + maxX) / 2, latitude, longitude);
    }

    // The map's width in meters: a distance in meters times the drawable's width divided by it gives pixels
    public float getPixelPerMeter() {
        double lat = (minY + maxY) / 2;
        return (float) GeoMath.haversineDistance(lat, minX, lat, maxX);
    }

    public boolean isOnMap(double latitude, double longitude, float rotation) {
        double[] p = normalized(latitude, longitude, rotation);
        return p[0] >= 0 && p[0] <= 1 && p[1] >= 0 && p[1] <= 1;
    }

    // The position's pixel on a drawable of the given size whose map is turned by rotation degrees
    public Point toPixel(Location location, int width, int height, float rotation) {
        double[] p = normalized(location.getLatitude(), location.getLongitude(), rotation);
        return new Point((int) Math.round(p[0] * width), (int) Math.round(p[1] * height));
    }

    // 0..1 across (left to right) and down (top to bottom) the map, turned about its centre
    private double[] normalized(double latitude, double longitude, float rotation) {
        double u = (longitude - minX) / (maxX - minX) - 0.5;
        double v = (maxY - latitude) / (maxY - minY) - 0.5;
        double r = Math.toRadians(rotation);
        double ru = u * Math.cos(r) - v * Math.sin(r);
        double rv = u * Math.sin(r) + v * Math.cos(r);
        return new double[]{ru + 0.5, rv + 0.5};
    }
}

/*
 * Builds the routing graph's edge list in one query that joins each KANTEN row to both of its
 * nodes and, where present, their origin maps, then turns every row into an Edge. The weight is a
 * haversine distance when both nodes lie on sized maps, and otherwise a plain distance in the
 * nodes' map coordinates.
 */
package app.db.query;

import android.database.Cursor;

import app.db.CursorHelper;
import app.db.Database;
import app.mapview.GeoMath;
import app.model.ViewMode;

import java.util.ArrayList;

/**
 * Loads the edges of the routing graph (table KANTEN), each weighted with the distance in meters between its two
 * nodes, taken from the nodes' positions on their origin maps and those maps' geo references.
 */
public class EdgeQuery {

    /**
     * Inner joins drop an edge whose node rows are absent. Left joins keep an edge whose node has
     * no origin map, leaving that map's columns null, so position treats the map as unsized.
     */
    private static final String SQL = "SELECT KANTEN.KNOTEN_1_ID AS SOURCE, KANTEN.KNOTEN_2_ID AS TARGET, "
            + "N1.ORIGIN_X AS X1, N1.ORIGIN_Y AS Y1, K1.WIDTH AS W1, K1.HEIGHT AS H1, K1.NORTH AS NO1, K1.WEST AS WE1, "
            + "K1.SOUTH AS SO1, K1.EAST AS EA1, "
            + "N2.ORIGIN_X AS X2, N2.ORIGIN_Y AS Y2, K2.WIDTH AS W2, K2.HEIGHT AS H2, K2.NORTH AS NO2, K2.WEST AS WE2, "
            + "K2.SOUTH AS SO2, K2.EAST AS EA2 "
            + "FROM KANTEN JOIN KNOTEN N1 ON N1.ID = KANTEN.KNOTEN_1_ID JOIN KNOTEN N2 ON N2.ID = KANTEN.KNOTEN_2_ID "
            + "LEFT JOIN KARTEN K1 ON K1.ID = N1.ORIGIN_MAP_ID LEFT JOIN KARTEN K2 ON K2.ID = N2.ORIGIN_MAP_ID";

    public ArrayList load(ViewMode mode) {
        ArrayList result = new ArrayList();
        Cursor c = Database.getInstance().rawQuery(SQL, new String[0]);
        if (c == null) {
            return result;
        }
        try {
            while (c.moveToNext()) {
                String source = CursorHelper.getString(c, "SOURCE", "");
                String target = CursorHelper.getString(c, "TARGET", "");
                double[] p1 = position(c, "1", "X1", "Y1", "W1", "H1");
                double[] p2 = position(c, "2", "X2", "Y2", "W2", "H2");
                double weight;
                // Both ends could be placed on the globe, so the distance comes from their lat/lng
                // pairs.
                if (p1 != null && p2 != null) {
                    weight = GeoMath.haversineDistance(p1[0], p1[1], p2[0], p2[1]);
                } else {
                    // The fallback is in map coordinate units, not meters: nodes at (0, 0) and (3,
                    // 4) give a weight of 5.
                    double dx = CursorHelper.getDouble(c, "X2", 0d) - CursorHelper.getDouble(c, "X1", 0d);
                    double dy = CursorHelper.getDouble(c, "Y2", 0d) - CursorHelper.getDouble(c, "Y1", 0d);
                    weight = Math.sqrt(dx * dx + dy * dy);
                }
                // The id joins both node ids, so an edge from 12 to 34 gets the id 12-34.
                result.add(new Edge(source + "-" + target, source, target, weight));
            }
        } finally {
            // The cursor is closed even if reading a row throws.
            c.close();
        }
        return result;
    }

    // lat/lng of a node on its geo-referenced origin map, or null if the map has no size
    private static double[] position(Cursor c, String n, String xCol, String yCol, String wCol, String hCol) {
        int width = CursorHelper.getInteger(c, wCol, 0);
        int height = CursorHelper.getInteger(c, hCol, 0);
        if (width <= 0 || height <= 0) {
            return null;
        }
        // The suffix n picks the bounds of the matching node's map, e.g. NO1 for the first node,
        // in north, west, south, east order.
        double[] geo = {CursorHelper.getDouble(c, "NO" + n, 0d), CursorHelper.getDouble(c, "WE" + n, 0d),
                CursorHelper.getDouble(c, "SO" + n, 0d), CursorHelper.getDouble(c, "EA" + n, 0d)};
        double[] latLng = new double[2];
        GeoMath.toLatLng(CursorHelper.getDouble(c, xCol, 0d), CursorHelper.getDouble(c, yCol, 0d), latLng, width, height, geo);
        return latLng;
    }
}

/*
 * Holds one KARTEN row, filled by fromCursor and duplicated field by field by copyTo, which
 * subclasses call from their own copy, so a new field must be added to both. The bounds are
 * offered as one array for GeoMath and as corner getters.
 */
package app.db.query;

import android.database.Cursor;

import app.db.CursorHelper;
import app.model.BaseEntity;
import app.model.Item;

/**
 * A map (table KARTEN): its size in pixels (WIDTH, HEIGHT) and its geo reference, the bounds NORTH, WEST, SOUTH,
 * EAST in degrees.
 */
public class MapInfo extends BaseEntity {

    protected String parentId;
    /**
     * Raw PARENT_ELEMENT_ID text, which may list several element ids separated by '|'.
     */
    protected String parentElementIds;
    protected int flags;
    protected String name;
    protected int width;
    protected int height;
    protected float x;
    protected float y;
    protected double north;
    protected double south;
    protected double east;
    protected double west;

    /**
     * Each CursorHelper call names a fallback: an empty string for ID, null for the texts and 0
     * for the numbers.
     */
    public MapInfo fromCursor(Cursor cursor) {
        itemId = CursorHelper.getString(cursor, "ID", "");
        parentId = CursorHelper.getString(cursor, "PARENT_ID", null);
        parentElementIds = CursorHelper.getString(cursor, "PARENT_ELEMENT_ID", null);
        flags = CursorHelper.getInteger(cursor, "FLAGS", 0);
        name = CursorHelper.getString(cursor, "NAME", null);
        width = CursorHelper.getInteger(cursor, "WIDTH", 0);
        height = CursorHelper.getInteger(cursor, "HEIGHT", 0);
        x = CursorHelper.getFloat(cursor, "X", 0f);
        y = CursorHelper.getFloat(cursor, "Y", 0f);
        north = CursorHelper.getDouble(cursor, "NORTH", 0d);
        south = CursorHelper.getDouble(cursor, "SOUTH", 0d);
        east = CursorHelper.getDouble(cursor, "EAST", 0d);
        west = CursorHelper.getDouble(cursor, "WEST", 0d);
        return this;
    }

    protected void copyTo(MapInfo m) {
        m.itemId = itemId;
        m.parentId = parentId;
        m.parentElementIds = parentElementIds;
        m.flags = flags;
        m.name = name;
        m.width = width;
        m.height = height;
        m.x = x;
        m.y = y;
        m.north = north;
        m.south = south;
        m.east = east;
        m.west = west;
    }

    @Override
    public Item copy() {
        MapInfo m = new MapInfo();
        copyTo(m);
        return m;
    }

    @Override
    public String getTitle() {
        // Falls back to the id when NAME is null.
        return name != null ? name : itemId;
    }

    public int getWidth() {
        return width;
    }

    public int getHeight() {
        return height;
    }

    // {north, west, south, east}, as GeoMath.toLatLng/toPixel take it
    public double[] getGeoReference() {
        // A new array is built on each call, so a caller may change it without touching this map.
        return new double[]{north, west, south, east};
    }

    /**
     * North with west gives the north-west corner, and south with east gives the south-east one.
     */
    public double getNorthWestLatitude() {
        return north;
    }

    public double getNorthWestLongitude() {
        return west;
    }

    public double getSouthEastLatitude() {
        return south;
    }

    public double getSouthEastLongitude() {
        return east;
    }
}

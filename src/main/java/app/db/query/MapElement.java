package app.db.query;

import android.database.Cursor;
import android.location.Location;
import android.text.TextUtils;

import app.model.Item;

/**
 * A map (table KARTEN) as a node of the map tree: its parent map, the element of the parent map it is shown by
 * (PARENT_ELEMENT_ID), its place on the parent map (X, Y) and its geo bounds.
 */
public class MapElement extends MapInfo {

    @Override
    public MapElement fromCursor(Cursor cursor) {
        super.fromCursor(cursor);
        return this;
    }

    @Override
    public Item copy() {
        MapElement m = new MapElement();
        copyTo(m);
        return m;
    }

    public String getElementId() {
        return itemId;
    }

    public String getParentId() {
        return parentId;
    }

    // The (first) element of the parent map this map is shown by
    public String getStandId() {
        if (TextUtils.isEmpty(parentElementIds)) {
            return null;
        }
        int bar = parentElementIds.indexOf('|');
        return bar < 0 ? parentElementIds : parentElementIds.substring(0, bar);
    }

    public boolean isRoot() {
        return TextUtils.isEmpty(parentId) || "-1".equals(parentId);
    }

    // FLAGS bit 1: the map is shown
    public boolean isHidden() {
        return (flags & 1) == 0;
    }

    // FLAGS bit 2: the map's list is shown expanded
    public boolean isOpen() {
        return (flags & 2) != 0;
    }

    public String getHallName() {
        return name;
    }

    public String getDisplayName() {
        return getTitle();
    }

    public double[] getScale() {
        return getGeoReference();
    }

    public float getX() {
        return x;
    }

    public float getY() {
        return y;
    }

    public double getLatitude() {
        return (north + south) / 2;
    }

    public double getLongitude() {
        return (east + west) / 2;
    }

    public Location getLocation() {
        Location location = new Location("KARTEN");
        location.setLatitude(getLatitude());
        location.setLongitude(getLongitude());
        return location;
    }

    // geo bounds: x is the longitude, y the latitude
    public double getMinX() {
        return west;
    }

    public double getMinY() {
        return south;
    }

    public double getMaxX() {
        return east;
    }

    public double getMaxY() {
        return north;
    }
}

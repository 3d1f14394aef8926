package app.db.query;

import android.database.Cursor;
import android.location.Location;
import android.text.TextUtils;

import app.db.CursorHelper;
import app.model.BaseEntity;
import app.model.Item;

/**
 * A node of the routing graph (table KNOTEN): its position on the map of its element (X, Y), on its origin map
 * (ORIGIN_X, ORIGIN_Y, ORIGIN_MAP_ID), the map element it belongs to, its type and name. Route computation adds
 * the node's geo position and its position on the map shown.
 */
public final class CatalogItem extends BaseEntity {

    private float x;
    private float y;
    private float originX;
    private float originY;
    private String mapId;
    private String elementId;
    private int type;
    private String name;
    private double latitude;
    private double longitude;
    private float mapX;
    private float mapY;

    public CatalogItem() {
    }

    public CatalogItem(String id, Float x, Float y, int type, String mapId, String elementId) {
        this.itemId = id;
        this.x = x;
        this.y = y;
        this.originX = x;
        this.originY = y;
        this.mapX = x;
        this.mapY = y;
        this.type = type;
        this.mapId = mapId;
        this.elementId = elementId;
    }

    public CatalogItem fromListCursor(Cursor cursor) {
        itemId = CursorHelper.getString(cursor, "ID", "");
        x = CursorHelper.getFloat(cursor, "X", 0f);
        y = CursorHelper.getFloat(cursor, "Y", 0f);
        originX = CursorHelper.getFloat(cursor, "ORIGIN_X", x);
        originY = CursorHelper.getFloat(cursor, "ORIGIN_Y", y);
        mapId = CursorHelper.getString(cursor, "ORIGIN_MAP_ID", null);
        elementId = CursorHelper.getString(cursor, "KARTENELEMENT_ID", null);
        type = CursorHelper.getInteger(cursor, "TYPE", 0);
        mapX = x;
        mapY = y;
        return this;
    }

    public CatalogItem fromCursor(Cursor cursor) {
        fromListCursor(cursor);
        if (cursor.getColumnIndex("NAME") >= 0) {
            name = CursorHelper.getString(cursor, "NAME", null);
        }
        return this;
    }

    @Override
    public Item copy() {
        CatalogItem c = new CatalogItem(itemId, x, y, type, mapId, elementId);
        c.originX = originX;
        c.originY = originY;
        c.name = name;
        c.latitude = latitude;
        c.longitude = longitude;
        c.mapX = mapX;
        c.mapY = mapY;
        return c;
    }

    @Override
    public String getTitle() {
        return getDisplayName();
    }

    public String getDisplayName() {
        return !TextUtils.isEmpty(name) ? name : itemId;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public float getX() {
        return x;
    }

    public float getY() {
        return y;
    }

    // A node has no extent
    public float getWidth() {
        return 0f;
    }

    public float getHeight() {
        return 0f;
    }

    public int getType() {
        return type;
    }

    public String getMapId() {
        return mapId;
    }

    // The hall a node lies in is the map it comes from
    public String getHallId() {
        return mapId;
    }

    public String getElementId() {
        return elementId;
    }

    // The map element (stand) the node belongs to
    public String getStandId() {
        return elementId;
    }

    // The id the route-planner server knows the node's place by: its map element
    public String getExternalId() {
        return elementId;
    }

    public void setLatLng(double latitude, double longitude) {
        this.latitude = latitude;
        this.longitude = longitude;
    }

    public double getLatitude() {
        return latitude;
    }

    public double getLongitude() {
        return longitude;
    }

    public void setMapPosition(float x, float y) {
        this.mapX = x;
        this.mapY = y;
    }

    public float getMapX() {
        return mapX;
    }

    public float getMapY() {
        return mapY;
    }

    public Location getLocation() {
        Location location = new Location("KNOTEN");
        location.setLatitude(latitude);
        location.setLongitude(longitude);
        return location;
    }
}

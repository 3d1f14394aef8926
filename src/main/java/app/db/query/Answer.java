package app.db.query;

import android.database.Cursor;
import android.graphics.PointF;

import app.db.CursorHelper;
import app.model.BaseEntity;
import app.model.Item;

/**
 * An element of a map (table KARTENELEMENTE): a stand, a hall, a POI, stairs and the like, with its rectangle on
 * its map (X, Y, WIDTH, HEIGHT) and its type.
 */
public final class Answer extends BaseEntity {

    /** Node and element types that matter for routing (KNOTEN.TYPE / KARTENELEMENTE.TYPE). */
    public enum ElementType {
        LIFT(93), STAIRS(94), ESCALATOR(95), EXIT(96), STEEP_RAMP(97), RAMP(98), PLATFORM(99);

        private final int value;

        ElementType(int value) {
            this.value = value;
        }

        public int getValue() {
            return value;
        }

        public static boolean isLift(int type) {
            return type == LIFT.value;
        }

        public static boolean isStairs(int type) {
            return type == STAIRS.value;
        }

        public static boolean isEscalator(int type) {
            return type == ESCALATOR.value;
        }

        // ramps of any slope, platforms included
        public static boolean isRamp(int type) {
            return type == STEEP_RAMP.value || type == RAMP.value || type == PLATFORM.value;
        }

        public static boolean isPlatform(int type) {
            return type == PLATFORM.value;
        }
    }

    private String mapId;
    private int type;
    private String name;
    private float x;
    private float y;
    private float width;
    private float height;

    public Answer() {
    }

    public Answer fromCursor(Cursor cursor) {
        itemId = CursorHelper.getString(cursor, "ID", "");
        mapId = CursorHelper.getString(cursor, "KARTEN_ID", null);
        type = CursorHelper.getInteger(cursor, "TYPE", 0);
        name = CursorHelper.getString(cursor, "NAME", null);
        x = CursorHelper.getFloat(cursor, "X", 0f);
        y = CursorHelper.getFloat(cursor, "Y", 0f);
        width = CursorHelper.getFloat(cursor, "WIDTH", 0f);
        height = CursorHelper.getFloat(cursor, "HEIGHT", 0f);
        return this;
    }

    @Override
    public Item copy() {
        Answer a = new Answer();
        a.itemId = itemId;
        a.mapId = mapId;
        a.type = type;
        a.name = name;
        a.x = x;
        a.y = y;
        a.width = width;
        a.height = height;
        return a;
    }

    @Override
    public String getTitle() {
        return name != null ? name : itemId;
    }

    public String getMapId() {
        return mapId;
    }

    // The map the element lies on
    public String getElementId() {
        return mapId;
    }

    public int getType() {
        return type;
    }

    public float getX() {
        return x;
    }

    public float getY() {
        return y;
    }

    public float getWidth() {
        return width;
    }

    public float getHeight() {
        return height;
    }

    // The centre of the element on its map
    public PointF getLocation() {
        return new PointF(x + width * 0.5f, y + height * 0.5f);
    }
}

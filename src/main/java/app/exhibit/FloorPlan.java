/*
 * Describes one floor plan row: fromCursor reads its id, name, width, height and plan reference,
 * and the entry exposes the name as both label and title.
 */
package app.exhibit;

import android.database.Cursor;

import app.geometry.EdgeBounds;
import app.util.AppUtils;

public class FloorPlan extends Entry {

    private final String      name;
    private final float       width;
    private final float       height;
    private final String      planReference;
    private final String      planReferenceKey;
    private EdgeBounds        image;

    /**
     * Width and height arrive as Integer and are widened to float when stored.
     */
    public FloorPlan( String code, String name, Integer width, Integer height, String planReference, String planReferenceVersion ) {

        this.id = code;
        this.name = name;
        this.width = width;
        this.height = height;
        this.planReference = planReference;
        this.planReferenceKey = planReferenceVersion;

        image = null;
    }

    public static FloorPlan fromCursor( Cursor cursor ) {

        String code = AppUtils.getStringColumn( cursor, "ID" );
        String name = AppUtils.getStringColumn( cursor, "NAME" );
        Integer width = AppUtils.getIntegerColumn( cursor, "W" );
        Integer height = AppUtils.getIntegerColumn( cursor, "H" );
        String planReference = AppUtils.getStringColumn( cursor, "LAGEPLANVERWEIS" );
        // The version key is taken from the same LAGEPLANVERWEIS value as the reference itself.
        String planReferenceVersion = planReference;

        return new FloorPlan( code, name, width, height, planReference, planReferenceVersion );
    }

    /**
     * The key is the plan's id.
     */
    public String getKey() {
        return getId();
    }

    public String getLabel() {
        return this.name;
    }

    public String getTitle() {
        return this.name;
    }
}

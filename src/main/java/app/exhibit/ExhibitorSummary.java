/*
 * fromCursor fills it from one row's ID, HALLE, NAME, S_ORDER and FLAGS columns, and
 * Company.getUnassignedStands matches listed stands by this hall and name, ignoring case.
 */
package app.exhibit;

import android.database.Cursor;

import app.util.AppUtils;

import de.teldatix.android.eyeguidecf.EyeGuideCFApp;

/** A stand entry with its hall, name, sort order and flags. */
public class ExhibitorSummary {

    private final String id;
    private final String hall;
    private final String name;
    private String       order;
    private final int    flags;

    public ExhibitorSummary( String id, String hall, String name, String order, int flags ) {

        this.id = id;
        this.hall = hall;
        this.name = name;
        this.order = order;
        this.flags = flags;
    }

    public static ExhibitorSummary fromCursor( Cursor cursor ) {

        return new ExhibitorSummary( AppUtils.getStringColumn( cursor, "ID" ),
                AppUtils.getStringColumn( cursor, "HALLE" ),
                AppUtils.getStringColumn( cursor, "NAME" ),
                AppUtils.getStringColumn( cursor, "S_ORDER" ),
                AppUtils.getIntegerColumn( cursor, "FLAGS" ) );
    }

    public String getHall() {

        return this.hall;
    }

    public String getId() {

        return this.id;
    }

    public String getName() {

        return name;
    }

    public String getOrder() {

        return order;
    }

    /**
     * A flags value of -1 reports no flag for any key, even though every bit of -1 is set.
     */
    public boolean hasFlag( int key ) {

        return ( flags != -1 ) && (( flags & key ) != 0);
    }

    /**
     * Joins hall and name with the app's hallStandSeparator, the same format getUnassignedStands
     * builds for unmatched stands.
     */
    @Override
    public String toString() {

        return hall + EyeGuideCFApp.getInstance().hallStandSeparator + name;
    }
}

/*
 * Lists nodes whose origin map has bit 1 of FLAGS set and whose bounding box contains the given
 * location. The detail query returns null.
 */
package app.db.query;

import android.location.Location;

import app.db.SqlQuery;
import app.model.ViewMode;

public class NodeBoundsQuery extends BaseNodeQuery {
    private final Location location;

    public NodeBoundsQuery(Location location) {
        this.location = location;
    }

    @Override
    protected SqlQuery buildListQuery(ViewMode viewMode) {

        // Latitude must lie between SOUTH and NORTH, and longitude between WEST and EAST, with
        // both bounds inclusive. The coordinates are written into the SQL text with
        // Double.toString.
        return nodeSelect(viewMode)
            .appendColumn("KNOTEN", "ORIGIN_MAP_ID").in().token("(").selectExpr("ID").fromTable("KARTEN").where()
            .appendColumn("KARTEN", "NORTH").token(" >= ").token(Double.toString(location.getLatitude())).and()
            .appendColumn("KARTEN", "SOUTH").token(" <= ").token(Double.toString(location.getLatitude())).and()
            .appendColumn("KARTEN", "WEST").token(" <= ").token(Double.toString(location.getLongitude())).and()
            .appendColumn("KARTEN", "EAST").token(" >= ").token(Double.toString(location.getLongitude())).and()
            .bitMask("FLAGS", 1).token(")")
            .build();
    }

    @Override
    protected SqlQuery buildDetailQuery(ViewMode viewMode, String itemId) {
        return null;
    }
}

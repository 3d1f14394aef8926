/*
 * Finds the favourite stands to mark on one map. UNION merges the stand ids of favourite
 * exhibitors and favourite products without duplicates, those ids are mapped to their map
 * elements, the elements are filtered to the given map, and each row is read as an Answer.
 */
package app.db.query;

import android.database.Cursor;

import app.db.SqlQuery;
import app.favourites.EntityType;
import app.model.CursorRepository;
import app.model.Item;
import app.model.ViewMode;

/**
 * The map elements (KARTENELEMENTE) on one map that are stands of favourite exhibitors or products (FAVOURITES
 * rows with state bit 4 and not deleted).
 */
public class FavouritesQuery extends CursorRepository {

    /**
     * The favourite table is read from the schema FAVOURITE_DB, so that schema must be known on
     * the connection. Bit tests: STATE 5 passes because bit 4 is set and bit 2 is clear, while
     * STATE 6 fails because bit 2 is set.
     */
    private static final String SQL = "SELECT KARTENELEMENTE.* FROM KARTENELEMENTE WHERE KARTENELEMENTE.KARTEN_ID = ? "
            + "AND KARTENELEMENTE.ID IN (SELECT KARTENELEMENT_ID FROM STAENDE_KARTENELEMENTE_REL WHERE STAND_ID IN "
            + "(SELECT STAND_ID FROM FIRMEN_STAENDE_REL WHERE FIRMA_ID IN (SELECT ENTITY_ID FROM FAVOURITE_DB.FAVOURITES "
            + "WHERE ENTITY_TYPE = ? AND (STATE & 4) != 0 AND (STATE & 2) = 0) "
            + "UNION SELECT STAND_ID FROM PRODUKTE_STAENDE_REL WHERE PRODUKT_ID IN (SELECT ENTITY_ID FROM "
            + "FAVOURITE_DB.FAVOURITES WHERE ENTITY_TYPE = ? AND (STATE & 4) != 0 AND (STATE & 2) = 0)))";

    private final String mapId;

    public FavouritesQuery(String mapId) {
        this.mapId = mapId;
    }

    @Override
    public Class getEntityClass() {
        return Answer.class;
    }

    @Override
    protected Item mapRow(ViewMode viewMode, Cursor cursor) {
        return new Answer().fromCursor(cursor);
    }

    @Override
    protected SqlQuery buildListQuery(ViewMode viewMode) {
        return new SqlQuery(SQL, new String[]{mapId, EntityType.COMPANY.toString(), EntityType.PRODUCT.toString()});
    }

    @Override
    protected SqlQuery buildDetailQuery(ViewMode viewMode, String elementId) {
        // Every subquery is closed before the appended clause, so it narrows the outer select. The
        // element id comes last to match its placeholder.
        return new SqlQuery(SQL + " AND KARTENELEMENTE.ID = ?",
                new String[]{mapId, EntityType.COMPANY.toString(), EntityType.PRODUCT.toString(), elementId});
    }
}

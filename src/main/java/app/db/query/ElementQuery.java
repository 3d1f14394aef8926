/*
 * Finds the maps on which a stand's map elements lie, for the stand id given at construction, and
 * reads each map as a MapElement.
 */
package app.db.query;

import android.database.Cursor;

import app.db.SqlQuery;
import app.model.CursorRepository;
import app.model.Item;
import app.model.ViewMode;

/**
 * The maps (KARTEN) that show a stand, through its map elements.
 */
public class ElementQuery extends CursorRepository {

    /**
     * DISTINCT returns a map once even when several of the stand's elements lie on it.
     */
    private static final String SQL = "SELECT DISTINCT KARTEN.* FROM KARTEN, KARTENELEMENTE, STAENDE_KARTENELEMENTE_REL "
            + "WHERE STAENDE_KARTENELEMENTE_REL.STAND_ID = ? AND KARTENELEMENTE.ID = STAENDE_KARTENELEMENTE_REL.KARTENELEMENT_ID "
            + "AND KARTEN.ID = KARTENELEMENTE.KARTEN_ID";

    private final String standId;

    public ElementQuery(String standId) {
        this.standId = standId;
    }

    @Override
    public Class getEntityClass() {
        return MapElement.class;
    }

    @Override
    protected Item mapRow(ViewMode viewMode, Cursor cursor) {
        return new MapElement().fromCursor(cursor);
    }

    @Override
    protected SqlQuery buildListQuery(ViewMode viewMode) {
        return new SqlQuery(SQL, new String[]{standId});
    }

    @Override
    protected SqlQuery buildDetailQuery(ViewMode viewMode, String mapId) {
        // Narrows the same join to one map. The arguments follow the placeholders: stand id first,
        // then map id.
        return new SqlQuery(SQL + " AND KARTEN.ID = ?", new String[]{standId, mapId});
    }
}

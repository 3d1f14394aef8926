/*
 * Reads rows of the KNOTEN table and turns each into a CatalogItem. Subclasses call nodeSelect to
 * get a builder already at "SELECT columns FROM KNOTEN WHERE", append their own condition, then
 * build it. The column list depends on the view mode, and mapRow picks the CatalogItem reader that
 * matches those columns.
 */
package app.db.query;

import android.database.Cursor;

import app.db.CursorHelper;
import app.db.SqlBuilder;
import app.model.CursorRepository;
import app.model.Item;
import app.model.ViewMode;

public abstract class BaseNodeQuery extends CursorRepository {
    public static final String COLUMNS = CursorHelper.qualify("KNOTEN", "ID") + "," + CursorHelper.qualify("KNOTEN", "ORIGIN_X") + ","
            + CursorHelper.qualify("KNOTEN", "ORIGIN_Y") + "," + CursorHelper.qualify("KNOTEN", "X") + "," + CursorHelper.qualify("KNOTEN", "Y") + "," + CursorHelper.qualify("KNOTEN",
                    "ORIGIN_MAP_ID") + "," + CursorHelper.qualify("KNOTEN", "KARTENELEMENT_ID") + "," + CursorHelper.qualify("KNOTEN", "TYPE");

    /**
     * NAME is added only outside list mode, so list-mode rows never carry it.
     */
    public static final String COLUMNS_WITH_NAME = COLUMNS + "," + CursorHelper.qualify("KNOTEN", "NAME");

    protected BaseNodeQuery() {
        super();
    }

    @Override
    public Class getEntityClass() {
        return CatalogItem.class;
    }

    @Override
    protected Item mapRow(ViewMode viewMode, Cursor cursor) {
        // List rows are read with fromListCursor because COLUMNS lacks NAME. Every other mode uses
        // fromCursor, which matches COLUMNS_WITH_NAME.
        return viewMode == ViewMode.LIST ? new CatalogItem().fromListCursor(cursor) : new CatalogItem().fromCursor(cursor);
    }

    /**
     * The builder is returned right after where(), so the caller must append a condition before
     * building.
     */
    protected SqlBuilder nodeSelect(final ViewMode viewMode) {
        return new SqlBuilder()
            .selectExpr(columnsFor(viewMode)).fromTable("KNOTEN").where();
    }

    protected String columnsFor(final ViewMode viewMode) {
        return viewMode == ViewMode.LIST ? COLUMNS : COLUMNS_WITH_NAME;
    }
}

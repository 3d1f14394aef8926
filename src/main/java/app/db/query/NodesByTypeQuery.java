/*
 * Lists the nodes of one TYPE ordered by NAME. The named column set and the full-row reader are
 * used regardless of view mode.
 */
package app.db.query;

import android.database.Cursor;

import app.db.SqlQuery;
import app.model.Item;
import app.model.ViewMode;

public class NodesByTypeQuery extends BaseNodeQuery {
    final int type;

    public NodesByTypeQuery(int type) {
        this.type = type;

    }

    @Override
    protected Item mapRow(ViewMode viewMode, Cursor cursor) {
        // This stays paired with columnsFor below. Since NAME is now selected in every mode,
        // fromCursor can be used even in list mode, where the base class would call
        // fromListCursor.
        return new CatalogItem().fromCursor(cursor);
    }

    @Override
    protected SqlQuery buildListQuery(ViewMode viewMode) {
        return nodeSelect(viewMode).columnEquals("KNOTEN", "TYPE", Integer.toString(type)).orderByColumn("KNOTEN", "NAME")
                .build();
    }

    @Override
    protected SqlQuery buildDetailQuery(ViewMode viewMode, String nodeId) {
        throw new UnsupportedOperationException("Not supported yet.");
    }

    @Override
    protected String columnsFor(ViewMode viewMode) {
        return COLUMNS_WITH_NAME;
    }
}

/*
 * Fetches nodes by id: the list query returns every node in the id list, and the detail query
 * returns the single given node.
 */
package app.db.query;

import java.util.List;

import app.db.SqlBuilder;
import app.db.SqlQuery;
import app.model.ViewMode;

public class NodesByIdsQuery extends BaseNodeQuery {
    private List ids;

    public NodesByIdsQuery(List itemIds) {
        this.ids = itemIds;
    }

    @Override
    protected SqlQuery buildListQuery(ViewMode viewMode) {
        // Builds the same prefix as nodeSelect, then matches ID against the whole list.
        return new SqlBuilder()
                .selectExpr(columnsFor(viewMode)).fromTable("KNOTEN").where()
                .columnIn("KNOTEN", "ID", ids)
            .build();
    }

    @Override
    protected SqlQuery buildDetailQuery(ViewMode viewMode, String nodeId) {
        return nodeSelect(viewMode).columnEquals("KNOTEN", "ID", nodeId).build();
    }
}

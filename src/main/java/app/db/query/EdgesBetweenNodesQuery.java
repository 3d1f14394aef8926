/*
 * Lists the nodes joined by a KANTEN row, in either direction, to any node in the given id list.
 * There is no detail lookup.
 */
package app.db.query;

import java.util.List;

import app.db.SqlQuery;
import app.model.ViewMode;

public class EdgesBetweenNodesQuery extends BaseNodeQuery {
    private final List nodeIds;

    public EdgesBetweenNodesQuery(List nodeIds) {
        this.nodeIds = nodeIds;
    }

    @Override
    protected SqlQuery buildListQuery(ViewMode viewMode) {

        // Two subselects are ORed because a KANTEN row stores its ends in KNOTEN_1_ID and
        // KNOTEN_2_ID. A node matches when it is the first end of an edge whose second end is
        // listed, or the second end of an edge whose first end is listed.
        return nodeSelect(viewMode)
            .appendColumn("KNOTEN", "ID").in().token("(").selectExpr("KNOTEN_1_ID").fromTable("KANTEN")
            .where().columnIn("KANTEN", "KNOTEN_2_ID", nodeIds).token(")").or().appendColumn("KNOTEN", "ID").in()
            .token("(").selectExpr("KNOTEN_2_ID").fromTable("KANTEN").where()
            .columnIn("KANTEN", "KNOTEN_1_ID", nodeIds).token(")")
            .build();
    }

    @Override
    protected SqlQuery buildDetailQuery(ViewMode viewMode, String itemId) {
       throw new UnsupportedOperationException("Not supported yet.");
    }
}

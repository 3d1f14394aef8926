/*
 * Lists the nodes whose KARTENELEMENT_ID equals the given element id. The detail query throws
 * UnsupportedOperationException.
 */
package app.db.query;

import app.db.SqlQuery;
import app.model.ViewMode;

public class NodesByElementQuery extends BaseNodeQuery {
    final String elementId;

    public NodesByElementQuery(String elementId) {
        this.elementId = elementId;
    }

    @Override
    protected SqlQuery buildListQuery(ViewMode viewMode) {
        return nodeSelect(viewMode).columnEquals("KNOTEN", "KARTENELEMENT_ID", elementId).build();
    }

    @Override
    protected SqlQuery buildDetailQuery(ViewMode viewMode, String nodeId) {
        throw new UnsupportedOperationException("Not supported yet.");
    }
}

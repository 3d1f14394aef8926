/*
 * Lists the nodes a route of the given RouteType may use. Nodes without a map element, nodes with
 * origin map "0", and nodes of type 96, 98 or 99 are always included. Types 97, 95 and 94 are
 * added unless the type is NTBarrierFree, and type 93 is added unless it is NTWithoutLifts.
 */
package app.db.query;

import app.db.SqlBuilder;
import app.db.SqlQuery;
import app.model.ViewMode;
import app.route.RouteNode.RouteType;

public class NodeAccessibilityQuery extends BaseNodeQuery {
    final RouteType accessibility;

    public NodeAccessibilityQuery(RouteType accessibility) {
        this.accessibility = accessibility;
    }

    @Override
    protected SqlQuery buildListQuery(ViewMode viewMode) {
        // Every condition is ORed straight after WHERE without parentheses, which works because
        // nodeSelect writes no other condition.
        SqlBuilder qb = nodeSelect(viewMode)
            .columnIsNull("KNOTEN", "KARTENELEMENT_ID").or().columnEquals("KNOTEN", "ORIGIN_MAP_ID", "0")
                .or().columnEquals("KNOTEN", "TYPE", Integer.toString(96))
                .or().columnEquals("KNOTEN", "TYPE", Integer.toString(98))
                .or().columnEquals("KNOTEN", "TYPE", Integer.toString(99));
        // For example, NTBarrierFree keeps type 93 but drops 97, 95 and 94. NTWithoutLifts keeps
        // those three but drops 93. Any other route type keeps all of them.
        if (accessibility != RouteType.NTBarrierFree) {
            qb.or().columnEquals("KNOTEN", "TYPE", Integer.toString(97))
              .or().columnEquals("KNOTEN", "TYPE", Integer.toString(95))
              .or().columnEquals("KNOTEN", "TYPE", Integer.toString(94));
        }
        if (accessibility != RouteType.NTWithoutLifts) {
            qb.or().columnEquals("KNOTEN", "TYPE", Integer.toString(93));
        }

        return qb.build();
    }

    @Override
    protected SqlQuery buildDetailQuery(ViewMode viewMode, String itemId) {
        throw new UnsupportedOperationException("Not supported yet.");
    }


}

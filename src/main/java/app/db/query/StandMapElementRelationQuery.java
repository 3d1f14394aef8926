/*
 * Lists the stands whose id appears in a relation table described by a MultiValueItem. The detail
 * label names the table, the secondary label names the stand-id column, and the primary label
 * names the column compared with the item's id.
 */
package app.db.query;

import app.db.CursorHelper;
import app.db.SqlBuilder;
import app.db.SqlQuery;
import app.model.MultiValueItem;
import app.model.ViewMode;

public class StandMapElementRelationQuery extends StandQuery {
    final MultiValueItem relation;

    public StandMapElementRelationQuery(MultiValueItem relation) {
        this.relation = relation;
    }

    @Override
    protected SqlQuery buildListQuery(ViewMode viewMode) {
        SqlBuilder sb = baseSelect().where();
        // For example, labels T, S and P with item id 5 give STAENDE.ID IN (SELECT T.S FROM T
        // WHERE T.P equals 5).
        sb
                .token(CursorHelper.qualify("STAENDE", "ID")).in().token("(").selectExpr(
                CursorHelper.qualify(relation.getDetailLabel(), relation.getSecondaryLabel()))
                .fromTable(relation.getDetailLabel()).where().columnEquals(relation.getDetailLabel(), relation.getPrimaryLabel(),
                        relation.getItemId()).token(")");
        return sb.build();
    }

}

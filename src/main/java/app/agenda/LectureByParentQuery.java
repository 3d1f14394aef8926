/*
 * Lists the child lectures whose PARENT_ID equals the given parentId, ordered by start and
 * S_ORDER, with the column set chosen by columnsFor.
 */
package app.agenda;

import app.db.SqlBuilder;
import app.db.SqlQuery;
import app.model.ViewMode;

public class LectureByParentQuery extends LectureQuery {
    final String parentId;

    public LectureByParentQuery(String parentId) {
        this.parentId = parentId;
    }

    @Override
    protected SqlQuery buildListQuery(ViewMode viewMode) {
        SqlBuilder sqlb = new SqlBuilder("select").token(columnsFor(viewMode))
                .token("from").token("VORTRAEGE")
                .token("where").columnEquals("VORTRAEGE", "PARENT_ID", parentId);
        orderByStart(sqlb);
        return sqlb.build();
    }

}

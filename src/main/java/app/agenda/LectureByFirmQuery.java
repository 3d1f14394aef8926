/*
 * Lists the lectures linked to one firm: the query keeps VORTRAEGE rows whose ID appears in a
 * subquery over FIRMEN_VORTRAEGE_REL, then sorts them by start. Unlike LectureQuery's own list
 * query, it adds no FLAGS condition.
 */
package app.agenda;

import app.db.SqlBuilder;
import app.db.SqlQuery;
import app.model.ViewMode;

import static app.db.CursorHelper.qualify;

public class LectureByFirmQuery extends LectureQuery {
    final String firmId;

    public LectureByFirmQuery(String firmId) {
        this.firmId = firmId;
    }

    @Override
    protected SqlQuery buildListQuery(ViewMode viewMode) {
        SqlBuilder sqlb = new SqlBuilder("select")
                    .token(columnsFor(viewMode))
                    .token("from").token("VORTRAEGE")
                    .token("where").token(qualify("VORTRAEGE", "ID"))
                                   .token("in")
                                   .appendRaw("(");

        appendFirmFilter(sqlb);
        sqlb.appendRaw(")");

        orderByStart(sqlb);
        return sqlb.build();
    }

    /**
     * Emits only the subquery body, and the caller writes the surrounding parentheses; firmId is
     * compared through columnEquals.
     */
    protected SqlBuilder appendFirmFilter(SqlBuilder sqlb) {
        return
           sqlb.appendRaw("select").token(qualify("FIRMEN_VORTRAEGE_REL", "VORTRAG_ID"))
                                   .token("from").token("FIRMEN_VORTRAEGE_REL")
                                   .token("where").columnEquals("FIRMEN_VORTRAEGE_REL", "FIRMA_ID", firmId);
    }

}

/*
 * Lists the lectures tagged with one or more themes: VORTRAEGE.ID must appear in a subquery on
 * VORTRAEGE_THEMEN_REL, so a lecture matching any of the themes is included.
 */
package app.agenda;

import app.db.SqlBuilder;
import app.db.SqlQuery;
import app.model.ViewMode;

import java.util.Arrays;

import static app.db.CursorHelper.qualify;

public class LectureByThemeQuery extends LectureQuery {
    final String[] themeIds;

    /**
     * Wraps a single theme id in a one-element array.
     */
    public LectureByThemeQuery(String themeId) {
        this(new String[] { themeId });
    }

    public LectureByThemeQuery(String[] themeIds) {
        this.themeIds = themeIds;
    }

    @Override
    protected SqlQuery buildListQuery(ViewMode viewMode) {
        SqlBuilder sqlb = new SqlBuilder("select").token(columnsFor(viewMode))
                .token("from").token("VORTRAEGE")
                .token("where").token(qualify("VORTRAEGE", "ID"))
                .token("in").appendRaw("(");

        appendThemeFilter(sqlb).appendRaw(")");

        orderByStart(sqlb);
        return sqlb.build();
    }

    protected SqlBuilder appendThemeFilter(SqlBuilder sqlb) {
            sqlb.appendRaw("select").token(qualify("VORTRAEGE_THEMEN_REL", "VORTRAG_ID"))
                    .token("from").token("VORTRAEGE_THEMEN_REL")
                    .token("where").token(qualify("VORTRAEGE_THEMEN_REL", "THEMA_ID"));
            // One id produces THEMA_ID = ? with one binding; several produce THEMA_ID in (...)
            // with one binding each, e.g. two ids bind two values.
            if (themeIds.length == 1) {
                sqlb.token("=").bind(themeIds[0]);
                return sqlb;
            }
            return sqlb.in().token("(").bindAll(Arrays.asList(themeIds)).token(")");
    }

}

/*
 * Builds lecture queries from column filters plus intersected sets of theme ids, either as a row
 * count (buildQuery) or as the full list (buildListQuery). Both call buildConditionQuery, which
 * emits the WHERE part and the ordering.
 */
package app.agenda;

import app.db.SqlBuilder;
import app.db.SqlQuery;
import app.model.ColumnFilter;
import app.model.QueryProvider;
import app.model.ViewMode;

import java.util.Collection;
import java.util.Iterator;
import java.util.List;

import static app.db.CursorHelper.qualify;

/** An intersection of multiple collections of lectures. Each input collection must be
 * non-empty, the lectures that are part of each input collection are united. The resulting
 * lectures are the intersection of all these unions.
 */
public final class LectureIntersectionQuery extends LectureQuery implements QueryProvider {
    /**
     * Untyped collections: each element of collections must be a List of theme ids and each
     * element of conditions a ColumnFilter, or the casts fail; conditions must not be null.
     */
    final Collection collections;
    final List conditions;

    public LectureIntersectionQuery(Collection collections, List conditions) {
        this.collections = collections;
        this.conditions  = conditions;
    }

    private SqlBuilder appendThemeSubquery(SqlBuilder sqlb, List themeIds) {
        return
        sqlb.token("select").token(qualify("VORTRAEGE_THEMEN_REL", "VORTRAG_ID"))
                .token("from").token("VORTRAEGE_THEMEN_REL")
                .token("where").token(qualify("VORTRAEGE_THEMEN_REL", "THEMA_ID"))
                .token("in").token("(").bindAll(themeIds).token(")");
    }

    @Override
    public SqlQuery buildQuery() {
        SqlBuilder sqlb = new SqlBuilder("select").countAll()
                .token("from").token("VORTRAEGE");

        sqlb.appendQuery(buildConditionQuery());

      return sqlb.build();
    }

    @Override
    protected SqlQuery buildListQuery(ViewMode viewMode) {
        SqlBuilder sqlb = new SqlBuilder("select").token(columnsFor(viewMode))
                .token("from").token("VORTRAEGE");

        sqlb.appendQuery(buildConditionQuery());

        return sqlb.build();
    }

    public SqlQuery buildConditionQuery() {
        SqlBuilder sqlb = new SqlBuilder();

        if (!conditions.isEmpty()) {
            // Each filter adds its own SQL condition and one bound value from getPatternValue; the
            // first is joined with where, the rest with and.
            for (int i = 0; i < conditions.size(); i++) {
                ColumnFilter cond = (ColumnFilter) conditions.get(i);
                sqlb.token((i == 0) ? "where" : "and")
                        .token(cond.toSqlCondition()).bind(cond.getPatternValue());
            }
        }

        if (collections != null && collections.size() > 0) {
            // Each id list becomes a subquery of lectures having any of those themes, and
            // intersect keeps only ids present in all of them; e.g. [[t1, t2], [t3]] selects
            // lectures with t1 or t2 and also t3.
            Iterator cit = collections.iterator();
            sqlb.token(conditions.isEmpty() ? "where" : "and")
                    .token(qualify("VORTRAEGE", "ID"))
                    .token("in").token("(");

            appendThemeSubquery(sqlb, (List) cit.next());
            while (cit.hasNext()) {
                sqlb.token("intersect");
                appendThemeSubquery(sqlb, (List) cit.next());
            }

            sqlb.token(")");
        }

        // The ordering is added here, so the count query in buildQuery also ends with it.
        orderByStart(sqlb);

        return sqlb.build();
    }

}

/*
 * Builds SQL for companies whose PARENT_ID equals the bound value "-1", either counted or selected
 * for a view mode. Each ColumnFilter in themeLists adds an "and" condition with its pattern value
 * bound. Each element of themeIds is a list of theme ids whose subquery selects companies linked
 * to any of them. These subqueries are joined with intersect, so a company must match every group.
 */
package app.company;

import java.util.Collection;
import java.util.Iterator;
import java.util.List;

import app.db.CursorHelper;
import app.db.SqlBuilder;
import app.db.SqlQuery;
import app.model.ColumnFilter;
import app.model.QueryProvider;
import app.model.ViewMode;

public final class CompaniesByThemesQuery extends ItemFilter
    implements QueryProvider {

  /**
   * Raw collection whose elements are cast to List, so any other element type fails with
   * ClassCastException.
   */
  final Collection themeIds;
  /**
   * Raw list whose elements are cast to ColumnFilter one by one.
   */
  final List themeLists;

  public CompaniesByThemesQuery(Collection themeIds, List themeLists) {
    super();
    this.themeIds = themeIds;
    this.themeLists = themeLists;
  }

  private SqlBuilder appendThemeSubquery(SqlBuilder sql, List values) {
    sql
        .token("select")
        .token(CursorHelper.qualify("FIRMEN_THEMEN_REL", "FIRMA_ID"))
        .token("from")
        .token("FIRMEN_THEMEN_REL")
        .token("where")
        .token(CursorHelper.qualify("FIRMEN_THEMEN_REL", "THEMA_ID"))
        .token("in")
        .token("(")
        .bindAll(values)
        .token(")");
    return sql;
  }

  @Override
  public SqlQuery buildQuery() {
    return new SqlBuilder("select")
        .countAll()
        .appendQuery(buildBaseQuery())
        .build();
  }

  @Override
  protected SqlQuery buildQuery(ViewMode mode) {
    return new SqlBuilder("select")
        .token(columnsFor(mode))
        .appendQuery(buildBaseQuery())
        .build();
  }

  public SqlQuery buildBaseQuery() {
    SqlBuilder sql = new SqlBuilder("from")
        .token("FIRMEN")
        .token("where")
        .token(CursorHelper.qualify("FIRMEN", "PARENT_ID"))
        .token("=")
        .bind("-1");
    if (themeLists != null && themeLists.size() > 0) {
      Iterator iterator = themeLists.iterator();
      ColumnFilter columnFilter;
      while (iterator.hasNext()) {
        columnFilter = (ColumnFilter) iterator.next();
        sql.token("and")
            .token(columnFilter.toSqlCondition())
            .bind(columnFilter.getPatternValue());
      }
    }
    if (themeIds != null && themeIds.size() > 0) {
      Iterator iterator = themeIds.iterator();
      sql.token("and")
          .token(CursorHelper.qualify("FIRMEN", "ID"))
          .token("in")
          .token("(");

      // The first list is appended before the loop, so intersect appears only between subqueries.
      // Example: themeIds [[a, b], [c]] gives "FIRMEN.ID in (select ... in (a, b) intersect select
      // ... in (c))", which keeps companies linked to a or b and also to c.
      appendThemeSubquery(sql, (List) iterator.next());
      while (iterator.hasNext()) {
        sql.token("intersect");
        appendThemeSubquery(sql, (List) iterator.next());
      }

      sql.token(")");
    }

    return sql.build();
  }

} // CompaniesByThemesQuery

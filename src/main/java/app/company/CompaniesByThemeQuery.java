/*
 * Builds SQL for the companies attached to one theme, either counting them or selecting them for a
 * view mode. In LIST mode the theme relation table is joined on company id and theme id. Each row
 * then carries the relation's FLAGS OR-ed into the company's, and the relation's S_ORDER put in
 * front of the company's. Other modes and the count query skip the join and filter only through
 * the subquery.
 */
package app.company;

import android.text.TextUtils;

import app.db.CursorHelper;
import app.db.SqlBuilder;
import app.db.SqlQuery;
import app.model.QueryProvider;
import app.model.ViewMode;

public final class CompaniesByThemeQuery extends ItemFilter
    implements QueryProvider {

  final String themeId;

  public CompaniesByThemeQuery(String themeId) {
    super();
    this.themeId = themeId;
  }

  /**
   * addTable names an extra table listed after FIRMEN, and null or empty means no join. When it is
   * set, the extra conditions below tie FIRMEN to FIRMEN_THEMEN_REL and keep only the relation
   * rows of this theme.
   */
  private SqlQuery buildFilteredQuery(String addTable) {
    SqlBuilder sql = new SqlBuilder("from")
        .token("FIRMEN");
    if (!TextUtils.isEmpty(addTable)) {
      sql.token(", " + addTable);
    }
    sql.token("where")
        .token(CursorHelper.qualify("FIRMEN", "ID"))
        .token("in")
        .appendRaw("(");

    addThemeFilter(sql).appendRaw(")");
    if (!TextUtils.isEmpty(addTable)) {
      sql.and()
          .token(CursorHelper.qualify("FIRMEN", "ID"))
          .token("=")
          .token(CursorHelper.qualify("FIRMEN_THEMEN_REL", "FIRMA_ID"))
          .and()
          .columnEquals("FIRMEN_THEMEN_REL", "THEMA_ID", themeId);
    }
    sql.token("order by").token("S_ORDER");

    return sql.build();
  }

  @Override
  public SqlQuery buildQuery() {
    // Passing null keeps the count free of the join.
    return new SqlBuilder("select")
        .countAll()
        .appendQuery(buildFilteredQuery(null))
        .build();
  }

  @Override
  protected SqlQuery buildQuery(ViewMode mode) {
    return new SqlBuilder("select")
        .token(mode == ViewMode.LIST ?
            pairColumns(
                "(" + CursorHelper.qualify("FIRMEN", "FLAGS") +
                    " | " + CursorHelper.qualify("FIRMEN_THEMEN_REL", "FLAGS") +
                    ") AS FLAGS",
                "(" + CursorHelper.qualify("FIRMEN_THEMEN_REL", "S_ORDER") +
                    " || " + CursorHelper.qualify("FIRMEN", "S_ORDER") +
                    ") AS S_ORDER") :
            columnsFor(mode))
        .appendQuery(buildFilteredQuery(mode == ViewMode.LIST ?
            "FIRMEN_THEMEN_REL" : null))
        .build();
  }

  /**
   * Adds a fragment for filtering by theme to SqlBuilder and returns the
   * modified SqlBuilder.
   *
   * @param sql SQL query without fragment
   * @return SqlBuilder with appended fragment
   */
  protected SqlBuilder addThemeFilter(SqlBuilder sql) {
    return sql
        .appendRaw("select")
        .token(CursorHelper.qualify("FIRMEN_THEMEN_REL", "FIRMA_ID"))
        .token("from")
        .token("FIRMEN_THEMEN_REL")
        .token("where")
        .token(CursorHelper.qualify("FIRMEN_THEMEN_REL", "THEMA_ID"))
        .token("=")
        .bind(themeId);
  }

} // CompaniesByThemeQuery

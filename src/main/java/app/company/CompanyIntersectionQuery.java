/*
 * Counts or lists the companies whose id is found both by the theme-group query and by the
 * single-theme query. Both public queries add their own select list in front of the same base
 * clause from buildBaseQuery. That clause selects from FIRMEN and keeps only ids found by two
 * subqueries.
 */
package app.company;

import app.db.CursorHelper;
import app.db.SqlBuilder;
import app.db.SqlQuery;
import app.model.QueryProvider;
import app.model.ViewMode;

/**
 * The companies that both a theme-group query and a single-theme query find.
 */
public class CompanyIntersectionQuery extends ItemFilter implements QueryProvider {

  final CompaniesByThemesQuery themesQuery;
  final CompaniesByThemeQuery themeQuery;

  public CompanyIntersectionQuery(CompaniesByThemesQuery themesQuery, CompaniesByThemeQuery themeQuery) {
    super();
    this.themesQuery = themesQuery;
    this.themeQuery = themeQuery;
  }

  private SqlQuery buildBaseQuery() {
    SqlBuilder sql = new SqlBuilder("from")
        .token("FIRMEN")
        .token("where")
        .token(CursorHelper.qualify("FIRMEN", "ID"))
        .token("in")
        .token("(")
        .token("select")
        .token(CursorHelper.qualify("FIRMEN", "ID"))
        .appendQuery(themesQuery.buildBaseQuery())
        .token(")")
        .token("and")
        .token(CursorHelper.qualify("FIRMEN", "ID"))
        .token("in")
        .token("(");
    // addThemeFilter writes the second subquery's body into this builder. The closing parenthesis
    // must follow it, or the second in clause stays open.
    themeQuery.addThemeFilter(sql).token(")");
    return sql.build();
  }

  @Override
  public SqlQuery buildQuery() {
    return new SqlBuilder("select")
        .countAll()
        .appendQuery(buildBaseQuery())
        .build();
  }

  /**
   * ItemFilter's buildListQuery calls this method, so listings use the intersection instead of the
   * plain company filter.
   */
  @Override
  protected SqlQuery buildQuery(ViewMode mode) {
    return new SqlBuilder("select")
        .token(columnsFor(mode))
        .appendQuery(buildBaseQuery())
        .build();
  }
}

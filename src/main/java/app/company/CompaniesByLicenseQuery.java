/*
 * Builds SQL for the companies linked to one license. A shared "from FIRMEN where FIRMEN.ID in
 * (subquery) order by S_ORDER" tail gets one of two prefixes: a count of all rows, or the columns
 * for a view mode. The subquery picks FIRMA_ID from the license relation table, and the license id
 * is bound as a parameter rather than written into the SQL text.
 */
package app.company;

import app.db.CursorHelper;
import app.db.SqlBuilder;
import app.db.SqlQuery;
import app.model.QueryProvider;
import app.model.ViewMode;

public final class CompaniesByLicenseQuery extends ItemFilter
    implements QueryProvider {

  final String licenseId;

  public CompaniesByLicenseQuery(String licenseId) {
    super();
    this.licenseId = licenseId;
  }

  /**
   * Starts at "from" so that both select variants can put their own column list in front. The
   * parenthesis opened here is closed only after addLicenseFilter has appended the subquery.
   */
  private SqlQuery buildBaseQuery() {
    SqlBuilder sql = new SqlBuilder("from")
        .token("FIRMEN")
        .token("where")
        .token(CursorHelper.qualify("FIRMEN", "ID"))
        .token("in")
        .appendRaw("(");

    addLicenseFilter(sql)
        .appendRaw(")")
        .token("order by")
        .token(CursorHelper.qualify("FIRMEN", "S_ORDER"));

    return sql.build();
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

  /**
   * Adds a fragment for filtering by license to SqlBuilder and returns the
   * modified SqlBuilder.
   *
   * @param sql SQL query without fragment
   * @return SqlBuilder with appended fragment
   */
  protected SqlBuilder addLicenseFilter(SqlBuilder sql) {
    // Must be called while the "in (" parenthesis is open, because the caller closes it on the
    // builder returned here.
    return sql
        .appendRaw("select")
        .token(CursorHelper.qualify("LIZENZEN_FIRMEN_THEMEN_REL", "FIRMA_ID"))
        .token("from")
        .token("LIZENZEN_FIRMEN_THEMEN_REL")
        .token("where")
        .token(CursorHelper.qualify("LIZENZEN_FIRMEN_THEMEN_REL", "LIZENZ_ID"))
        .token("=")
        .bind(licenseId);
  }

} // CompaniesByLicenseQuery

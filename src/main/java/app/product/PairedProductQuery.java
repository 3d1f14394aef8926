/*
 * Narrows the parent theme query to one company by adding a FIRMA_ID condition to its filter.
 */
package app.product;

import app.db.SqlBuilder;

import static app.db.CursorHelper.qualify;

/** The visible products of a company in a theme. */
public class PairedProductQuery extends ProductsByThemeQuery {

  final String companyId;

  public PairedProductQuery(String themeId, String companyId) {
    super(themeId);
    this.companyId = companyId;
  }

  @Override
  protected SqlBuilder appendFilter(SqlBuilder sql) {
    // Keeps the parent's conditions and joins the company match with AND.
    return super.appendFilter(sql).and().columnEquals(getTableName(), "FIRMA_ID", companyId);
  }
}

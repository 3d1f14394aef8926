package app.product;

import app.db.SqlBuilder;

/**
 * The rows of a product-like table that belong to one company; with innovation set, only the innovations
 * (flag 1) or only the other rows.
 */
public abstract class ProductListTable extends BaseTable {

  protected final String companyId;
  protected final Boolean innovation;

  public ProductListTable(String companyId, Boolean innovation) {
    this.companyId = companyId;
    this.innovation = innovation;
  }

  @Override
  protected SqlBuilder appendFilter(SqlBuilder sql) {
    super.appendFilter(sql).and().columnEquals(getTableName(), "FIRMA_ID", companyId);
    if (innovation != null) {
      sql.and();
      if (innovation)
        sql.columnBitMask(getTableName(), "FLAGS", 1);
      else
        sql.token("(ifnull(" + getTableName() + ".FLAGS, 0) & 1) = 0");
    }
    return sql;
  }
}

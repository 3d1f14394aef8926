package app.product;

import app.db.SqlBuilder;

import java.util.List;

/** The products with the given ids. */
public class ProductQuery extends AllProducts {

  final List ids;

  public ProductQuery(List ids) {
    this.ids = ids;
  }

  /** The list columns of PRODUKTE or FAHRZEUGE, qualified. */
  public static String columnsFor(String table) {
    return listTableName(table);
  }

  @Override
  protected SqlBuilder appendFilter(SqlBuilder sql) {
    // A null or empty id list produces the condition 0, which matches no row.
    if (ids == null || ids.isEmpty())
      return sql.token("0");
    return sql.columnIn(getTableName(), "ID", ids);
  }
}

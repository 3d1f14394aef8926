package app.product;

import app.db.SqlBuilder;
import app.db.SqlQuery;
import app.model.QueryProvider;

/** Products narrowed down by a filter; it can also count its rows. */
public abstract class FilteredProducts extends AllProducts implements QueryProvider {

  @Override
  public SqlQuery buildQuery() {
    SqlBuilder sql = new SqlBuilder().select().countAll().fromTable(getTableName()).where();
    return appendFilter(sql).build();
  }
}

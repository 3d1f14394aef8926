package app.product;

import android.text.TextUtils;

import app.db.SqlBuilder;

/**
 * The innovations (products with flag 1) of a hall, or of all halls for "*"; a product's halls are the
 * '|'-separated list in HALLE.
 */
public class ProductListLoader extends AllProducts {

  protected final String hall;

  public ProductListLoader(String hall) {
    this.hall = hall;
  }

  @Override
  protected SqlBuilder appendFilter(SqlBuilder sql) {
    super.appendFilter(sql).and().columnBitMask(getTableName(), "FLAGS", 1);
    if (!TextUtils.isEmpty(hall) && !"*".equals(hall)) {
      sql.and().token("(").columnEquals(getTableName(), "HALLE", hall)
          .or().columnLike(getTableName(), "HALLE", hall + "|%")
          .or().columnLike(getTableName(), "HALLE", "%|" + hall)
          .or().columnLike(getTableName(), "HALLE", "%|" + hall + "|%").token(")");
    }
    return sql;
  }
}

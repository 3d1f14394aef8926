package app.product;

import app.db.SqlBuilder;

import static app.db.CursorHelper.qualify;

/**
 * The rows of a product-like table that are assigned to one theme; buildThemeQuery selects their ids.
 */
public abstract class ProductThemeTable extends BaseTable {

  protected final String mThemeId;

  public ProductThemeTable(String themeId) {
    this.mThemeId = themeId;
  }

  /** Appends "select <id> from <relation> where <theme> = ?" to the builder. */
  protected abstract SqlBuilder buildThemeQuery(SqlBuilder query);

  @Override
  protected SqlBuilder appendFilter(SqlBuilder sql) {
    super.appendFilter(sql).and().token(qualify(getTableName(), "ID")).in().token("(");
    return buildThemeQuery(sql).token(")");
  }
}

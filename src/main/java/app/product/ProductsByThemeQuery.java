/*
 * Selects the PRODUKTE rows linked to one theme id through PRODUKTE_THEMEN_REL; the inherited
 * filter wraps the subquery built here in an ID in (...) clause, and each row becomes a
 * ProductEntity read from the list or detail cursor by view mode.
 */
package app.product;

import android.database.Cursor;

import app.db.SqlBuilder;
import app.model.Item;
import app.model.ViewMode;

import static app.db.CursorHelper.qualify;

/** The visible products of a theme. */
public class ProductsByThemeQuery extends ProductThemeTable {

  public ProductsByThemeQuery(String themeId) {
    super(themeId);
  }

  @Override
  public String getTableName() {
    return "PRODUKTE";
  }

  @Override
  public Class getModelClass() {
    return ProductEntity.class;
  }

  @Override
  protected Item createItem(ViewMode type, Cursor cursor) {
    return type == ViewMode.LIST ? new ProductEntity().fromListCursor(cursor) : new ProductEntity().fromDetailCursor(cursor);
  }

  @Override
  protected SqlBuilder buildThemeQuery(SqlBuilder query) {
    // The theme id goes in as a bound parameter, not as SQL text.
    return query.appendRaw("select").token(qualify("PRODUKTE_THEMEN_REL", "PRODUKT_ID")).token("from")
        .token("PRODUKTE_THEMEN_REL").token("where").token(qualify("PRODUKTE_THEMEN_REL", "THEMA_ID"))
        .token("=").bind(mThemeId);
  }
}

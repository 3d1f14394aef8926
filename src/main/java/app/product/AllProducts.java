/*
 * Reads every visible PRODUKTE row through BaseTable's queries and maps each row to a
 * ProductEntity for the requested mode.
 */
package app.product;

import android.database.Cursor;

import app.model.Item;
import app.model.ViewMode;

/** All visible products. */
public class AllProducts extends BaseTable {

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
    // Any mode other than LIST uses the detail reader, which also loads INFO, WEB and DAUER.
    return type == ViewMode.LIST ? new ProductEntity().fromListCursor(cursor) : new ProductEntity().fromDetailCursor(cursor);
  }
}

package app.product;

import android.database.Cursor;

import app.model.Item;
import app.model.ViewMode;

/** The visible products of a company, optionally only its innovations (true) or only the others (false). */
public class KeyedProductQuery extends ProductListTable {

  public KeyedProductQuery(String companyId, Boolean innovation) {
    super(companyId, innovation);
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
}

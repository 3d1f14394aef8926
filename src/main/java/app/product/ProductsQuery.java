/*
 * Lists the visitor's favourite products through FavouriteQueryBuilder, reading the list or detail
 * variant of the PRODUKTE table by view mode and mapping each row to a ProductEntity; the detail
 * query for one product is taken from AllProducts, so a favourite's detail page uses the same
 * query as the general product list.
 */
package app.product;

import android.database.Cursor;

import app.db.SqlQuery;
import app.model.FavouriteQueryBuilder;
import app.model.Item;
import app.model.ViewMode;

/** The favourite products, in the visitor's order. */
public class ProductsQuery extends FavouriteQueryBuilder {

  @Override
  public Class getEntityClass() {
    return ProductEntity.class;
  }

  @Override
  protected Item mapRow(ViewMode mode, Cursor cursor) {
    return mode == ViewMode.LIST ? new ProductEntity().fromListCursor(cursor) : new ProductEntity().fromDetailCursor(cursor);
  }

  @Override
  protected SqlQuery buildListQuery(ViewMode mode) {
    return buildFavouriteQuery(mode == ViewMode.LIST ? BaseTable.listTableName("PRODUKTE") : BaseTable.detailTableName("PRODUKTE"),
        "PRODUKTE", "ID").build();
  }

  @Override
  protected SqlQuery buildDetailQuery(ViewMode mode, String id) {
    return new AllProducts().buildDetailQuery(mode, id);
  }
}

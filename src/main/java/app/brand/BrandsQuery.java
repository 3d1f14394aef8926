/*
 * Lists favourite brands by passing BrandQuery's column list to the favourites query builder. It
 * reuses BrandQuery's detail query, so a single brand is looked up the same way from both lists.
 */
package app.brand;

import android.database.Cursor;

import app.db.SqlQuery;
import app.model.FavouriteQueryBuilder;
import app.model.Item;
import app.model.ViewMode;

/** The favourite brands, in the visitor's order. */
public class BrandsQuery extends FavouriteQueryBuilder {

  @Override
  public Class getEntityClass() {
    return BrandEntity.class;
  }

  @Override
  protected Item mapRow(ViewMode mode, Cursor cursor) {
    return new BrandEntity().loadFromCursor(cursor);
  }

  @Override
  protected SqlQuery buildListQuery(ViewMode mode) {
    // The same columns as BrandQuery keep mapRow's loadFromCursor in line with the selected row.
    return buildFavouriteQuery(BrandQuery.COLUMNS, "MARKEN", "ID").build();
  }

  @Override
  protected SqlQuery buildDetailQuery(ViewMode mode, String id) {
    return new BrandQuery().buildDetailQuery(mode, id);
  }
}

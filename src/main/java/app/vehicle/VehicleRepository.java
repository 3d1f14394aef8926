/*
 * Supplies the vehicle queries and row mappings for the FAHRZEUGE table. List queries go through
 * buildFavouriteQuery, keyed by the ID column, and each row is mapped to a Vehicle from its list
 * or detail columns. Detail queries by id are not available and throw
 * UnsupportedOperationException.
 */
package app.vehicle;

import app.db.SqlQuery;
import app.model.FavouriteQueryBuilder;
import app.model.Item;
import app.model.ViewMode;

import android.database.Cursor;

import app.product.BaseTable;

public final class VehicleRepository extends FavouriteQueryBuilder {

  protected String getTableName() {
    return "FAHRZEUGE";
  }

  @Override
  public Class getEntityClass() {
    return Vehicle.class;
  }

  @Override
  protected Item mapRow(ViewMode type, Cursor cursor) {
    return type == ViewMode.LIST ? new Vehicle().fromListCursor(cursor)
            : new Vehicle().fromDetailCursor(cursor);
  }

  @Override
  protected SqlQuery buildListQuery(ViewMode type) {
    // LIST mode reads from the list table and any other mode from the detail table; BaseTable
    // derives both names from FAHRZEUGE.
    return buildFavouriteQuery(type == ViewMode.LIST
                    ? BaseTable.listTableName(getTableName())
                    : BaseTable.detailTableName(getTableName()),
            getTableName(), "ID")
            .build();
  }

  @Override
  protected SqlQuery buildDetailQuery(ViewMode type, String id) {
    throw new UnsupportedOperationException("Not supported yet.");
  }
}

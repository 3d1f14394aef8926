/*
 * Table binding for vehicles: names the FAHRZEUGE table, declares Vehicle as its model and maps
 * each cursor row to a Vehicle from list or detail columns.
 */
package app.vehicle;

import app.model.Item;
import app.model.ViewMode;

import android.database.Cursor;

import app.product.BaseTable;

public class VehicleTable extends BaseTable {

  @Override
  public String getTableName() {
    return "FAHRZEUGE";
  }

  @Override
  public Class getModelClass() {
    return Vehicle.class;
  }

  @Override
  protected Item createItem(ViewMode type, Cursor cursor) {
    return type == ViewMode.LIST ? new Vehicle().fromListCursor(cursor) : new Vehicle().fromDetailCursor(cursor);
  }
}

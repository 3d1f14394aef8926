/*
 * Theme-filtered vehicle table over a temporary table name. It maps rows to Vehicle like the other
 * vehicle tables and supplies the subquery that selects the vehicle ids linked to one theme.
 */
package app.vehicle;

import app.db.CursorHelper;
import app.db.SqlBuilder;
import app.model.Item;
import app.model.ViewMode;

import android.database.Cursor;

import app.product.ProductThemeTable;

public class VehicleThemeTable extends ProductThemeTable {

  public VehicleThemeTable(String sTempTableName) {
    super(sTempTableName);
  }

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

  @Override
  protected SqlBuilder buildThemeQuery(SqlBuilder query) {
    // Appends a select of the qualified FAHRZEUG_ID from FAHRZEUGE_THEMEN_REL where the qualified
    // THEMA_ID equals the inherited mThemeId, which is passed through bind rather than written as
    // text.
    return query.appendRaw("select").token(CursorHelper.qualify("FAHRZEUGE_THEMEN_REL", "FAHRZEUG_ID")).token("from")
            .token("FAHRZEUGE_THEMEN_REL").token("where").token(CursorHelper.qualify("FAHRZEUGE_THEMEN_REL", "THEMA_ID"))
            .token("=").bind(super.mThemeId);
  }
}

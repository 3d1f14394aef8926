/*
 * Provides the brand queries for the repository base. Both select COLUMNS, which matches the
 * columns that BrandEntity.loadFromCursor reads. The list query hides flagged rows and sorts by
 * S_ORDER, and the detail query finds one brand by ID.
 */
package app.brand;

import android.database.Cursor;

import app.db.SqlBuilder;
import app.db.SqlQuery;
import app.model.CursorRepository;
import app.model.Item;
import app.model.ViewMode;

import static app.db.CursorHelper.qualify;

/** All visible brands. */
public class BrandQuery extends CursorRepository {

  /**
   * The columns are qualified with the table name, so the list also works in joined queries, as
   * BrandsQuery uses it.
   */
  public static final String COLUMNS =
      qualify("MARKEN", "ID") + "," +
      qualify("MARKEN", "NAME") + "," +
      qualify("MARKEN", "LAND") + "," +
      qualify("MARKEN", "STADT") + "," +
      qualify("MARKEN", "FIRMA") + "," +
      qualify("MARKEN", "FIRMA_ID") + "," +
      qualify("MARKEN", "INFO") + "," +
      qualify("MARKEN", "LOGO") + "," +
      qualify("MARKEN", "S_ORDER") + "," +
      qualify("MARKEN", "FLAGS");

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
    // ifnull makes a null FLAGS count as 0, so such rows stay. Any row with bit 256 set is left
    // out; for example, FLAGS 257 is hidden and FLAGS 1 is shown.
    return new SqlBuilder().selectExpr(COLUMNS).fromTable("MARKEN").where().token("(ifnull(MARKEN.FLAGS, 0) & 256) = 0")
        .orderByColumn("MARKEN", "S_ORDER").build();
  }

  @Override
  protected SqlQuery buildDetailQuery(ViewMode mode, String id) {
    // The detail query has no flag filter, so a brand hidden from the list is still found by its
    // id.
    return new SqlBuilder().selectExpr(COLUMNS).fromTable("MARKEN").where().columnEquals("MARKEN", "ID", id).build();
  }
}

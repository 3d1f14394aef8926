/*
 * Repository of point-of-interest types from POITYPEN, mapped to ImageEntity. The list holds only
 * types that occur on at least one KARTENELEMENTE row, ordered by name. Each row carries an ANZAHL
 * count of map elements of its type, which ImageEntity reads into count.
 */
package app.image;

import android.database.Cursor;

import app.db.SqlBuilder;
import app.db.SqlQuery;
import app.model.CursorRepository;
import app.model.Item;
import app.model.ViewMode;

import static app.db.CursorHelper.qualify;

/** The types of points of interest that occur on the maps. */
public class PoiTypeQuery extends CursorRepository {

  /**
   * The correlated subquery counts the elements of each row's own type; e.g. a type used by five
   * KARTENELEMENTE rows gets ANZAHL 5.
   */
  public static final String COLUMNS =
      qualify("POITYPEN", "ID") + "," +
      qualify("POITYPEN", "NAME") + "," +
      qualify("POITYPEN", "TYPE") + "," +
      qualify("POITYPEN", "BILD") + "," +
      "(select count(*) from KARTENELEMENTE where KARTENELEMENTE.TYPE = POITYPEN.TYPE) as ANZAHL";

  @Override
  public Class getEntityClass() {
    return ImageEntity.class;
  }

  @Override
  protected Item mapRow(ViewMode mode, Cursor cursor) {
    return new ImageEntity().loadFromCursor(cursor);
  }

  @Override
  protected SqlQuery buildListQuery(ViewMode mode) {
    // The tokens build "POITYPEN.TYPE in (select KARTENELEMENTE.TYPE from KARTENELEMENTE)", so
    // types with no map elements are left out of the list.
    return new SqlBuilder().selectExpr(COLUMNS).fromTable("POITYPEN").where().token(qualify("POITYPEN", "TYPE")).in()
        .token("(").selectExpr(qualify("KARTENELEMENTE", "TYPE")).fromTable("KARTENELEMENTE").token(")")
        .orderByColumn("POITYPEN", "NAME").build();
  }

  @Override
  protected SqlQuery buildDetailQuery(ViewMode mode, String id) {
    // The lookup by ID does not apply the IN test, so a type with no elements is still found, with
    // ANZAHL 0.
    return new SqlBuilder().selectExpr(COLUMNS).fromTable("POITYPEN").where().columnEquals("POITYPEN", "ID", id).build();
  }
}

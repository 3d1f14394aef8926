/*
 * Repository of licence groups from LIZENZEN, mapping each row through Group.loadFromCursor. The
 * list query shows only visible groups in S_ORDER order, and the detail query finds a group by ID;
 * both select GroupQuery.COLUMNS.
 */
package app.group;

import android.database.Cursor;

import app.db.SqlBuilder;
import app.db.SqlQuery;
import app.model.CursorRepository;
import app.model.Item;
import app.model.ViewMode;

/** All visible licence groups. */
public class AllGroupsQuery extends CursorRepository {

  @Override
  public Class getEntityClass() {
    return Group.class;
  }

  @Override
  protected Item mapRow(ViewMode mode, Cursor cursor) {
    return new Group().loadFromCursor(cursor);
  }

  @Override
  protected SqlQuery buildListQuery(ViewMode mode) {
    // A group is hidden when bit 256 of FLAGS is set; ifnull turns a NULL FLAGS into 0, so rows
    // without flags are listed.
    return new SqlBuilder().selectExpr(GroupQuery.COLUMNS).fromTable("LIZENZEN").where()
        .token("(ifnull(LIZENZEN.FLAGS, 0) & 256) = 0").orderByColumn("LIZENZEN", "S_ORDER").build();
  }

  @Override
  protected SqlQuery buildDetailQuery(ViewMode mode, String id) {
    // The detail query applies no flag test, so a group hidden from the list can still be loaded
    // by its id.
    return new SqlBuilder().selectExpr(GroupQuery.COLUMNS).fromTable("LIZENZEN").where()
        .columnEquals("LIZENZEN", "ID", id).build();
  }
}

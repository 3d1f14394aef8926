/*
 * Repository of the visitor's favourite licence groups. The list query comes from
 * FavouriteQueryBuilder.buildFavouriteQuery over LIZENZEN keyed by ID, the detail query is taken
 * from AllGroupsQuery, and rows are mapped through Group.loadFromCursor.
 */
package app.group;

import android.database.Cursor;

import app.db.SqlQuery;
import app.model.FavouriteQueryBuilder;
import app.model.Item;
import app.model.ViewMode;

import static app.db.CursorHelper.qualify;

/** The favourite licence groups, in the visitor's order. */
public class GroupQuery extends FavouriteQueryBuilder {

  /**
   * Shared with AllGroupsQuery; each column selected here must be one that Group.loadFromCursor
   * reads.
   */
  public static final String COLUMNS =
      qualify("LIZENZEN", "ID") + "," +
      qualify("LIZENZEN", "NAME") + "," +
      qualify("LIZENZEN", "UNTERTITEL") + "," +
      qualify("LIZENZEN", "INFO") + "," +
      qualify("LIZENZEN", "LOGO") + "," +
      qualify("LIZENZEN", "S_ORDER") + "," +
      qualify("LIZENZEN", "FLAGS");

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
    return buildFavouriteQuery(COLUMNS, "LIZENZEN", "ID").build();
  }

  @Override
  protected SqlQuery buildDetailQuery(ViewMode mode, String id) {
    // Building a fresh AllGroupsQuery keeps the detail SQL identical for favourites and for all
    // groups; calling its protected method works because both classes are in the same package.
    return new AllGroupsQuery().buildDetailQuery(mode, id);
  }
}

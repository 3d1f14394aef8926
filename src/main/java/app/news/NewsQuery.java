/*
 * Reads press information rows from PRESSEINFOS as NewsItem entities. The list query comes from
 * the inherited favourite query builder, and the detail query selects the single row whose ID
 * matches. Both queries use COLUMNS, so mapRow reads either result with the same cursor reader.
 */
package app.news;

import android.database.Cursor;

import app.db.SqlBuilder;
import app.db.SqlQuery;
import app.model.FavouriteQueryBuilder;
import app.model.Item;
import app.model.ViewMode;

import static app.db.CursorHelper.qualify;

/** The favourite press informations, in the visitor's order. */
public class NewsQuery extends FavouriteQueryBuilder {

  /**
   * Shared by the list and detail queries, so a row from either has the same columns for
   * NewsItem.loadFromCursor.
   */
  public static final String COLUMNS =
      qualify("PRESSEINFOS", "ID") + "," +
      qualify("PRESSEINFOS", "TITEL") + "," +
      qualify("PRESSEINFOS", "UNTERTITEL") + "," +
      qualify("PRESSEINFOS", "INFO") + "," +
      qualify("PRESSEINFOS", "BILDER_TEXTE") + "," +
      qualify("PRESSEINFOS", "DATUMZEIT") + "," +
      qualify("PRESSEINFOS", "FIRMA_ID") + "," +
      qualify("PRESSEINFOS", "LOGO") + "," +
      qualify("PRESSEINFOS", "BILDER") + "," +
      qualify("PRESSEINFOS", "FLAGS");

  @Override
  public Class getEntityClass() {
    return NewsItem.class;
  }

  @Override
  protected Item mapRow(ViewMode mode, Cursor cursor) {
    // The mode is ignored because list and detail rows carry the same columns.
    return new NewsItem().loadFromCursor(cursor);
  }

  @Override
  protected SqlQuery buildListQuery(ViewMode mode) {
    // The favourites builder gets the column list, the table and its key column ID.
    return buildFavouriteQuery(COLUMNS, "PRESSEINFOS", "ID").build();
  }

  @Override
  protected SqlQuery buildDetailQuery(ViewMode mode, String id) {
    return new SqlBuilder().selectExpr(COLUMNS).fromTable("PRESSEINFOS").where().columnEquals("PRESSEINFOS", "ID", id).build();
  }
}

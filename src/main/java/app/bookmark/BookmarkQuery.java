/*
 * Reads bookmarks from FAVOURITES rows of the HTML entity type. Both queries start from baseQuery,
 * so they share the type filter. mapRow turns TITLE into the label and ENTITY_ID into the url,
 * which also becomes the id.
 */
package app.bookmark;

import android.database.Cursor;

import app.db.CursorHelper;
import app.db.SqlBuilder;
import app.db.SqlQuery;
import app.favourites.EntityType;
import app.model.CursorRepository;
import app.model.Item;
import app.model.ViewMode;

/** The bookmarked pages, in the visitor's order (FAVOURITES rows of type bookmark: url and title). */
public class BookmarkQuery extends CursorRepository {

  @Override
  public Class getEntityClass() {
    return Bookmark.class;
  }

  @Override
  protected Item mapRow(ViewMode mode, Cursor cursor) {
    // The argument order is label then url, so TITLE becomes the label and ENTITY_ID the url and
    // id. Missing columns become empty strings.
    return new Bookmark(CursorHelper.getString(cursor, "TITLE", ""), CursorHelper.getString(cursor, "ENTITY_ID", ""));
  }

  private SqlBuilder baseQuery() {
    return new SqlBuilder().selectExpr("ENTITY_ID, TITLE").fromTable("FAVOURITES").where()
        .columnEquals("FAVOURITES", "ENTITY_TYPE", EntityType.HTML.toString());
  }

  @Override
  protected SqlQuery buildListQuery(ViewMode mode) {
    // Keeps rows whose STATE has bit 4 or bit 8 set; for example, STATE 4 matches and STATE 2 does
    // not. The parentheses keep the OR inside the type filter. Rows are ordered by S_ORDER.
    return baseQuery().and().token("(").columnBitMask("FAVOURITES", "STATE", 4).or()
        .columnBitMask("FAVOURITES", "STATE", 8).token(")").orderByColumn("FAVOURITES", "S_ORDER").build();
  }

  @Override
  protected SqlQuery buildDetailQuery(ViewMode mode, String id) {
    // The detail query has no STATE filter, so it finds a bookmark row whatever its state.
    return baseQuery().and().columnEquals("FAVOURITES", "ENTITY_ID", id).build();
  }
}

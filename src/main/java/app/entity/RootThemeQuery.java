/*
 * Lists themes from THEMEN through the inherited FavouriteQueryBuilder and maps each row to a
 * Theme. It can narrow the list to one ROOT_ID.
 */
package app.entity;

import app.db.SqlBuilder;
import app.db.SqlQuery;
import app.model.FavouriteQueryBuilder;
import app.model.Item;
import app.model.ViewMode;

import android.database.Cursor;

public class RootThemeQuery extends FavouriteQueryBuilder {

  /**
   * Null means no root restriction is added.
   */
  protected final String rootId;

  public RootThemeQuery(String rootId) {
    this.rootId = rootId;
  }

  @Override
  public Class getEntityClass() {
    return Theme.class;
  }

  @Override
  protected Item mapRow(ViewMode mode, Cursor cursor) {
    return new Theme().load(cursor);
  }

  @Override
  protected SqlQuery buildListQuery(ViewMode mode) {
    return buildFavouriteQuery(ThemeQuery.THEME_COLUMNS, 
            "THEMEN", 
            "ID").build();
  }

  @Override
  protected SqlQuery buildDetailQuery(ViewMode mode, String id) {
    throw new UnsupportedOperationException("Not supported yet.");
  }

  @Override
  protected SqlBuilder appendFavouriteClause(SqlBuilder sql, String columnTable, String column,
                                             int[] favIds) {
    // Writes "THEMEN.ROOT_ID = rootId and" ahead of the clause the superclass appends, so both
    // must hold. The trailing and() is needed because the superclass text follows directly.
    if (rootId != null) {
      sql = sql.columnEquals("THEMEN", "ROOT_ID", rootId).and();
    }
    return super.appendFavouriteClause(sql, columnTable, column, favIds);
  }

}

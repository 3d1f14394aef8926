/*
 * Reads companies from FIRMEN, either all of them ordered by S_ORDER or one by id, and turns each
 * row into a Company. The view mode picks both the columns selected and how a row is mapped, so
 * list rows carry only the list columns.
 */
package app.company;

import android.database.Cursor;

import app.db.SqlBuilder;
import app.db.SqlQuery;
import app.model.CursorRepository;
import app.model.Item;
import app.model.ViewMode;

/** All companies (FIRMEN), and single ones by id. */
public class CompanyRepository extends CursorRepository {

  @Override
  public Class getEntityClass() {
    return Company.class;
  }

  @Override
  protected Item mapRow(ViewMode mode, Cursor cursor) {
    return mode == ViewMode.LIST
        ? new Company().loadListFields(cursor)
        : new Company().loadDetails(cursor);
  }

  /**
   * LIST uses the list columns; any other mode gets the detail columns, which begin with the list
   * columns.
   */
  private String columnsFor(ViewMode mode) {
    return mode == ViewMode.LIST ? ItemFilter.LIST_COLUMNS : ItemFilter.DETAIL_COLUMNS;
  }

  @Override
  protected SqlQuery buildListQuery(ViewMode mode) {
    return new SqlBuilder().selectExpr(columnsFor(mode)).fromTable("FIRMEN").orderByColumn("FIRMEN", "S_ORDER").build();
  }

  @Override
  protected SqlQuery buildDetailQuery(ViewMode mode, String id) {
    return new SqlBuilder().selectExpr(columnsFor(mode)).fromTable("FIRMEN").where().columnEquals("FIRMEN", "ID", id).build();
  }
}

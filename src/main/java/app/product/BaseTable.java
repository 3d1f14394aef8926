package app.product;

import android.database.Cursor;

import app.db.SqlBuilder;
import app.db.SqlQuery;
import app.model.CursorRepository;
import app.model.Item;
import app.model.ViewMode;

import static app.db.CursorHelper.qualify;

/**
 * All visible rows of a product-like table (PRODUKTE, FAHRZEUGE), read as list or detail entities.
 */
public abstract class BaseTable extends CursorRepository {

  static final String[] LIST_COLUMNS = {"ID", "TITEL", "UNTERTITEL", "S_ORDER", "FIRMA_ID", "FLAGS", "BILDER", "LOGO",
      "HALLE", "STAND"};
  static final String[] DETAIL_COLUMNS = {"INFO", "WEB", "DAUER"};

  /** The list columns of the table, qualified. */
  public static String listTableName(String table) {
    StringBuilder sb = new StringBuilder();
    for (String column : LIST_COLUMNS) {
      if (sb.length() > 0)
        sb.append(',');
      sb.append(qualify(table, column));
    }
    return sb.toString();
  }

  /** The detail columns of the table, qualified. */
  public static String detailTableName(String table) {
    StringBuilder sb = new StringBuilder(listTableName(table));
    for (String column : DETAIL_COLUMNS)
      sb.append(',').append(qualify(table, column));
    return sb.toString();
  }

  public abstract String getTableName();

  public abstract Class getModelClass();

  protected abstract Item createItem(ViewMode type, Cursor cursor);

  @Override
  public Class getEntityClass() {
    return getModelClass();
  }

  @Override
  protected Item mapRow(ViewMode mode, Cursor cursor) {
    return createItem(mode, cursor);
  }

  protected String columnsFor(ViewMode mode) {
    return mode == ViewMode.LIST ? listTableName(getTableName()) : detailTableName(getTableName());
  }

  /** Appends the conditions of this query to "... where"; the default keeps the visible rows (flag 256 clear). */
  protected SqlBuilder appendFilter(SqlBuilder sql) {
    return sql.token("(ifnull(" + getTableName() + ".FLAGS, 0) & 256) = 0");
  }

  @Override
  protected SqlQuery buildListQuery(ViewMode mode) {
    SqlBuilder sql = new SqlBuilder().selectExpr(columnsFor(mode)).fromTable(getTableName()).where();
    return appendFilter(sql).orderByColumn(getTableName(), "S_ORDER").build();
  }

  @Override
  protected SqlQuery buildDetailQuery(ViewMode mode, String id) {
    return new SqlBuilder().selectExpr(columnsFor(mode)).fromTable(getTableName()).where()
        .columnEquals(getTableName(), "ID", id).build();
  }
}

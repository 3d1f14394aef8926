/*
 * A repository of visible JOBS rows, each mapped to a Job. The list query selects
 * JobQuery.COLUMNS, applies the condition from appendFilter, and orders by S_ORDER. Subclasses
 * narrow the list by overriding appendFilter, while the detail lookup by ID ignores the filter.
 */
package app.job;

import android.database.Cursor;

import app.db.SqlBuilder;
import app.db.SqlQuery;
import app.model.CursorRepository;
import app.model.Item;
import app.model.ViewMode;

/** All visible jobs. */
public class AllJobs extends CursorRepository {

  @Override
  public Class getEntityClass() {
    return Job.class;
  }

  @Override
  protected Item mapRow(ViewMode mode, Cursor cursor) {
    return new Job().loadFromCursor(cursor);
  }

  /** Appends the conditions of this query to "... where"; the default keeps the visible rows. */
  protected SqlBuilder appendFilter(SqlBuilder sql) {
    // Keeps rows whose FLAGS has bit 256 clear, counting a null FLAGS as 0; for example, FLAGS 257
    // gives 257 & 256 = 256, so that row is dropped. Overrides must call super to keep this
    // condition.
    return sql.token("(ifnull(JOBS.FLAGS, 0) & 256) = 0");
  }

  @Override
  protected SqlQuery buildListQuery(ViewMode mode) {
    SqlBuilder sql = new SqlBuilder().selectExpr(JobQuery.COLUMNS).fromTable("JOBS").where();
    return appendFilter(sql).orderByColumn("JOBS", "S_ORDER").build();
  }

  @Override
  protected SqlQuery buildDetailQuery(ViewMode mode, String id) {
    // Looks a job up by ID without appendFilter, so a row that the list hides can still be found
    // here.
    return new SqlBuilder().selectExpr(JobQuery.COLUMNS).fromTable("JOBS").where().columnEquals("JOBS", "ID", id).build();
  }
}

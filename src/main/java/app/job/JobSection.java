package app.job;

import app.db.SqlBuilder;
import app.db.SqlQuery;
import app.model.QueryProvider;

/** Jobs narrowed down by a filter; it can also count its rows. */
public abstract class JobSection extends AllJobs implements QueryProvider {

  @Override
  public SqlQuery buildQuery() {
    SqlBuilder sql = new SqlBuilder().select().countAll().fromTable("JOBS").where();
    return appendFilter(sql).build();
  }
}

/*
 * Lists the user's favourite jobs through the favourite query built over JOBS keyed by ID, and
 * maps each row to a Job. Detail lookups go to AllJobs.
 */
package app.job;

import android.database.Cursor;

import app.db.SqlQuery;
import app.model.FavouriteQueryBuilder;
import app.model.Item;
import app.model.ViewMode;

import static app.db.CursorHelper.qualify;

/** The favourite jobs, in the visitor's order. */
public class JobQuery extends FavouriteQueryBuilder {

  /**
   * The select list shared with AllJobs, holding the same columns that Job.loadFromCursor reads by
   * name; a column added to Job must be added here as well.
   */
  public static final String COLUMNS =
      qualify("JOBS", "ID") + "," +
      qualify("JOBS", "TITEL") + "," +
      qualify("JOBS", "UNTERTITEL") + "," +
      qualify("JOBS", "ORT") + "," +
      qualify("JOBS", "INFO") + "," +
      qualify("JOBS", "S_ORDER") + "," +
      qualify("JOBS", "FIRMA_ID") + "," +
      qualify("JOBS", "BILD") + "," +
      qualify("JOBS", "URL") + "," +
      qualify("JOBS", "FLAGS");

  @Override
  public Class getEntityClass() {
    return Job.class;
  }

  @Override
  protected Item mapRow(ViewMode mode, Cursor cursor) {
    return new Job().loadFromCursor(cursor);
  }

  @Override
  protected SqlQuery buildListQuery(ViewMode mode) {
    return buildFavouriteQuery(COLUMNS, "JOBS", "ID").build();
  }

  @Override
  protected SqlQuery buildDetailQuery(ViewMode mode, String id) {
    // Uses the unfiltered lookup by ID from AllJobs, which is reachable because both classes share
    // a package.
    return new AllJobs().buildDetailQuery(mode, id);
  }
}

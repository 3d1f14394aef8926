/*
 * Narrows the visible jobs to those linked to one theme.
 */
package app.job;

import app.db.SqlBuilder;

import static app.db.CursorHelper.qualify;

/** The visible jobs of a theme. */
public class JobByThemeQuery extends AllJobs {

  final String themeId;

  public JobByThemeQuery(String themeId) {
    this.themeId = themeId;
  }

  @Override
  protected SqlBuilder appendFilter(SqlBuilder sql) {
    // Adds an IN subquery: the job's ID must appear as JOB_ID in a JOBS_THEMEN_REL row whose
    // THEMA_ID equals themeId.
    return super.appendFilter(sql).and().token(qualify("JOBS", "ID")).in().token("(")
        .select().token(qualify("JOBS_THEMEN_REL", "JOB_ID")).fromTable("JOBS_THEMEN_REL").where()
        .columnEquals("JOBS_THEMEN_REL", "THEMA_ID", themeId).token(")");
  }
}

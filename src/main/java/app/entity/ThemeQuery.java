/*
 * Builds SQL over THEMEN for theme lists and details and maps each row to a Theme. Constructor
 * arguments choose the filters: a parent id, an entity class whose flag column must be set, a
 * title search optionally scoped to a root theme, or an id list. buildListQuery writes each active
 * filter in turn, choosing between where and and from the filters already written, and always
 * orders by S_ORDER. Static helpers resolve a theme's root and expand an id set to all
 * descendants. The job helpers find themes linked to a job by id prefix.
 */
package app.entity;

import app.agenda.Lecture;
import app.company.Company;
import app.db.CursorHelper;
import app.db.Database;
import app.db.SqlBuilder;
import app.db.SqlQuery;
import app.model.CursorRepository;
import app.model.Item;
import app.model.ViewMode;
import app.vehicle.Vehicle;

import app.model.AssignmentRepository;

import app.job.Job;

import app.product.ProductEntity;

import android.database.Cursor;
import android.text.TextUtils;

import java.util.ArrayList;
import java.util.List;

public class ThemeQuery extends CursorRepository {

  /**
   * Null or empty disables the parent filter.
   */
  protected final String parentId;
  /**
   * Null disables the type-flag filter; otherwise the class must be one that appendTypeFlag maps.
   */
  protected final Class entityClass;
  /**
   * Matched as a substring of TITEL; null or empty disables the title filter.
   */
  protected final String titleFilter;
  protected final List idList;
  /**
   * Used only to scope the title search, so it has no effect while titleFilter is empty.
   */
  protected final Theme rootTheme;

  /**
   * Appends "THEMEN.<flag column> = ?" with "1" bound, choosing the column by entityClass. An
   * unmapped class throws RuntimeException when the list query is built, not when the query object
   * is constructed.
   */
  private void appendTypeFlag(SqlBuilder sql) {
    String column;

    if (entityClass == Company.class) {
      column = CursorHelper.qualify("THEMEN", "HAT_FIRMEN");
    } else if (entityClass == ProductEntity.class) {
      column = CursorHelper.qualify("THEMEN", "HAT_PRODUKTE");
    } else if (entityClass == Vehicle.class) {
      column = CursorHelper.qualify("THEMEN", "HAT_FAHRZEUGE");
    } else if (entityClass == Lecture.class) {
      column = CursorHelper.qualify("THEMEN", "HAT_VORTRAEGE");
    } else if (entityClass == Job.class) {
      column = CursorHelper.qualify("THEMEN", "HAT_JOBS");
    } else {
      throw new RuntimeException("Undefined subEntity type" + entityClass.toString());
    }
    sql.token(column)
            .token("=").bind("1");
  }

  /**
   * Every other constructor ends here, passing null for each filter it does not take.
   */
  protected ThemeQuery(String parentId, Class entityClass, String titleFilter, List idList, Theme rootTheme) {
    super();
    this.parentId = parentId;
    this.entityClass = entityClass;
    this.titleFilter = titleFilter;
    this.idList = idList;
    this.rootTheme = rootTheme;
  }

  public ThemeQuery(String parentId, Class entityClass, String titleFilter, Theme rootTheme) {
    this(parentId, entityClass, titleFilter, null, rootTheme);
  }

  public ThemeQuery(Class entityClass, String titleFilter, Theme rootTheme) {
    this(null, entityClass, titleFilter, null, rootTheme);
  }

  public ThemeQuery(String parentId, Class entityClass) {
    this(parentId, entityClass, null, null);
  }

  public ThemeQuery(Class entityClass) {
    this(null, entityClass);
  }

  public ThemeQuery(String parentId, String titleFilter, Theme rootTheme) {
    this(parentId, null, titleFilter, rootTheme);
  }

  public ThemeQuery(String parentId) {
    this(parentId, null, null);
  }

  public ThemeQuery(List idList) {
    this(null, null, null, idList, null);
  }

  public ThemeQuery() {
    this(null, null, null, null, null);
  }

  @Override
  public Class getEntityClass() {
    return Theme.class;
  }

  @Override
  protected Item mapRow(ViewMode mode, Cursor cursor) {
    return new Theme().load(cursor);
  }

  /**
   * Returns the theme itself when it has no root or is its own root. Otherwise it loads the root
   * theme by id through AssignmentRepository.
   */
  public static Theme resolveRoot(Theme theme) {
    if (theme.hasRoot() && !theme.getRootId().equals(theme.getId())) {
      return AssignmentRepository.getTheme(theme.getRootId());
    }
    return theme;
  }

  // Adds the ids of child themes and repeats until the id list no longer grows.
  public static List findAllIds(List initialElements) {
    // Selects the distinct ids that are in the list or whose PARENT_ID is in it, so one pass adds
    // exactly one level of children.
    SqlQuery query = new SqlBuilder()
            .selectDistinctExpr("ID")
            .fromTable("THEMEN")
            .where()
            .appendIdentifier("PARENT_ID")
            .in().token("(")
            .bindAll(initialElements).token(")")
            .or()
            .appendIdentifier("ID")
            .in().token("(")
            .bindAll(initialElements).token(")")
            .build();

    Cursor themeCursor = Database.getInstance().rawQuery(query.getSql(), query.getArgs());
    List allElements = new ArrayList<>();

    if (themeCursor != null) {
      while (themeCursor.moveToNext()) {
        String elementId = CursorHelper.getString(themeCursor, "ID", "");
        allElements.add(elementId);
      }
      // The cursor is closed once every id has been read.
      themeCursor.close();
    }

    // Recursion ends when a pass finds as many ids as it started with. For example, starting from
    // [A], where A has children B and C and B has child D, the passes yield 3 ids and then 4, and
    // the next pass again returns 4. The list returned is the last one passed in.
    if (allElements.size() == initialElements.size()) {
      return initialElements;
    } else {
      return findAllIds(allElements);
    }
  }

  @Override
  protected SqlQuery buildListQuery(ViewMode mode) {
    SqlBuilder sql = new SqlBuilder("select")
            .token(getColumns(mode))
            .token("from")
            .token("THEMEN");

    if (idList != null) {
      sql.where().columnIn("THEMEN", "ID", idList);
    }

    if (!TextUtils.isEmpty(parentId)) {
      sql.token("where")
              .token(CursorHelper.qualify("THEMEN", "PARENT_ID"))
              .token("=")
              .bind(parentId);
    }

    // Opens the where clause unless the parent filter already did, in which case it joins with
    // and.
    if (entityClass != null) {
      if (!TextUtils.isEmpty(parentId)) {
        sql.token("and");
      } else {
        sql.token("where");
      }

      appendTypeFlag(sql);
    }

    // Joins with and when either earlier filter was written, otherwise opens the where clause.
    if (!TextUtils.isEmpty(titleFilter)) {
      if (!TextUtils.isEmpty(parentId) || entityClass != null) {
        sql.token("and");
      } else {
        sql.token("where");
      }

      // Limits matches to themes whose ROOT_ID or PARENT_ID equals the root theme's id. The
      // parentheses stop the or from mixing with the surrounding and conditions.
      if (rootTheme != null) {
        sql.token("(")
                .columnEquals("THEMEN", "ROOT_ID", rootTheme.getId())
                .or()
                .columnEquals("THEMEN", "PARENT_ID", rootTheme.getId())
                .token(")");

        sql.and();
      }

      // Requires TITEL to contain the search text, bound inside wildcards, and the FLAGS bit with
      // value 4 to be clear.
      sql.token(CursorHelper.qualify("THEMEN", "TITEL"))
              .token("like")
              .bind("%%" + titleFilter + "%%")
              .token("and")
              .token(CursorHelper.qualify("THEMEN", "FLAGS"))
              .token("&")
              .token(Integer.toString(4))
              .token("= 0");
    }

    // Every list query ends ordered by S_ORDER.
    sql.token("order by")
            .token(CursorHelper.qualify("THEMEN", "S_ORDER"));

    return sql.build();
  }

  /**
   * Qualified column list matching exactly the columns Theme.load reads, so a field added to load
   * needs its column added here. RootThemeQuery selects the same list.
   */
  public static final String THEME_COLUMNS =
          CursorHelper.qualify("THEMEN", "ID") + ',' +
                  CursorHelper.qualify("THEMEN", "BANNER_ID") + ',' +
                  CursorHelper.qualify("THEMEN", "BANNER_URL") + ',' +
                  CursorHelper.qualify("THEMEN", "FLAGS") + ',' +
                  CursorHelper.qualify("THEMEN", "HAT_VORTRAEGE") + ',' +
                  CursorHelper.qualify("THEMEN", "HAT_FIRMEN") + ',' +
                  CursorHelper.qualify("THEMEN", "HAT_PRODUKTE") + ',' +
                  CursorHelper.qualify("THEMEN", "HAT_FAHRZEUGE") + ',' +
                  CursorHelper.qualify("THEMEN", "HAT_JOBS") + ',' +
                  CursorHelper.qualify("THEMEN", "PARENT_ID") + ',' +
                  CursorHelper.qualify("THEMEN", "S_ORDER") + ',' +
                  CursorHelper.qualify("THEMEN", "TITEL") + ',' +
                  CursorHelper.qualify("THEMEN", "LOGO") + ',' +
                  CursorHelper.qualify("THEMEN", "TOUR_ID") + ',' +
                  CursorHelper.qualify("THEMEN", "FILTER_ID") + ',' +
                  CursorHelper.qualify("THEMEN", "SPLASH_ID") + ',' +
                  CursorHelper.qualify("THEMEN", "ROOT_ID") + ',' +
                  CursorHelper.qualify("THEMEN", "FARBE");

  /**
   * The only place that chooses the selected columns: every query in this class and in
   * TypedThemeQuery calls it, so a subclass can change the select list by overriding this method.
   */
  protected String getColumns(ViewMode mode) {
    return THEME_COLUMNS;
  }

  @Override
  protected SqlQuery buildDetailQuery(ViewMode mode, String id) {
    // Selects one theme by exact id with the id passed as a bound argument.
    return new SqlBuilder("select")
            .token(getColumns(mode))
            .token("from")
            .token("THEMEN")
            .token("where")
            .token(CursorHelper.qualify("THEMEN", "ID"))
            .token("=")
            .bind(id)
            .build();
  }

  /**
   * Title of a theme linked to the job whose id starts with "JOB.TYPE.", or null when the query
   * finds none.
   */
  public String getJobTypeName(String jobId) {
    Theme entity = (Theme) queryFirst(ViewMode.LIST, buildJobQuery(jobId, "JOB.TYPE."));
    return entity != null ? entity.getTitleText() : null;
  }

  /**
   * Same lookup as getJobTypeName, using the "JOB.LVL." id prefix.
   */
  public String getJobLevelName(String jobId) {
    Theme entity = (Theme) queryFirst(ViewMode.LIST, buildJobQuery(jobId, "JOB.LVL."));
    return entity != null ? entity.getTitleText() : null;
  }

  /**
   * Nested select: themes whose id appears as THEMA_ID in JOBS_THEMEN_REL for this job, with
   * THEMA_ID starting with themeIdPrefix.
   */
  protected SqlQuery buildJobQuery(String jobId, String themeIdPrefix) {
    return new SqlBuilder()
            .select()
            .token(getColumns(ViewMode.LIST))
            .fromTable("THEMEN")
            .where()
            .token(CursorHelper.qualify("THEMEN", "ID"))
            .in().token("(")
            .select().token("THEMA_ID")
            .fromTable("JOBS_THEMEN_REL")
            .where()
            .columnEquals("JOBS_THEMEN_REL", "JOB_ID", jobId)
            .and()
            .columnLike("JOBS_THEMEN_REL", "THEMA_ID", themeIdPrefix + "%%")
            .token(")")
            .build();
  }

}

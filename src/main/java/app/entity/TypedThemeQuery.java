/*
 * Lists the themes offered for one kind of listed entity. The constructor maps the class,
 * subclasses included through isAssignableFrom, to its flag column. buildListQuery then either
 * requires that flag, leaving out any excluded ids, or, for Contact, selects a fixed id list from
 * FeatureConfig. Results are ordered by S_ORDER.
 */
package app.entity;

import app.agenda.Lecture;
import app.company.Company;
import app.contacts.Contact;
import app.db.CursorHelper;
import app.db.SqlBuilder;
import app.db.SqlQuery;
import app.featureconfig.FeatureConfig;
import app.model.ViewMode;
import app.vehicle.Vehicle;

import app.product.ProductEntity;

import app.job.Job;

import java.util.Arrays;
import java.util.List;

public final class TypedThemeQuery extends ThemeQuery {

  /**
   * Kept apart from the inherited entityClass, which super() leaves null, so none of the parent
   * class's filters apply.
   */
  final Class listedEntityClass;
  final List excludedIds;
  final String flagColumn;

  /**
   * An unmapped class throws RuntimeException here, before any query is built. Contact maps to no
   * flag column.
   */
  public TypedThemeQuery(Class entityClass, List excludedIds) {
    super();
    this.listedEntityClass = entityClass;
    this.excludedIds = excludedIds;
    if (Company.class.isAssignableFrom(listedEntityClass)) {
      flagColumn = "HAT_FIRMEN";
    } else if (Lecture.class.isAssignableFrom(listedEntityClass)) {
      flagColumn = "HAT_VORTRAEGE";
    } else if (Vehicle.class.isAssignableFrom(listedEntityClass)) {
      flagColumn = "HAT_FAHRZEUGE";
    } else if (ProductEntity.class.isAssignableFrom(listedEntityClass)) {
      flagColumn = "HAT_PRODUKTE";
    } else if (Job.class.isAssignableFrom(listedEntityClass)) {
      flagColumn = "HAT_JOBS";
    } else if (Contact.class.isAssignableFrom(listedEntityClass)) {
      flagColumn = null;
    } else {
      throw new RuntimeException("Undefined entity class " + listedEntityClass.toString());
    }
  }

  public TypedThemeQuery(Class entityClass) {
    this(entityClass, null);
  }

  @Override
  protected SqlQuery buildListQuery(ViewMode mode) {
    SqlBuilder sql = new SqlBuilder("select")
            .token(getColumns(mode))
            .token("from")
            .token("THEMEN")
            .token("where");

    // Contacts skip the flag test and excludedIds; their themes are the ids
    // FeatureConfig.getMatchMakingThemes returns.
    if (Contact.class == listedEntityClass) {
      sql.columnIn("THEMEN", "ID", Arrays.asList(FeatureConfig.getMatchMakingThemes()));
    } else {
      sql.token(CursorHelper.qualify("THEMEN", "FLAGS"))
              .token("&")
              .token(Integer.toString(32))
              .token("and")
              .token(CursorHelper.qualify("THEMEN", flagColumn))
              .token("=")
              .bind("1");

      // A null or empty excludedIds adds no clause.
      if (excludedIds != null && excludedIds.size() > 0) {
        sql.token("and")
                .token(CursorHelper.qualify("THEMEN", "ID"))
                .token("not")
                .token("in")
                .token("(")
                .bindAll(excludedIds)
                .token(")");
      }
    }

    sql.token("order by")
            .token("S_ORDER");

    return sql.build();
  }
}

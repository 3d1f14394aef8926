/*
 * Holds one THEMEN row: ids, display texts, one availability flag per entity type, tree links and
 * colours. load fills every field from a cursor. parentId and rootId drive hasParent, hasRoot and
 * getThemeKey. The FARBE column is parsed into a colour array whose first entry becomes
 * primaryColor.
 */
package app.entity;

import app.db.CursorHelper;
import app.model.Captioned;
import app.model.FlaggedEntity;
import app.model.Summarizable;

import android.database.Cursor;
import android.graphics.Color;
import android.text.TextUtils;

public final class Theme extends FlaggedEntity implements Captioned, Summarizable {

  String bannerId = "";
  String bannerUrl = "";
  boolean hasLectures = false;
  boolean hasCompanies = false;
  boolean hasProducts = false;
  boolean hasVehicles = false;
  boolean hasJobs = false;
  String parentId = "";
  String title = "";
  String logo = "";
  String tourId = "";
  String rootId = "";
  String sortOrder = "";
  private String filterId = "";
  private String splashId = "";
  /**
   * Opaque white until FARBE supplies a colour; after a successful parse it equals colors[0].
   */
  private int primaryColor = 0xFFFFFFFF;
  /**
   * Stays null when FARBE is null or its length fits neither accepted form.
   */
  private int[] colors;

  public String getFilterId() {
    return filterId;
  }

  public boolean hasJobs() {
    return hasJobs;
  }

  public boolean hasVehicles() {
    return hasVehicles;
  }

  public boolean hasCompanies() {
    return hasCompanies;
  }

  public boolean hasProducts() {
    return hasProducts;
  }

  public boolean hasLectures() {
    return hasLectures;
  }

  public String getLogo() {
    return logo;
  }

  public String getParentId() {
    return parentId;
  }

  public String getRootId() {
    return rootId;
  }

  public String getSplashId() {
    return splashId;
  }

  public String getTitleText() {
    return title;
  }

  /**
   * An empty id and the value "-1" both count as having no parent.
   */
  public boolean hasParent() {
    return !TextUtils.isEmpty(parentId) && !"-1".equals(parentId);
  }

  /** The theme tree the theme belongs to: its root, or itself. */
  public String getThemeKey() {
    return hasRoot() ? rootId : getId();
  }

  /**
   * As with parentId, an empty value or "-1" means the theme has no root.
   */
  public boolean hasRoot() {
    return !TextUtils.isEmpty(rootId) && !"-1".equals(rootId);
  }

  /**
   * Reads the cursor's current row. Missing strings become empty, missing booleans false and FLAGS
   * 0. Returns this so callers can write new Theme().load(cursor).
   */
  public Theme load(Cursor cursor) {

    itemId = CursorHelper.getString(cursor, "ID", "");
    bannerId = CursorHelper.getString(cursor, "BANNER_ID", "");
    bannerUrl = CursorHelper.getString(cursor, "BANNER_URL", "");
    flags = CursorHelper.getInteger(cursor, "FLAGS", 0);
    hasLectures = CursorHelper.getBoolean(cursor, "HAT_VORTRAEGE", false);
    hasCompanies = CursorHelper.getBoolean(cursor, "HAT_FIRMEN", false);
    hasProducts = CursorHelper.getBoolean(cursor, "HAT_PRODUKTE", false);
    hasVehicles = CursorHelper.getBoolean(cursor, "HAT_FAHRZEUGE", false);
    hasJobs = CursorHelper.getBoolean(cursor, "HAT_JOBS", false);
    parentId = CursorHelper.getString(cursor, "PARENT_ID", "");
    title = CursorHelper.getString(cursor, "TITEL", "");
    logo = CursorHelper.getString(cursor, "LOGO", "");
    tourId = CursorHelper.getString(cursor, "TOUR_ID", "");
    sortOrder = CursorHelper.getString(cursor, "S_ORDER", "");
    filterId = CursorHelper.getString(cursor, "FILTER_ID", "");
    rootId = CursorHelper.getString(cursor, "ROOT_ID", "");
    splashId = CursorHelper.getString(cursor, "SPLASH_ID", "");
    // FARBE holds either one hex colour or several joined by '-'
    String colorStr = CursorHelper.getString(cursor, "FARBE", null);
    if (colorStr != null) {
      // Exactly six characters is a single colour given without its leading hash sign.
      if (colorStr.length() == 6) {
        primaryColor = Color.parseColor("#" + colorStr);
        colors = new int[]{primaryColor};
      } else if (colorStr.length() % 7 == 6) {
        String[] colorNames = colorStr.split("-");
        colors = new int[colorNames.length];
        for (int i = 0; i < colorNames.length;i++) {
          int color = Color.parseColor("#" + colorNames[i]);
          colors[i] = color;
        }
        primaryColor = colors[0];
      }
    }

    return this;
  }

  @Override
  public String getSummary() {
    return title;
  }

  /**
   * The caption is the S_ORDER string, not the title.
   */
  @Override
  public String getCaption() {
    return sortOrder;
  }

  @Override
  public String getTitle() {
    return getTitleText();
  }

  @Override
  public Class getType() {
    return Theme.class;
  }

  public String getBannerId() {
    return bannerId;
  }

  public String getBannerUrl() {
    return bannerUrl;
  }

  /**
   * Returns the stored array itself, so a caller that changes it changes the theme. The value is
   * null when no colour was parsed.
   */
  public int[] getColors() {
    return colors;
  }
}

/*
 * Holds one LIZENZEN row. loadFromCursor fills the fields from the named columns, using "" or 0 as
 * defaults, and returns this so a repository can map a row in one expression. copy() goes through
 * the copy constructor, getCaption returns the sort order rather than the name, and getSummary
 * joins name and subtitle.
 */
package app.group;

import android.database.Cursor;

import app.db.CursorHelper;
import app.model.Captioned;
import app.model.FlaggedEntity;
import app.model.Item;
import app.model.Summarizable;

/**
 * A licence group (LIZENZEN row).
 */
public class Group extends FlaggedEntity implements Captioned, Summarizable {

  /**
   * The text fields start as "", and loadFromCursor passes "" as the default for each column.
   */
  protected String name = ""; // NAME
  protected String subtitle = ""; // UNTERTITEL
  protected String info = ""; // INFO
  protected String logo = ""; // LOGO
  protected String sortOrder = ""; // S_ORDER

  public Group() {
  }

  /**
   * copy() uses this constructor; the superclass constructor handles the inherited state.
   */
  protected Group(Group group) {
    super(group);
    this.name = group.name;
    this.subtitle = group.subtitle;
    this.info = group.info;
    this.logo = group.logo;
    this.sortOrder = group.sortOrder;
  }

  public Group loadFromCursor(Cursor cursor) {
    // The unqualified column names read here are those that GroupQuery.COLUMNS selects.
    this.itemId = CursorHelper.getString(cursor, "ID", "");
    this.name = CursorHelper.getString(cursor, "NAME", "");
    this.subtitle = CursorHelper.getString(cursor, "UNTERTITEL", "");
    this.info = CursorHelper.getString(cursor, "INFO", "");
    this.logo = CursorHelper.getString(cursor, "LOGO", "");
    this.sortOrder = CursorHelper.getString(cursor, "S_ORDER", "");
    this.flags = CursorHelper.getInteger(cursor, "FLAGS", 0);
    return this;
  }

  @Override
  public String getTitle() {
    return name;
  }

  public String getSubtitle() {
    return subtitle;
  }

  public String getInfo() {
    return info;
  }

  public String getImageName() {
    return logo;
  }

  public String getImageUri() {
    return logo;
  }

  @Override
  public String getCaption() {
    // The caption is the S_ORDER value, not the name.
    return sortOrder;
  }

  @Override
  public String getSummary() {
    return joinLines(name, subtitle);
  }

  @Override
  public boolean isTemporary() {
    return true;
  }

  @Override
  public Item copy() {
    return new Group(this);
  }
}

/*
 * Holds one MARKEN row. loadFromCursor fills every field from its column and returns the same
 * object for chaining, and the copy constructor copies all of them. The S_ORDER value doubles as
 * the caption, and the summary joins the brand name with the company name.
 */
package app.brand;

import android.database.Cursor;

import app.db.CursorHelper;
import app.model.Captioned;
import app.model.FlaggedEntity;
import app.model.Item;
import app.model.Summarizable;

/**
 * A brand (MARKEN row) of a company.
 */
public class BrandEntity extends FlaggedEntity implements Captioned, Summarizable {

  /**
   * Fields start as empty strings, so a brand that was never loaded returns "" rather than null.
   */
  protected String name = ""; // NAME
  protected String country = ""; // LAND
  protected String city = ""; // STADT
  protected String company = ""; // FIRMA
  protected String companyId = ""; // FIRMA_ID
  protected String info = ""; // INFO
  protected String logo = ""; // LOGO
  protected String sortOrder = ""; // S_ORDER

  public BrandEntity() {
  }

  protected BrandEntity(BrandEntity brand) {
    super(brand);
    this.name = brand.name;
    this.country = brand.country;
    this.city = brand.city;
    this.company = brand.company;
    this.companyId = brand.companyId;
    this.info = brand.info;
    this.logo = brand.logo;
    this.sortOrder = brand.sortOrder;
  }

  /**
   * Overwrites the id and every field, so one object can be reloaded from another row. Missing
   * text columns fall back to "" and FLAGS falls back to 0.
   */
  public BrandEntity loadFromCursor(Cursor cursor) {
    this.itemId = CursorHelper.getString(cursor, "ID", "");
    this.name = CursorHelper.getString(cursor, "NAME", "");
    this.country = CursorHelper.getString(cursor, "LAND", "");
    this.city = CursorHelper.getString(cursor, "STADT", "");
    this.company = CursorHelper.getString(cursor, "FIRMA", "");
    this.companyId = CursorHelper.getString(cursor, "FIRMA_ID", "");
    this.info = CursorHelper.getString(cursor, "INFO", "");
    this.logo = CursorHelper.getString(cursor, "LOGO", "");
    this.sortOrder = CursorHelper.getString(cursor, "S_ORDER", "");
    this.flags = CursorHelper.getInteger(cursor, "FLAGS", 0);
    return this;
  }

  public String getName() {
    return name;
  }

  @Override
  public String getTitle() {
    return name;
  }

  public String getCompanyId() {
    return companyId;
  }

  public String getCompanyName() {
    return company;
  }

  public String getInfo() {
    return info;
  }

  public String getLogo() {
    return logo;
  }

  @Override
  public String getCaption() {
    // The caption is the raw S_ORDER value, not a display label.
    return sortOrder;
  }

  @Override
  public String getSummary() {
    // Name first, company name second.
    return joinLines(name, company);
  }

  @Override
  public boolean isTemporary() {
    return true;
  }

  @Override
  public Item copy() {
    return new BrandEntity(this);
  }
}

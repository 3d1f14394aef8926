/*
 * A job value filled from a cursor row of JOBS columns, with a copy constructor backing copy().
 * Several getters share fields: title backs getTitle, getFirstName and getRole, and image backs
 * both image getters. The caption is the sort-order string, and getCompany queries the company
 * repository on each call.
 */
package app.job;

import android.database.Cursor;

import app.company.Company;
import app.company.CompanyRepository;
import app.db.CursorHelper;
import app.model.Captioned;
import app.model.FlaggedEntity;
import app.model.Item;
import app.model.Summarizable;
import app.model.ViewMode;

/**
 * A job offer (JOBS row) of a company.
 */
public class Job extends FlaggedEntity implements Captioned, Summarizable {

  /**
   * Each field starts as an empty string; the comment beside it names the column that
   * loadFromCursor reads into it.
   */
  protected String title = ""; // TITEL
  protected String subtitle = ""; // UNTERTITEL
  protected String location = ""; // ORT
  protected String description = ""; // INFO
  protected String sortOrder = ""; // S_ORDER
  protected String companyId = ""; // FIRMA_ID
  protected String image = ""; // BILD
  protected String url = ""; // URL

  public Job() {
  }

  /**
   * Copies the superclass state through super(job), then each field; a field added to the class
   * must also be added here, or copy() will lose it.
   */
  protected Job(Job job) {
    super(job);
    this.title = job.title;
    this.subtitle = job.subtitle;
    this.location = job.location;
    this.description = job.description;
    this.sortOrder = job.sortOrder;
    this.companyId = job.companyId;
    this.image = job.image;
    this.url = job.url;
  }

  /**
   * Reads columns by name, so their order in the query does not matter; a missing value becomes ""
   * (or 0 for flags). It fills this instance and returns it, so calls can chain as new
   * Job().loadFromCursor(cursor).
   */
  public Job loadFromCursor(Cursor cursor) {
    this.itemId = CursorHelper.getString(cursor, "ID", "");
    this.title = CursorHelper.getString(cursor, "TITEL", "");
    this.subtitle = CursorHelper.getString(cursor, "UNTERTITEL", "");
    this.location = CursorHelper.getString(cursor, "ORT", "");
    this.description = CursorHelper.getString(cursor, "INFO", "");
    this.sortOrder = CursorHelper.getString(cursor, "S_ORDER", "");
    this.companyId = CursorHelper.getString(cursor, "FIRMA_ID", "");
    this.image = CursorHelper.getString(cursor, "BILD", "");
    this.url = CursorHelper.getString(cursor, "URL", "");
    this.flags = CursorHelper.getInteger(cursor, "FLAGS", 0);
    return this;
  }

  @Override
  public String getTitle() {
    return title;
  }

  /** The first word shown for the job where there is no picture (its initial stands in). */
  public String getFirstName() {
    return title;
  }

  public String getSubtitle() {
    return subtitle;
  }

  public String getRole() {
    return title;
  }

  public String getLocation() {
    return location;
  }

  public String getDescription() {
    return description;
  }

  public String getCompanyId() {
    return companyId;
  }

  public Company getCompany() {
    // Without a company id it returns null and runs no query; otherwise each call builds a new
    // repository and casts the row it finds to Company.
    if (companyId == null || companyId.length() == 0)
      return null;
    return (Company) new CompanyRepository().findById(ViewMode.LIST, companyId);
  }

  public String getImageKey() {
    return image;
  }

  public String getImageUri() {
    return image;
  }

  public String getUrl() {
    return url;
  }

  @Override
  public String getCaption() {
    // The caption is the S_ORDER value, not a title.
    return sortOrder;
  }

  @Override
  public String getSummary() {
    // Title and location are joined with the inherited joinLines.
    return joinLines(title, location);
  }

  @Override
  public boolean isTemporary() {
    return true;
  }

  @Override
  public Item copy() {
    return new Job(this);
  }
}

/*
 * Holds one PRESSEINFOS row as strings plus flags, filled column by column in loadFromCursor and
 * duplicated field by field through the copy constructor that copy uses. Date and plain text are
 * derived on each call rather than stored.
 */
package app.news;

import android.database.Cursor;
import android.text.Html;

import app.db.CursorHelper;
import app.model.Captioned;
import app.model.FlaggedEntity;
import app.model.Item;
import app.model.Summarizable;

import java.util.Date;

/**
 * A press information (PRESSEINFOS row).
 */
public class NewsItem extends FlaggedEntity implements Captioned, Summarizable {

  protected String title = ""; // TITEL
  protected String subtitle = ""; // UNTERTITEL
  protected String htmlText = ""; // INFO
  protected String imageTexts = ""; // BILDER_TEXTE
  protected String dateTime = ""; // DATUMZEIT
  protected String companyId = ""; // FIRMA_ID
  protected String imageName = ""; // LOGO
  protected String imageNames = ""; // BILDER

  public NewsItem() {
  }

  /**
   * Strings are immutable, so sharing them with the source item is enough; id and flags are left
   * to the FlaggedEntity constructor.
   */
  protected NewsItem(NewsItem item) {
    super(item);
    this.title = item.title;
    this.subtitle = item.subtitle;
    this.htmlText = item.htmlText;
    this.imageTexts = item.imageTexts;
    this.dateTime = item.dateTime;
    this.companyId = item.companyId;
    this.imageName = item.imageName;
    this.imageNames = item.imageNames;
  }

  /**
   * Returns this so an item can be filled and used in one expression, as in new
   * NewsItem().loadFromCursor(cursor); "" and 0 are the fallbacks passed to CursorHelper.
   */
  public NewsItem loadFromCursor(Cursor cursor) {
    this.itemId = CursorHelper.getString(cursor, "ID", "");
    this.title = CursorHelper.getString(cursor, "TITEL", "");
    this.subtitle = CursorHelper.getString(cursor, "UNTERTITEL", "");
    this.htmlText = CursorHelper.getString(cursor, "INFO", "");
    this.imageTexts = CursorHelper.getString(cursor, "BILDER_TEXTE", "");
    this.dateTime = CursorHelper.getString(cursor, "DATUMZEIT", "");
    this.companyId = CursorHelper.getString(cursor, "FIRMA_ID", "");
    this.imageName = CursorHelper.getString(cursor, "LOGO", "");
    this.imageNames = CursorHelper.getString(cursor, "BILDER", "");
    this.flags = CursorHelper.getInteger(cursor, "FLAGS", 0);
    return this;
  }

  @Override
  public String getTitle() {
    return title;
  }

  public String getSubtitle() {
    return subtitle;
  }

  public String getHtmlText() {
    return htmlText;
  }

  public String getPlainText() {
    // Html.fromHtml drops the markup and trim removes surrounding whitespace.
    return htmlText == null ? "" : Html.fromHtml(htmlText).toString().trim();
  }

  public Date getDate() {
    // dateTime is parsed again on every call.
    return CursorHelper.parseDate(dateTime);
  }

  public String getCompanyId() {
    return companyId;
  }

  public String getImageName() {
    return imageName;
  }

  public String getImageNames() {
    return imageNames;
  }

  @Override
  public String getCaption() {
    return title;
  }

  @Override
  public String getSummary() {
    // Title and subtitle joined by the inherited joinLines.
    return joinLines(title, subtitle);
  }

  @Override
  public boolean isTemporary() {
    return true;
  }

  @Override
  public Item copy() {
    // Goes through the NewsItem copy constructor, so a subclass without its own copy gets back a
    // plain NewsItem.
    return new NewsItem(this);
  }
}

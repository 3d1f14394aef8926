/*
 * Holds one product row, filled by the list or detail cursor readers whose columns match
 * BaseTable's column lists. The hall (HALLE) and stand (STAND) values go into the inherited
 * multi-value fields. The stand relation and the clearance check read them later. getDataClass
 * decides which relation and id column names the labels report, so a subclass reporting
 * Vehicle.class reads FAHRZEUGE names the same way. Favourite state and hall clearance are looked
 * up live on every call, not stored.
 */
package app.product;

import android.database.Cursor;

import app.db.CursorHelper;
import app.model.Captioned;
import app.model.Item;
import app.model.MultiValueItem;
import app.model.Summarizable;
import app.oauth.SyncManager;
import app.vehicle.Vehicle;

import de.teldatix.android.eyeguidecf.EyeGuideCFApp;

import java.util.List;

/**
 * A product (PRODUKTE row); Vehicle reads FAHRZEUGE the same way.
 */
public class ProductEntity extends MultiValueItem implements Captioned, Summarizable {

  protected String title = ""; // TITEL
  protected String subtitle = ""; // UNTERTITEL
  protected String sortOrder = ""; // S_ORDER
  protected String companyId = ""; // FIRMA_ID
  protected String imageNames = ""; // BILDER
  protected String logo = ""; // LOGO
  protected String description = ""; // INFO
  protected String web = ""; // WEB
  protected int duration = 0; // DAUER (minutes)

  public ProductEntity() {
    super();
  }

  /**
   * Used by copy(). It copies every field after the superclass state; the strings are shared
   * references.
   */
  protected ProductEntity(ProductEntity product) {
    super(product);
    this.title = product.title;
    this.subtitle = product.subtitle;
    this.sortOrder = product.sortOrder;
    this.companyId = product.companyId;
    this.imageNames = product.imageNames;
    this.logo = product.logo;
    this.description = product.description;
    this.web = product.web;
    this.duration = product.duration;
  }

  /** The class that the favourites and the stand relation know this entity by. */
  public Class getDataClass() {
    // The label methods compare this value with Vehicle.class to pick their table and column
    // names.
    return ProductEntity.class;
  }

  /**
   * Missing or null columns fall back to "" or 0, so no field is left null. HALLE becomes the
   * value list and STAND the key list.
   */
  public ProductEntity fromListCursor(Cursor cursor) {
    this.itemId = CursorHelper.getString(cursor, "ID", "");
    this.title = CursorHelper.getString(cursor, "TITEL", "");
    this.subtitle = CursorHelper.getString(cursor, "UNTERTITEL", "");
    this.sortOrder = CursorHelper.getString(cursor, "S_ORDER", "");
    this.companyId = CursorHelper.getString(cursor, "FIRMA_ID", "");
    this.flags = CursorHelper.getInteger(cursor, "FLAGS", 0);
    this.imageNames = CursorHelper.getString(cursor, "BILDER", "");
    this.logo = CursorHelper.getString(cursor, "LOGO", "");
    this.rawValues = CursorHelper.getString(cursor, "HALLE", "");
    this.rawKeys = CursorHelper.getString(cursor, "STAND", "");
    return this;
  }

  public ProductEntity fromDetailCursor(Cursor cursor) {
    // Reuses the list reader, then adds the three detail columns.
    fromListCursor(cursor);
    this.description = CursorHelper.getString(cursor, "INFO", "");
    this.web = CursorHelper.getString(cursor, "WEB", "");
    this.duration = CursorHelper.getInteger(cursor, "DAUER", 0);
    return this;
  }

  /**
   * Reads only the list columns.
   */
  public ProductEntity loadFromCursor(Cursor cursor) {
    return fromListCursor(cursor);
  }

  @Override
  public String getPrimaryLabel() {
    // For example, a subclass whose getDataClass is Vehicle.class gets FAHRZEUG_ID; anything else
    // gets PRODUKT_ID.
    return getDataClass() == Vehicle.class ? "FAHRZEUG_ID" : "PRODUKT_ID";
  }

  @Override
  public String getSecondaryLabel() {
    return "STAND_ID";
  }

  @Override
  public String getDetailLabel() {
    return getDataClass() == Vehicle.class ? "FAHRZEUGE_STAENDE_REL" : "PRODUKTE_STAENDE_REL";
  }

  @Override
  public Class getType() {
    return getDataClass();
  }

  @Override
  public String getTitle() {
    return title;
  }

  public String getName() {
    return logo;
  }

  public String getSubtitle() {
    return subtitle;
  }

  @Override
  public String getCaption() {
    return sortOrder;
  }

  public String getCompanyId() {
    return companyId;
  }

  public String getDescription() {
    return description;
  }

  public String getWeb() {
    return web;
  }

  public int getDuration() {
    return duration;
  }

  public String getImageNames() {
    return imageNames;
  }

  /** The stands the product is shown at. */
  public List getStands() {
    return loadRelated();
  }

  /** Innovations (flag 1) unlocked only by visiting their hall carry flag 32. */
  public boolean isRestricted() {
    return hasFlag(32);
  }

  /** Whether the product may be opened: restricted ones only once their hall (or all halls, "*") is cleared. */
  public boolean isNotBookmarked() {
    // Worked example: a restricted product whose first hall value is "3" opens if hall_clearance_3
    // is true, or failing that if hall_clearance_* is true. An unrestricted product always returns
    // true.
    return !isRestricted()
        || EyeGuideCFApp.getInstance().getBooleanPref("hall_clearance_" + getFirstValue(), false)
        || EyeGuideCFApp.getInstance().getBooleanPref("hall_clearance_*", false);
  }

  /** Whether the visitor marked the product as visited (favourite state 8, completed). */
  public boolean isVisited() {
    // Tests bit 8 of the current favourite state: state 9 counts as visited, state 1 does not.
    return (SyncManager.getInstance().getStateOf(this) & 8) != 0;
  }

  @Override
  public String getSummary() {
    // The summary is the title and subtitle joined as lines.
    return joinLines(getTitle(), getSubtitle());
  }

  @Override
  public boolean isTemporary() {
    return true;
  }

  @Override
  public Item copy() {
    // Returns an independent ProductEntity built by the copy constructor.
    return new ProductEntity(this);
  }
}

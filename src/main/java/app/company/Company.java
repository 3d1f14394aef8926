/*
 * Holds one company row from FIRMEN and builds display text from it. loadListFields reads the
 * columns a list needs, loadDetails adds contact and profile columns on top, and loadFields can
 * also take STAND_ID from a join. HALLE and STAND go into the multi-value base's rawValues and
 * rawKeys. trimmedSortOrder strips a sort-order prefix, and trimmedCopy and trimSortOrder build on
 * it. getSummary caches its text in displayName, which equals and hashCode both include.
 */
package app.company;

import app.db.CursorHelper;
import app.model.Captioned;
import app.model.Item;
import app.model.MultiValueItem;
import app.model.Summarizable;

import android.database.Cursor;
import android.text.TextUtils;

public final class Company extends MultiValueItem
    implements Captioned, Summarizable {

  /**
   * Defaults are empty strings, and every load step reads a missing value as empty. standId and
   * keyVisual start as null until they are loaded.
   */
  protected String address = ""; // ADRESSE
  protected String city = ""; // STADT
  protected String country = ""; // LAND
  protected String email = ""; // EMAIL
  protected String fax = ""; // FAX
  protected Integer segments = 0; // SEGMENTE
  protected String info = ""; // INFO
  protected String profile = ""; // PROFIL
  protected String listenIcon = ""; // LISTENICON
  protected String logo = ""; // LOGO
  protected String name = ""; // NAME
  protected String parentId = ""; // PARENT_ID
  protected String phone = ""; // TELEFON
  protected String mobilePhone = ""; // MOBILTELEFON
  protected String profileUrl = ""; // PROFILURL
  protected String splashId = ""; // SPLASH_ID
  protected String web = ""; // WEB
  protected String zipCode = ""; // PLZ
  protected String sortOrder = ""; // S_ORDER
  private String searchWords = ""; // SUCHWORTLISTE
  // cached summary display string
  protected String displayName = null;
  private String mainExhibitorId = ""; // HAUPTAUSSTELLER_ID

  protected String standId; // STAND_ID
  /**
   * pinned2 and hidden change only through their setters. They are never read from a cursor, never
   * copied and never compared in equals.
   */
  private boolean pinned2 = false;
  private boolean hidden = false;

  private String keyVisual = null; // KEYVISUAL

  public Company() {
    super();
  }

  /**
   * The three label strings match the company-stand relation used by the queries: its FIRMA_ID and
   * STAND_ID columns and the FIRMEN_STAENDE_REL table.
   */
  @Override
  public String getPrimaryLabel() {
    return "FIRMA_ID";
  }

  @Override
  public String getSecondaryLabel() {
    return "STAND_ID";
  }

  @Override
  public String getDetailLabel() {
    return "FIRMEN_STAENDE_REL";
  }

  @Override
  public String getCaption() {
    // Returns the raw sort order, including any prefix that trimmedSortOrder would strip.
    return this.sortOrder;
  }

  @Override
  public String getTitle() {
    return this.getName();
  }

  public Company loadListFields(Cursor cursor) {
    return loadFields(cursor, false);
  }

  /**
   * STAND_ID is read only when loadStandId is true. Otherwise standId keeps its current value.
   */
  public Company loadFields(Cursor cursor, boolean loadStandId) {
    this.itemId = CursorHelper.getString(cursor, "ID", "");
    this.flags = CursorHelper.getInteger(cursor, "FLAGS", 0);
    this.segments = CursorHelper.getInteger(cursor, "SEGMENTE", 0);
    this.listenIcon = CursorHelper.getString(cursor, "LISTENICON", "");
    this.logo = CursorHelper.getString(cursor, "LOGO", "");
    this.name = CursorHelper.getString(cursor, "NAME", "");
    this.parentId = CursorHelper.getString(cursor, "PARENT_ID", "");
    this.sortOrder = CursorHelper.getString(cursor, "S_ORDER", "");
    this.searchWords = CursorHelper.getString(cursor, "SUCHWORTLISTE", "");
    // HALLE fills rawValues and STAND fills rawKeys of the multi-value base.
    this.rawValues = CursorHelper.getString(cursor, "HALLE", "");
    this.rawKeys = CursorHelper.getString(cursor, "STAND", "");
    this.country = CursorHelper.getString(cursor, "LAND", "");
    this.mainExhibitorId = CursorHelper.getString(cursor, "HAUPTAUSSTELLER_ID", "");
    if (loadStandId) {
      this.standId = CursorHelper.getString(cursor, "STAND_ID", "");
    }

    return this;
  }

  public Company loadDetails(Cursor cursor) {
    // Loads list fields without STAND_ID and then the detail columns. LAND is read a second time
    // with the same default.
    loadListFields(cursor);
    this.address = CursorHelper.getString(cursor, "ADRESSE", "");
    this.city = CursorHelper.getString(cursor, "STADT", "");
    this.country = CursorHelper.getString(cursor, "LAND", "");
    this.email = CursorHelper.getString(cursor, "EMAIL", "");
    this.fax = CursorHelper.getString(cursor, "FAX", "");
    this.info = CursorHelper.getString(cursor, "INFO", "");
    this.profile = CursorHelper.getString(cursor, "PROFIL", "");
    this.phone = CursorHelper.getString(cursor, "TELEFON", "");
    this.mobilePhone = CursorHelper.getString(cursor, "MOBILTELEFON", "");
    this.profileUrl = CursorHelper.getString(cursor, "PROFILURL", "");
    this.splashId = CursorHelper.getString(cursor, "SPLASH_ID", "");
    this.web = CursorHelper.getString(cursor, "WEB", "");
    this.zipCode = CursorHelper.getString(cursor, "PLZ", "");
    this.keyVisual = CursorHelper.getString(cursor, "KEYVISUAL", "");
    return this;
  }

  public String getCountry() {
    return country;
  }

  public String getDescription() {
    return info;
  }

  /** The city and country of the company. */
  public String getLocation() {
    // Example: city "Berlin" and country "DE" give "Berlin, DE"; an empty country gives "Berlin";
    // an empty city gives "DE"; both empty give the city value.
    return TextUtils.isEmpty(country) ? city : TextUtils.isEmpty(city) ? country : city + ", " + country;
  }

  public String getParentId() {
    return parentId;
  }

  public boolean hasParent() {
    // Both an empty id and "-1" mean there is no parent. "-1" is the value the themes query binds
    // to select companies by PARENT_ID.
    return !parentId.equals("") && !parentId.equals("-1");
  }

  public String getListenIcon() {
    return listenIcon;
  }

  public String getLogo() {
    return logo;
  }

  public String getName() {
    return name;
  }

  public String getSearchWords() {
    return searchWords;
  }

  public Integer getSegments() {
    return segments;
  }

  @Override
  public Class getType() {
    return Company.class;
  }

  public String getStandId() {
    return standId;
  }

  public void setSortOrder(String sortOrder) {
    this.sortOrder = sortOrder;
  }

  public boolean isPinned2() {
    return pinned2;
  }

  public boolean isHidden() {
    return hidden;
  }

  public void setPinned2(boolean pinned2) {
    this.pinned2 = pinned2;
  }

  public void setHidden(boolean hidden) {
    this.hidden = hidden;
  }

  public boolean isMainExhibitor() {
    // True when this company's own ID equals its HAUPTAUSSTELLER_ID column.
    return itemId.equals(mainExhibitorId);
  }

  public void setStandId(String standId) {
    this.standId = standId;
  }

  @Override
  public boolean isTemporary() {
    return true;
  }

  @Override
  public String getKey() {
    // Companies with a parent use the parent's id as their key, so they share the parent's key. A
    // company without a parent uses its own UUID.
    return hasParent() ?
            parentId : getUuid();
  }

  /**
   * Only values that start with a space change. " X Foo" loses three characters to become "Foo",
   * because index 2 is a space. " A01Foo" and " B01Foo" lose four characters to "Foo". Any other
   * value, such as " Foo", loses only the space. A null or unchanged value comes back as the same
   * reference.
   */
  public String trimmedSortOrder() {
    String trimmedValue = sortOrder;
    if (trimmedValue != null && trimmedValue.startsWith(" ")) {
      if (sortOrder.length() > 3 && sortOrder.charAt(2) == ' ') {
        trimmedValue = sortOrder.substring(3);
      } else if (sortOrder.length() > 4 &&
              (sortOrder.startsWith(" A0") || sortOrder.startsWith(" B0"))) {
        trimmedValue = sortOrder.substring(4);
      } else {
        trimmedValue = sortOrder.substring(1);
      }
    }
    return trimmedValue;
  }

  public Company trimmedCopy() {
    String trimmedValue = trimmedSortOrder();
    // The reference comparison works because trimmedSortOrder returns the very same string when
    // nothing was stripped. When there is nothing to trim, the result is null.
    if (sortOrder != trimmedValue) {
      Company company = (Company) this.copy();
      company.sortOrder = trimmedValue;
      // A " B0" prefix also clears flag 4 on the copy, while the original keeps the flag.
      if (sortOrder.startsWith(" B0")) {
        company.clearFlag(4);
      }
      return company;
    } else {
      return null;
    }
  }

  /**
   * Applies the same trimming in place, leaves flags untouched, and returns this for chaining.
   */
  public Company trimSortOrder() {
    String trimmedValue = trimmedSortOrder();
    if (sortOrder != trimmedValue) {
      this.sortOrder = trimmedValue;
    }
    return this;
  }

  /**
   * Copies every stored field except displayName, pinned2 and hidden. Superclass state is copied
   * through super(company).
   */
  protected Company(Company company) {
    super(company);
    this.address = company.address;
    this.city = company.city;
    this.country = company.country;
    this.email = company.email;
    this.fax = company.fax;
    this.segments = company.segments;
    this.info = company.info;
    this.profile = company.profile;
    this.listenIcon = company.listenIcon;
    this.logo = company.logo;
    this.name = company.name;
    this.parentId = company.parentId;
    this.phone = company.phone;
    this.mobilePhone = company.mobilePhone;
    this.profileUrl = company.profileUrl;
    this.splashId = company.splashId;
    this.web = company.web;
    this.zipCode = company.zipCode;
    this.sortOrder = company.sortOrder;
    this.searchWords = company.searchWords;
    this.mainExhibitorId = company.mainExhibitorId;
    this.standId = company.standId;
    this.keyVisual = company.keyVisual;
  }

  @Override
  public Item copy() {
    return new Company(this);
  }

  @Override
  public boolean equals(Object obj) {
    if (this == obj)
      return true;
    // Only an exact Company qualifies. itemId, flags, searchWords, standId, keyVisual, pinned2 and
    // hidden are not compared, so rows with different ids can still be equal.
    if (obj == null || obj.getClass() != Company.class)
      return false;
    // object must be Company at this point
    Company rhs = (Company) obj;
    // Because displayName is compared, a company with a cached summary is unequal to an otherwise
    // identical copy that has none yet.
    return
        (address == null ? rhs.address == null : address.equals(rhs.address)) &&
            (city == null ? rhs.city == null : city.equals(rhs.city)) &&
            (country == null ? rhs.country == null : country.equals(rhs.country)) &&
            (email == null ? rhs.email == null : email.equals(rhs.email)) &&
            (fax == null ? rhs.fax == null : fax.equals(rhs.fax)) &&
            (segments == null ? rhs.segments == null : segments.equals(rhs.segments)) &&
            (info == null ? rhs.info == null : info.equals(rhs.info)) &&
            (profile == null ? rhs.profile == null : profile.equals(rhs.profile)) &&
            (listenIcon == null ? rhs.listenIcon == null : listenIcon.equals(rhs.listenIcon)) &&
            (logo == null ? rhs.logo == null : logo.equals(rhs.logo)) &&
            (name == null ? rhs.name == null : name.equals(rhs.name)) &&
            (parentId == null ? rhs.parentId == null : parentId.equals(rhs.parentId)) &&
            (phone == null ? rhs.phone == null : phone.equals(rhs.phone)) &&
            (mobilePhone == null ? rhs.mobilePhone == null : mobilePhone.equals(rhs.mobilePhone)) &&
            (profileUrl == null ? rhs.profileUrl == null : profileUrl.equals(rhs.profileUrl)) &&
            (splashId == null ? rhs.splashId == null : splashId.equals(rhs.splashId)) &&
            (web == null ? rhs.web == null : web.equals(rhs.web)) &&
            (zipCode == null ? rhs.zipCode == null : zipCode.equals(rhs.zipCode)) &&
            (sortOrder == null ? rhs.sortOrder == null : sortOrder.equals(rhs.sortOrder)) &&
            (displayName == null ? rhs.displayName == null : displayName.equals(rhs.displayName)) &&
            (mainExhibitorId == null ? rhs.mainExhibitorId == null : mainExhibitorId.equals(rhs.mainExhibitorId));
  }

  @Override
  public int hashCode() {
    // Uses exactly the fields equals compares, so equal companies hash alike. Calling getSummary
    // fills displayName, which changes the hash of an instance already held in a hash set.
    int result = address != null ? address.hashCode() : 0;
    result = 31 * result + (city != null ? city.hashCode() : 0);
    result = 31 * result + (country != null ? country.hashCode() : 0);
    result = 31 * result + (email != null ? email.hashCode() : 0);
    result = 31 * result + (fax != null ? fax.hashCode() : 0);
    result = 31 * result + (segments != null ? segments.hashCode() : 0);
    result = 31 * result + (info != null ? info.hashCode() : 0);
    result = 31 * result + (profile != null ? profile.hashCode() : 0);
    result = 31 * result + (listenIcon != null ? listenIcon.hashCode() : 0);
    result = 31 * result + (logo != null ? logo.hashCode() : 0);
    result = 31 * result + (name != null ? name.hashCode() : 0);
    result = 31 * result + (parentId != null ? parentId.hashCode() : 0);
    result = 31 * result + (phone != null ? phone.hashCode() : 0);
    result = 31 * result + (mobilePhone != null ? mobilePhone.hashCode() : 0);
    result = 31 * result + (profileUrl != null ? profileUrl.hashCode() : 0);
    result = 31 * result + (splashId != null ? splashId.hashCode() : 0);
    result = 31 * result + (web != null ? web.hashCode() : 0);
    result = 31 * result + (zipCode != null ? zipCode.hashCode() : 0);
    result = 31 * result + (sortOrder != null ? sortOrder.hashCode() : 0);
    result = 31 * result + (displayName != null ? displayName.hashCode() : 0);
    result = 31 * result + (mainExhibitorId != null ? mainExhibitorId.hashCode() : 0);
    return result;
  }

  @Override
  public String getSummary() {
    // Built once from the name, then the display value, then the search words if there are any,
    // joined with joinLines. An empty result is built again on the next call. Later changes to the
    // fields do not refresh the cache.
    if (TextUtils.isEmpty(displayName)) {
      displayName = joinLines(getName(), getDisplayValue());
      if (!TextUtils.isEmpty(getSearchWords())) {
        displayName = joinLines(displayName, getSearchWords());
      }
    }
    return displayName;
  }

  public String getKeyVisual() {
    return keyVisual;
  }
}

/*
 * Immutable catalogue category read from one database row. fromCursor pulls the named columns, and
 * the private constructor turns text flags into booleans, maps a root id of "-1" to null and
 * splits the integer FLAGS column into five bit flags. Accessors expose the title, logo, parent
 * and root ids, a stable key and main or child status.
 */
package app.exhibit;

import android.database.Cursor;

import app.util.AppUtils;

public class Category extends Entry {
    private final String logo;
    private final String title;
    private final String parentId;
    private final String rootId;
    private final String splashId;
    private final String bannerId;
    private final String bannerUrl;
    private final String tourId;
    /**
     * The raw FLAGS bits are kept for hasFlags. The five booleans below are decoded from bits 1,
     * 2, 4, 8 and 16.
     */
    private final int flags;
    private final boolean hasProducts;
    private final boolean hasFirms;
    private final boolean hasLectures;
    private final boolean showInList;
    private final boolean allowSearch;
    private final boolean allowBookmarks;
    private final boolean isHidden;
    private final boolean optionEnabled;

    private Category(String id, String logo, String title, String position, String parentId, String hasFirms, String hasLectures, String hasProducts, String splashId, String bannerId, String bannerUrl, String tourId, int flags, String persistentId, String rootId) {
        this.id = id;
        this.logo = logo;
        this.title = title;
        this.sortOrder = position;
        this.parentId = parentId;
        // Only "1" or "t" count as true; null, "0", "f" or anything else give false.
        this.hasFirms = "1".equals(hasFirms) || "t".equals(hasFirms);
        this.hasLectures = "1".equals(hasLectures) || "t".equals(hasLectures);
        this.hasProducts = "1".equals(hasProducts) || "t".equals(hasProducts);
        this.splashId = splashId;
        this.bannerId = bannerId;
        this.bannerUrl = bannerUrl;
        this.tourId = tourId;
        this.flags = flags;
        this.persistentId = persistentId;
        // A root id of "-1" is stored as null, so getRootId never returns "-1".
        rootId = "-1".equals(rootId) ? null : rootId;
        this.rootId = rootId;
        // Individual bits of the FLAGS column
        if ((flags & 1) == 1) {
            showInList = true;
        } else {
            showInList = false;
        }
        if ((flags & 2) == 2) {
            allowSearch = true;
        } else {
            allowSearch = false;
        }
        if ((flags & 4) == 4) {
            allowBookmarks = true;
        } else {
            allowBookmarks = false;
        }
        if ((flags & 8) == 8) {
            isHidden = true;
        } else {
            isHidden = false;
        }
        if ((flags & 16) == 16) {
            optionEnabled = true;
        } else {
            optionEnabled = false;
        }
    }

    @Override
    public String getTitle(){
        return title;
    }

    public String getLogo() {
        return this.logo;
    }

    public String getParentId() {
        return this.parentId;
    }

    public String getRootId() {
        return this.rootId;
    }

    /**
     * True if any of the given bits is set, not all of them. With flags 5, hasFlags(3) is true and
     * hasFlags(2) is false; hasFlags(0) is always false.
     */
    public boolean hasFlags(int flags) {
        return (this.flags & flags) != 0;
    }

    /** The key that identifies the category across content versions. */
    public String getUniqueKey() {
        // Falls back to id when persistentId is null or empty.
        return (this.persistentId != null && this.persistentId.length() > 0) ? this.persistentId : this.id;
    }

    /** A main category: one without a parent. */
    public boolean isMain() {
        return !hasParent();
    }

    public boolean hasParent() {
        // Null, empty and "-1" all mean no parent, and such a category counts as main.
        return this.parentId != null && this.parentId.length() > 0 && !"-1".equals(this.parentId);
    }

    public boolean isOptionEnabled() {
        return this.optionEnabled;
    }

    public static Category fromCursor(Cursor c) {
        // Column names must match the table exactly. FLAGS is read as an integer and the rest as
        // strings, passed in the constructor's parameter order, with S_ORDER as the sort position
        // and PERSISTENTE_ID as the persistent id.
        return new Category(AppUtils.getStringColumn(c, "ID"), AppUtils.getStringColumn(c, "LOGO"), AppUtils.getStringColumn(c, "TITEL"), AppUtils.getStringColumn(c, "S_ORDER"), AppUtils.getStringColumn(c, "PARENT_ID"), AppUtils.getStringColumn(c, "HAT_FIRMEN"), AppUtils.getStringColumn(c, "HAT_VORTRAEGE"), AppUtils.getStringColumn(c, "HAT_PRODUKTE"), AppUtils.getStringColumn(c, "SPLASH_ID"), AppUtils.getStringColumn(c, "BANNER_ID"), AppUtils.getStringColumn(c, "BANNER_URL"), AppUtils.getStringColumn(c, "TOUR_ID"), AppUtils.getIntegerColumn(c, "FLAGS"), AppUtils.getStringColumn(c, "PERSISTENTE_ID"), AppUtils.getStringColumn(c, "ROOT_ID"));
    }
}

/*
 * Holds one STAENDE row. fillFrom copies id, name, halle, label, url, flags and, when present,
 * logo from a cursor. The title joins halle and name with the app's separator, and getUri returns
 * the url only when it parses with a file, http or app scheme.
 */
package app.db.query;

import android.database.Cursor;
import android.net.Uri;
import android.text.TextUtils;

import app.db.CursorHelper;
import app.model.BaseEntity;
import app.model.Captioned;
import app.model.Summarizable;
import app.util.AppUris;

import de.teldatix.android.eyeguidecf.EyeGuideCFApp;

public final class Stand extends BaseEntity implements Summarizable, Captioned {
    /**
     * Fields start empty, so the getters return "" before fillFrom runs.
     */
    String halle = "";
    String name = "";
    String label = "";
    String url = "";
    String logo = "";
    int flags;

    @Override
    public String getSummary() {
        return joinLines(name, halle);
    }

    @Override
    public String getCaption() {
        return getTitle();
    }

    @Override
    public String getTitle() {
        // When both halle and name are set, the result is halle, the separator, then name. When
        // only one is set, that one is returned, and when neither is set the result is "".
        if (!TextUtils.isEmpty(halle) && !TextUtils.isEmpty(name)) {
            return halle + EyeGuideCFApp.getInstance().hallStandSeparator + name;
        } else if (!TextUtils.isEmpty(name)) {
            return name;
        } else if (!TextUtils.isEmpty(halle)) {
            return halle;
        } else {
            return "";
        }
    }

    public String getHalle() {
        return halle;
    }

    public String getLabel() {
        return label;
    }

    public String getDisplayLabel() {
        // Falls back to name when label is empty.
        return !TextUtils.isEmpty(label) ? label : name;
    }

    public String getLogo() {
        return logo;
    }

    public String getName() {
        return name;
    }

    public Uri getUri() {
        // A parse exception, a url without a scheme such as a bare path, or any other scheme all
        // lead to null.
        if (!TextUtils.isEmpty(url)) {
            try {
                Uri uri = Uri.parse(url);
                if (uri.getScheme() != null) {
                    if ((AppUris.isFileScheme(uri.getScheme()))
                            || (AppUris.isHttpScheme(uri.getScheme()))
                            || (AppUris.isAppScheme(uri.getScheme()))) {
                        return uri;
                    }
                }
            } catch (Exception ex) {
            }
        }
        return null;
    }

    public boolean hasFlag(int flag) {
        // True when any bit of flag is set in flags. For example, flags 3 with flag 2 gives true,
        // and flag 0 always gives false.
        return (flag & flags) != 0;
    }

    public Stand fillFrom(Cursor cursor) {
        this.itemId = CursorHelper.getString(cursor, "ID", "");
        this.name = CursorHelper.getString(cursor, "NAME", "");
        this.halle = CursorHelper.getString(cursor, "HALLE", "");
        this.label = CursorHelper.getString(cursor, "LABEL", "");
        this.url = CursorHelper.getString(cursor, "URL", "");
        this.flags = CursorHelper.getInteger(cursor, "FLAGS", 0);
        // LOGO is read only when the cursor has that column (index -1 otherwise); if it is
        // missing, the earlier logo value is kept.
        if (cursor.getColumnIndex("LOGO") >= 0)
            this.logo = CursorHelper.getString(cursor, "LOGO", "");

        return this;
    }

    public Stand reload(Cursor cursor) {
        // Refills this same object from the cursor rather than creating a new one.
        return fillFrom(cursor);
    }

    @Override
    public String toString() {
        return getTitle();
    }
}

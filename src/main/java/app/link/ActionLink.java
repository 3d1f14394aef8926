package app.link;

import android.database.Cursor;
import android.net.Uri;

import app.util.AppUris;
import app.util.AppUtils;

/**
 * A link shown as a button on an entry's detail page (LINKS row).
 */
public final class ActionLink {

    private final String label;
    private final String url;
    private final String type;

    public ActionLink(String label, String url, String type) {
        this.label = label;
        this.url = url;
        this.type = type;
    }

    public static ActionLink fromCursor(Cursor cursor) {
        return new ActionLink(AppUtils.getStringColumn(cursor, "TITEL"), AppUtils.getStringColumn(cursor, "URL"),
                AppUtils.getStringColumn(cursor, "TYP"));
    }

    public String getLabel() {
        return label;
    }

    public String getUrl() {
        return url;
    }

    public String getType() {
        return type;
    }

    /** Whether the link leads out of the app (a web address). */
    public boolean isExternal() {
        return url != null && AppUris.isHttpScheme(Uri.parse(url).getScheme());
    }
}

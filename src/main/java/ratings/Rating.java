/*
 * Holds one rating row read from a database cursor: its id, title, description, sort-order text
 * and a flag bit. Cursor values are copied in by fillFromCursor, and getCaption exposes the
 * sort-order column as the caption.
 */
package ratings;

import app.db.CursorHelper;

import app.model.BaseEntity;
import app.model.Captioned;

import android.database.Cursor;

public final class Rating extends BaseEntity implements Captioned {
    private boolean flagged;
    protected String description;
    protected String order;
    protected String title;

    /**
     * Sets every text field, including the inherited item id, to an empty string, so the getters
     * return empty text before a row is loaded.
     */
    public Rating() {
        this.itemId = "";
        this.title = "";
        this.description = "";
        this.order = "";
    }

    @Override
    public String getCaption() {
        return this.order;
    }

    public String getDescription() {
        return this.description;
    }

    @Override
    public String getTitle() {
        return readTitle();
    }

    public boolean isFlagged() {
        return this.flagged;
    }

    public String readTitle() {
        return this.title;
    }

    /**
     * Same result as fillFromCursor, returning this for chaining.
     */
    public Rating loadFrom(Cursor cursor) {
        fillFromCursor(cursor);
        return this;
    }

    public Rating fillFromCursor(Cursor cursor) {
        String column = "";
        this.itemId = CursorHelper.getString(cursor, "ID", column);
        this.title = CursorHelper.getString(cursor, "TITEL", column);
        this.description = CursorHelper.getString(cursor, "BESCHREIBUNG", column);
        this.order = CursorHelper.getString(cursor, "S_ORDER", column);
        // Only bit 0 of FLAGS matters, with 0 passed as the default: FLAGS 5 sets flagged, FLAGS 4
        // does not.
        this.flagged = (CursorHelper.getInteger(cursor, "FLAGS", Integer.valueOf(0)).intValue() & 1) != 0;
        return this;
    }
}

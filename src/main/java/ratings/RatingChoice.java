/*
 * Maps one row of the BEWERTUNGSOPTIONEN table to an item. ID becomes the item id, TITEL the title
 * and S_ORDER the caption, each defaulting to an empty string; copy duplicates the item through
 * the private copy constructor.
 */
package ratings;

import android.database.Cursor;

import app.db.CursorHelper;
import app.model.BaseEntity;
import app.model.Captioned;
import app.model.Item;

/**
 * One of the answers offered for a rating question (BEWERTUNGSOPTIONEN row).
 */
public final class RatingChoice extends BaseEntity implements Captioned {

    private String label = "";
    /**
     * S_ORDER is kept as text and is shown as the caption; this class never sorts by it.
     */
    private String order = "";

    public RatingChoice() {
        this.itemId = "";
    }

    private RatingChoice(RatingChoice choice) {
        super(choice);
        this.label = choice.label;
        this.order = choice.order;
    }

    public RatingChoice fillFromCursor(Cursor cursor) {
        this.itemId = CursorHelper.getString(cursor, "ID", "");
        this.label = CursorHelper.getString(cursor, "TITEL", "");
        this.order = CursorHelper.getString(cursor, "S_ORDER", "");
        return this;
    }

    public String getLabel() {
        return label;
    }

    @Override
    public String getTitle() {
        return label;
    }

    @Override
    public String getCaption() {
        return order;
    }

    @Override
    public Item copy() {
        return new RatingChoice(this);
    }
}

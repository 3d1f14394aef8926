/*
 * Holds one role row read from a database cursor: an ID, singular and plural display texts and a
 * sort order, each an empty string when the cursor gives no value.
 */
package app.roles;

import app.db.CursorHelper;

import app.model.BaseEntity;
import app.model.Captioned;

import android.database.Cursor;

public class RoleItem extends BaseEntity implements Captioned {
    private String singularText = "";
    private String pluralText = "";
    private String sortOrder = "";

    RoleItem() {
    }

    @Override
    public String getCaption() {
        // The caption is the sort-order column, not one of the display texts.
        return sortOrder;
    }

    @Override
    public String getTitle() {
        return null;
    }

    public String getSingularText() {
        return singularText;
    }

    /**
     * Returns this, so a new item can be filled and handed back in one expression, as
     * RoleRepository.mapRow does.
     */
    public RoleItem populateFrom(Cursor cursor) {
        itemId = CursorHelper.getString(cursor, "ID", "");
        pluralText = CursorHelper.getString(cursor, "ANZEIGETEXT_PL", "");
        singularText = CursorHelper.getString(cursor, "ANZEIGETEXT_SG", "");
        sortOrder = CursorHelper.getString(cursor, "S_ORDER", "");
        return this;
    }
}

/*
 * Turns rows of the ROLLEN table into RoleItem objects. A detail query selects every column of the
 * row whose ID equals the given id, and each cursor row becomes a new RoleItem filled by
 * populateFrom.
 */
package app.roles;

import app.db.SqlBuilder;
import app.db.SqlQuery;

import app.model.CursorRepository;
import app.model.Item;
import app.model.ViewMode;

import android.database.Cursor;

public class RoleRepository extends CursorRepository {

    @Override
    public Class getEntityClass() {
        return RoleItem.class;
    }

    @Override
    protected Item mapRow(ViewMode viewMode, Cursor cursor) {
        return new RoleItem().populateFrom(cursor);
    }

    @Override
    protected SqlQuery buildListQuery(ViewMode viewMode) {
        return null;
    }

    @Override
    protected SqlQuery buildDetailQuery(ViewMode viewMode, String itemId) {
        // The item id is matched through whereEquals on the ID column.
        return (new SqlBuilder()).select().token("*").fromTable("ROLLEN").where().whereEquals("ID", itemId).build();
    }
}

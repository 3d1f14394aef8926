/*
 * Reads STAENDE rows as Stand objects. The list can be filtered by an optional id list and, when
 * getFlag() is true, by the FLAGS column. hasStands checks whether at least one stand has bit 2 of
 * FLAGS set and a non-null, non-empty LABEL.
 */
package app.db.query;

import android.database.Cursor;

import java.util.List;

import app.db.Database;
import app.db.SqlBuilder;
import app.db.SqlQuery;
import app.model.Item;
import app.model.ViewMode;
import app.route.FlaggedRouteNode;

public class StandQuery extends FlaggedRouteNode {
    List ids;

    public static boolean hasStands() {
        SqlQuery q = new SqlBuilder().selectExpr("*")
            .fromTable("STAENDE").where()
            .columnBitMask("STAENDE", "FLAGS", 2)
            .and().columnIsNotNull("STAENDE", "LABEL")
            .and().columnNotEquals("STAENDE", "LABEL", "")
            .limitTo(1).build();
        // The cursor is closed on both the found and the not-found paths, and a null cursor counts
        // as no stands.
        Cursor cursor = Database.getInstance().rawQuery(q.getSql(), q.getArgs());
        if (cursor != null) {
            if (cursor.moveToNext()) {
                cursor.close();
                return true;
            }
            cursor.close();
        }
        return false;
    }

    public StandQuery() {
    }

    public StandQuery(List ids) {
        this.ids = ids;
    }

    @Override
    public Class getEntityClass() {
        return Stand.class;
    }

    @Override
    protected Item mapRow(ViewMode viewMode, Cursor cursor) {
        return new Stand().fillFrom(cursor);
    }

    @Override
    protected SqlQuery buildListQuery(ViewMode viewMode) {
        SqlBuilder sb = baseSelect();
        // Records whether a WHERE was already written, which decides whether the flag filter
        // starts with WHERE or AND.
        boolean doNotFilterByIds = true;
        if (ids != null && ids.size() > 0) {
            sb.where()
                    .columnIn("STAENDE", "ID", ids);
            doNotFilterByIds = false;
        }
        if (getFlag()) {
            if (doNotFilterByIds) {
                sb.where();
            } else {
                sb.and();
            }
            // AND binds tighter than OR, so with ids the clause reads (ID in ids AND FLAGS IS
            // NULL) OR (ID in ids AND bit 1 test). Repeating the id test keeps the OR branch
            // within the id list. Without ids, it is simply FLAGS IS NULL OR the bit test.
            sb.columnIsNull("STAENDE", "FLAGS").or();
            if (!doNotFilterByIds) {
                sb.columnIn("STAENDE", "ID", ids).and();
            }
            sb.columnBitMaskZero("STAENDE", "FLAGS", 1);
        }
        return sb.build();
    }

    @Override
    protected SqlQuery buildDetailQuery(ViewMode viewMode, String itemId) {
        return baseSelect().where().columnEquals("STAENDE", "ID", itemId).build();
    }

    /**
     * Writes no WHERE, so every caller must add one before appending a condition.
     */
    SqlBuilder baseSelect() {
        return new SqlBuilder().selectExpr("*").fromTable("STAENDE");
    }
}

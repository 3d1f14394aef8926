/*
 * Lists rows of KARTEN as MapElement objects. The list can be narrowed to the children of one
 * parent map, or to maps whose PARENT_ELEMENT_ID names any of several element ids. A non-empty
 * parentId takes precedence, and then parentElementIds is ignored. hasMaps checks whether any map
 * has bit 1 of FLAGS set.
 */
package app.db.query;

import android.database.Cursor;
import android.text.TextUtils;

import app.db.Database;
import app.db.SqlBuilder;
import app.db.SqlQuery;
import app.model.CursorRepository;
import app.model.Item;
import app.model.ViewMode;

public class MapQuery extends CursorRepository {

    protected final String parentId;
    /**
     * Holds element ids separated by "|", for example "4|7".
     */
    protected final String parentElementIds;

    public MapQuery() {
        this(null, null);
    }

    public MapQuery(String parentId, String parentElementIds) {
        this.parentId = parentId;
        this.parentElementIds = parentElementIds;
    }

    public static boolean hasMaps() {
        SqlBuilder qb = new SqlBuilder().select().countAll().fromTable("KARTEN").where().bitMask("FLAGS", 1);
        // Counts the maps whose FLAGS has bit 1 set and returns true when there is at least one.
        return Database.getInstance().queryForLong(qb.toString(), null) > 0;
    }

    @Override
    public Class getEntityClass() {
        return MapElement.class;
    }

    @Override
    protected Item mapRow(ViewMode viewMode, Cursor cursor) {
        return new MapElement().fromCursor(cursor);
    }

    @Override
    protected SqlQuery buildListQuery(ViewMode viewMode) {
        return buildSelect().build();
    }

    @Override
    protected SqlQuery buildDetailQuery(ViewMode viewMode, String id) {
        SqlBuilder sb = buildSelect();
        // Mirrors buildSelect, which writes a WHERE only when one of the two filters is non-empty.
        // In that case the id test is ANDed on; otherwise this call opens the WHERE clause.
        if (!TextUtils.isEmpty(parentId) || !TextUtils.isEmpty(parentElementIds)) {
            sb.and();
        } else {
            sb.where();
        }
        return sb.columnEquals("KARTEN", "ID", id).build();
    }

    protected SqlBuilder buildSelect() {
        SqlBuilder sb = new SqlBuilder().selectExpr("*")
            .fromTable("KARTEN");
        if (!TextUtils.isEmpty(parentId)) {
            sb.where().columnEquals("KARTEN", "PARENT_ID", parentId);
        } else if (!TextUtils.isEmpty(parentElementIds)) {
            if (!TextUtils.isEmpty(parentId)) {
                sb.and();
            } else {
                sb.where();
            }
            sb.token("(");
            // PARENT_ELEMENT_ID itself holds "|"-separated ids, so each requested id is matched
            // four ways: as the whole value, in the middle, at the start, or at the end. For id
            // "7", the value "3|7|9" hits the middle pattern, while "17" fails all four tests.
            String[] parentElementIdsArray = parentElementIds.split("\\|");
            for (int i = 0; i < parentElementIdsArray.length; i++) {
                String id = parentElementIdsArray[i];
                sb.columnEquals("KARTEN", "PARENT_ELEMENT_ID", id)
                    .or().columnLike("KARTEN", "PARENT_ELEMENT_ID", "%|" + id + "|%")
                    .or().columnLike("KARTEN", "PARENT_ELEMENT_ID", id + "|%")
                    .or().columnLike("KARTEN", "PARENT_ELEMENT_ID", "%|" + id);
                // The OR goes between the groups for different ids but not after the last one. The
                // surrounding parentheses keep the whole set as one condition.
                if (i < parentElementIdsArray.length - 1) {
                    sb.or();
                }
            }
            sb.token(")");
        }
        return sb;
    }

}

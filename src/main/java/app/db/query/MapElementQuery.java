/*
 * Builds queries on KARTENELEMENTE, filtered by an optional map id and an optional type, and reads
 * each row as an Answer. The same filter from applyFilters feeds the count query, the list query
 * and the detail query. A null or empty map id, or a negative type, means that filter is not
 * applied.
 */
package app.db.query;

import android.database.Cursor;
import android.text.TextUtils;

import app.db.CursorHelper;
import app.db.SqlBuilder;
import app.db.SqlQuery;
import app.model.CursorRepository;
import app.model.Item;
import app.model.QueryProvider;
import app.model.ViewMode;

public class MapElementQuery extends CursorRepository implements QueryProvider {
    /**
     * A null or empty mapId skips the map filter, and a type below 0 (the -1 default) skips the
     * type filter.
     */
    protected final String mapId;
    protected final int type;

    public MapElementQuery(String mapId, int type) {
        this.mapId = mapId;
        this.type = type;
    }

    public MapElementQuery(String mapId) {
        this(mapId, -1);
    }

    public MapElementQuery(int type) {
        this(null, type);
    }

    public MapElementQuery() {
        this(null, -1);
    }

    @Override
    public SqlQuery buildQuery() {
        return applyFilters(new SqlBuilder().select().countAll()
            .fromTable("KARTENELEMENTE").where()).build();
    }

    public int count() {
        return CursorHelper.countRowsUncached(buildQuery());
    }

    @Override
    public Class getEntityClass() {
        return Answer.class;
    }

    @Override
    protected Item mapRow(ViewMode viewMode,
                          Cursor cursor) {
        return new Answer().fromCursor(cursor);
    }

    @Override
    protected SqlQuery buildListQuery(ViewMode viewMode) {
        return baseSelect().build();
    }

    @Override
    protected SqlQuery buildDetailQuery(ViewMode viewMode, String elementId) {
        SqlBuilder sb = baseSelect();
        // The AND is needed only when applyFilters wrote a condition. Otherwise the builder sits
        // right after WHERE and the id test follows directly.
        if (!TextUtils.isEmpty(mapId) || type >= 0) {
            sb.and();
        }
        return sb.columnEquals("KARTENELEMENTE", "ID", elementId).build();
    }

    protected SqlBuilder applyFilters(SqlBuilder qb) {
        if (!TextUtils.isEmpty(mapId)) {
            qb.columnEquals("KARTENELEMENTE", "KARTEN_ID", mapId);
        }
        if (type >= 0) {
            // This AND joins the type test to the map test and is left out when no map test was
            // written.
            if (!TextUtils.isEmpty(mapId)) {
                qb.and();
            }
            // types 17..23 are matched by bit mask with the 0x10 bit cleared
            if (type >= 17 && type <= 23) {
                // For example, type 19 (binary 10011) loses the 0x10 bit and leaves 3 as the mask.
                // Types 16 or 24 fall outside the range and use exact equality.
                qb.columnBitMask("KARTENELEMENTE", "TYPE", type & ~0x10);
            } else {
                qb.columnEquals("KARTENELEMENTE", "TYPE", Integer.toString(type));
            }
        }
        return qb;
    }

    protected SqlBuilder baseSelect() {
        return applyFilters(new SqlBuilder().selectExpr("*")
                .fromTable("KARTENELEMENTE").where());
    }
}

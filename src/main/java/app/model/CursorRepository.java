/*
 * Base for repositories backed by SQL: subclasses build the list and detail queries and map one
 * cursor row to an item, while this class runs the query on the shared database and collects the
 * rows. List loads can optionally read from and write to the shared query cache. findById returns
 * the first row of the detail query, and distinctColumnValues lists the sorted distinct values of
 * one column.
 */
package app.model;

import android.database.Cursor;

import app.db.CursorHelper;
import app.db.Database;
import app.db.QueryCache;
import app.db.SqlBuilder;
import app.db.SqlQuery;

import java.util.ArrayList;

public abstract class CursorRepository extends BaseRepository {

    @Override
    public ArrayList load(ViewMode mode) {

        // Plain loads always bypass the cache.
        return loadItems(mode, false);
    }

    public ArrayList loadItems(ViewMode mode, boolean useCache) {

        SqlQuery query=buildListQuery(mode);
        // A null query means nothing to load for this mode and gives an empty list.
        if(query==null)
            return new ArrayList<>();

        if(useCache) {
            // The cache lookup uses the query's string form as the key.
            Object cached=QueryCache.getInstance().get(query.toString());

            // Any cached entry that is not an ArrayList falls through to a fresh query.
            if(cached instanceof ArrayList) {
                try {
                    return (ArrayList<Item>) cached;
                }
                catch(Exception ex) {}
            }
        }

        Cursor c=Database.getInstance().rawQuery(query.getSql(), query.getArgs());
        ArrayList list=new ArrayList();

        // A null cursor gives an empty list, which is still cached when caching is requested.
        if(c!=null) {

            // Each row is mapped in cursor order, so the list keeps the query's ordering.
            while(c.moveToNext())
                list.add(mapRow(mode, c));

            c.close();
        }

        if(useCache)
            QueryCache.getInstance().put(query, list);

        return list;
    }

    protected final ArrayList distinctColumnValues(String column, String tableName) {

        // Selects the bare column but orders by the table-qualified name, ascending.
        SqlQuery query=new SqlBuilder("select")
                                .token("DISTINCT")
                                .token(column)
                                .token("from")
                                .token(tableName)
                                .token("order by")
                                .token(CursorHelper.qualify(tableName, column)+" ASC")
                                .build();

        if(query==null)
            return new ArrayList();

        Cursor cursor=Database.getInstance().rawQuery(query.getSql(), query.getArgs());
        ArrayList list=new ArrayList();

        if(cursor!=null) {
            while(cursor.moveToNext()) {

                // Reads each row by column name, passing an empty string as the default.
                list.add(CursorHelper.getString(cursor, column, ""));
            }

            cursor.close();
        }

        return list;
    }

    @Override
    public final Item findById(ViewMode mode, String itemId) {

        // A null detail query yields null.
        return queryFirst(mode, buildDetailQuery(mode, itemId));
    }

    public final Item queryFirst(ViewMode mode, SqlQuery query) {

        Item items=null;
        if(query==null)
            return items;

        Cursor c=Database.getInstance().rawQuery(query.getSql(), query.getArgs());

        if(c!=null) {

            // Only the first row is mapped; further rows are ignored, and no rows yields null.
            if(c.moveToFirst())
                items=mapRow(mode, c);

            c.close();
        }

        return items;
    }

    /**
     * Returning null makes loadItems return an empty list.
     */
    protected abstract SqlQuery buildListQuery(ViewMode mode);

    protected abstract SqlQuery buildDetailQuery(ViewMode mode, String itemId);

    /**
     * Called once per row with the cursor already positioned; moving it would skip or repeat rows
     * in loadItems.
     */
    protected abstract Item mapRow(ViewMode mode, Cursor c);
}

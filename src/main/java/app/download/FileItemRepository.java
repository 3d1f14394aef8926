/*
 * Lists the downloaded documents, and looks up one of them, by joining the downloads table with
 * EXTERNE_RESSOURCEN and mapping each row to a FileItem. Both queries share baseQuery's join, and
 * the list is ordered by modification time, newest first.
 */
package app.download;

import android.database.Cursor;

import app.db.SqlBuilder;
import app.db.SqlQuery;
import app.model.CursorRepository;
import app.model.Item;
import app.model.ViewMode;
import app.oauth.DownloadsDatabase;

/** The downloaded documents, newest first. */
public class FileItemRepository extends CursorRepository {

    /**
     * The aliases are the column names FileItem.loadFromCursor reads, so renaming either side
     * breaks the mapping.
     */
    private static final String COLUMNS = DownloadsDatabase.TABLE + ".RESOURCE_ID as RESOURCE_ID, "
            + DownloadsDatabase.TABLE + ".ENTITY_ID as ENTITY_ID, " + DownloadsDatabase.TABLE + ".ENTITY_TYPE as ENTITY_TYPE, "
            + "EXTERNE_RESSOURCEN.TITEL as TITEL, EXTERNE_RESSOURCEN.DATEINAME as DATEINAME, EXTERNE_RESSOURCEN.URL as URL, "
            + "EXTERNE_RESSOURCEN.VORSCHAU as VORSCHAU";

    @Override
    public Class getEntityClass() {
        return FileItem.class;
    }

    @Override
    protected Item mapRow(ViewMode mode, Cursor cursor) {
        return new FileItem().loadFromCursor(cursor);
    }

    private SqlBuilder baseQuery() {
        // An inner join written as a table list plus WHERE: a download whose resource row is gone
        // does not appear at all.
        return new SqlBuilder().selectExpr(COLUMNS).fromTable(DownloadsDatabase.TABLE).token(",").token("EXTERNE_RESSOURCEN")
                .where().token("EXTERNE_RESSOURCEN.ID").token("=").token(DownloadsDatabase.TABLE + ".RESOURCE_ID");
    }

    @Override
    protected SqlQuery buildListQuery(ViewMode mode) {
        return baseQuery().orderByTerm(DownloadsDatabase.TABLE + ".MODIFIED desc").build();
    }

    @Override
    protected SqlQuery buildDetailQuery(ViewMode mode, String id) {
        // Joined to the join condition with AND, so a lookup finds a download only while its
        // resource row still exists.
        return baseQuery().and().token(DownloadsDatabase.TABLE + ".RESOURCE_ID").token("=").bind(id).build();
    }
}

/*
 * Supplies the queries and row mapping for the repository base over DownloadsManager.TABLE. The
 * list query reads every book, newest MODIFIED first. The detail query reads one book by ISBN.
 * Both select the four columns that BookInfo.fromCursor reads.
 */
package app.book;

import android.database.Cursor;

import app.db.SqlBuilder;
import app.db.SqlQuery;
import app.model.CursorRepository;
import app.model.Item;
import app.model.ViewMode;
import app.oauth.DownloadsManager;

/** The books looked up so far, newest first. */
public class BookInfoQuery extends CursorRepository {

    @Override
    public Class getEntityClass() {
        return BookInfo.class;
    }

    @Override
    protected Item mapRow(ViewMode mode, Cursor cursor) {
        return BookInfo.fromCursor(cursor);
    }

    @Override
    protected SqlQuery buildListQuery(ViewMode mode) {
        return new SqlBuilder().selectExpr("ISBN, TITLE, AUTHOR, PUBLISHER").fromTable(DownloadsManager.TABLE)
                .orderByTerm("MODIFIED desc").build();
    }

    @Override
    protected SqlQuery buildDetailQuery(ViewMode mode, String id) {
        return new SqlBuilder().selectExpr("ISBN, TITLE, AUTHOR, PUBLISHER").fromTable(DownloadsManager.TABLE).where()
                .whereEquals("ISBN", id).build();
    }
}

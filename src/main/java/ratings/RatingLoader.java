/*
 * Loads the ratings linked to the id given at construction by going through a relation table,
 * ordered by their sort column, and fetches a single rating by id for detail queries. Each cursor
 * row is mapped to a new Rating.
 */
package ratings;

import app.db.CursorHelper;
import app.db.SqlBuilder;
import app.db.SqlQuery;

import app.model.CursorRepository;
import app.model.Item;
import app.model.ViewMode;

import android.database.Cursor;

public class RatingLoader extends CursorRepository {
    final String lectureId;

    public RatingLoader(String lectureId) {
        this.lectureId = lectureId;
    }

    @Override
    public Class getEntityClass() {
        return Rating.class;
    }

    @Override
    protected Item mapRow(ViewMode viewMode, Cursor cursor) {
        // Both view modes fill a new Rating the same way, since loadFrom only delegates to
        // fillFromCursor.
        return viewMode == ViewMode.LIST ? new Rating().fillFromCursor(cursor) : new Rating().loadFrom(cursor);
    }

    @Override
    protected SqlQuery buildListQuery(ViewMode viewMode) {
        // Selects every BEWERTUNGEN row whose ID appears as a BEWERTUNG_ID in
        // VORTRAEGE_BEWERTUNGEN_REL for this VORTRAG_ID, sorted by BEWERTUNGEN.S_ORDER. The raw
        // parentheses enclose the subquery.
        return new SqlBuilder("select").token("*")
                .from().token("BEWERTUNGEN")
                .where().token(CursorHelper.qualify("BEWERTUNGEN", "ID"))
                .in().appendRaw("(")
                .select().token("BEWERTUNG_ID")
                .from().token("VORTRAEGE_BEWERTUNGEN_REL")
                .where().columnEquals("VORTRAEGE_BEWERTUNGEN_REL", "VORTRAG_ID", this.lectureId).appendRaw(")").orderByColumn("BEWERTUNGEN", "S_ORDER").build();
    }

    @Override
    protected SqlQuery buildDetailQuery(ViewMode viewMode, String id) {
        // Matches one row by BEWERTUNGEN.ID; the view mode is not used.
        return new SqlBuilder("select").token("*").token("from").token("BEWERTUNGEN").token("where").columnEquals("BEWERTUNGEN", "ID", id).build();
    }
}

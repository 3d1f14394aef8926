/*
 * Supplies the SQL for rating answers and maps each cursor row to a new RatingChoice. The list
 * query selects the rows whose BEWERTUNG_ID equals the rating id given to the constructor, sorted
 * by S_ORDER. The detail query selects a single row by ID; both queries ignore the view mode.
 */
package ratings;

import android.database.Cursor;

import app.db.SqlBuilder;
import app.db.SqlQuery;
import app.model.CursorRepository;
import app.model.Item;
import app.model.ViewMode;

/** The answers offered for a rating question, in their order. */
public class RatingChoiceLoader extends CursorRepository {

    /**
     * Fixed per loader, so each loader serves the answers of one rating question.
     */
    final String ratingId;

    public RatingChoiceLoader(String ratingId) {
        this.ratingId = ratingId;
    }

    @Override
    public Class getEntityClass() {
        return RatingChoice.class;
    }

    @Override
    protected Item mapRow(ViewMode viewMode, Cursor cursor) {
        return new RatingChoice().fillFromCursor(cursor);
    }

    @Override
    protected SqlQuery buildListQuery(ViewMode viewMode) {
        return new SqlBuilder().selectExpr("*").fromTable("BEWERTUNGSOPTIONEN").where()
                .columnEquals("BEWERTUNGSOPTIONEN", "BEWERTUNG_ID", ratingId).orderByColumn("BEWERTUNGSOPTIONEN", "S_ORDER").build();
    }

    @Override
    protected SqlQuery buildDetailQuery(ViewMode viewMode, String id) {
        return new SqlBuilder().selectExpr("*").fromTable("BEWERTUNGSOPTIONEN").where()
                .columnEquals("BEWERTUNGSOPTIONEN", "ID", id).build();
    }
}

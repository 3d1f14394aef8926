/*
 * Lists or looks up the map elements linked to one stand, binding the stand id as a query
 * parameter and turning each row into an Answer.
 */
package app.db.query;

import android.database.Cursor;

import app.db.SqlQuery;
import app.model.CursorRepository;
import app.model.Item;
import app.model.ViewMode;

/**
 * The map elements (KARTENELEMENTE) of a stand, through STAENDE_KARTENELEMENTE_REL.
 */
public class AnswerQuery extends CursorRepository {

    protected final String standId;

    public AnswerQuery(String standId) {
        this.standId = standId;
    }

    @Override
    public Class getEntityClass() {
        return Answer.class;
    }

    @Override
    protected Item mapRow(ViewMode viewMode, Cursor cursor) {
        return new Answer().fromCursor(cursor);
    }

    @Override
    protected SqlQuery buildListQuery(ViewMode viewMode) {
        return new SqlQuery("SELECT KARTENELEMENTE.* FROM KARTENELEMENTE WHERE KARTENELEMENTE.ID IN "
                + "(SELECT KARTENELEMENT_ID FROM STAENDE_KARTENELEMENTE_REL WHERE STAND_ID = ?)", new String[]{standId});
    }

    @Override
    protected SqlQuery buildDetailQuery(ViewMode viewMode, String elementId) {
        // The element must also be linked to this stand, so an element that belongs only to
        // another stand yields no row. The arguments follow the placeholders: element id first,
        // then stand id.
        return new SqlQuery("SELECT KARTENELEMENTE.* FROM KARTENELEMENTE WHERE KARTENELEMENTE.ID = ? AND KARTENELEMENTE.ID IN "
                + "(SELECT KARTENELEMENT_ID FROM STAENDE_KARTENELEMENTE_REL WHERE STAND_ID = ?)", new String[]{elementId, standId});
    }
}

/*
 * Serves as the repository for the VORTRAGS_TYPEN table, loading each row into a TopicGroup. The
 * list query selects all columns ordered by S_ORDER, and the detail query picks one row by ID. The
 * view mode changes neither the columns nor the mapping.
 */
package app.agenda;

import android.database.Cursor;

import app.db.SqlBuilder;
import app.db.SqlQuery;
import app.model.CursorRepository;
import app.model.Item;
import app.model.ViewMode;

public class LectureTypeQuery extends CursorRepository {

    @Override
    public Class getEntityClass() {
        return TopicGroup.class;
    }

    @Override
    protected Item mapRow(ViewMode viewMode, Cursor cur) {
        return new TopicGroup().load(cur);
    }

    @Override
    protected SqlQuery buildListQuery(ViewMode viewMode) {
        return new SqlBuilder()
                    .selectExpr("*")
                    .fromTable("VORTRAGS_TYPEN")
                    .orderByTerm("S_ORDER")
                    .build();
    }

    @Override
    protected SqlQuery buildDetailQuery(ViewMode viewMode, String id) {
        return new SqlBuilder().select().token("*")
                    .fromTable("VORTRAGS_TYPEN")
                    .where().whereEquals("ID", id)
                    .build();
    }

}

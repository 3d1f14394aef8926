/*
 * Lists the lectures assigned to one person by joining VORTRAEGE with VORTRAEGE_PERSONEN_REL on
 * the lecture ID and filtering on PERSON_ID.
 */
package app.agenda;

import app.db.SqlBuilder;
import app.db.SqlQuery;
import app.model.ViewMode;

public class LectureByPersonQuery extends LectureQuery {
    final String personId;

    public LectureByPersonQuery(String personId) {
        this.personId = personId;
    }

    @Override
    protected SqlQuery buildListQuery(ViewMode viewMode) {
        // Adds the relation's ROLLE column under the alias ROLLE, so Lecture.loadListColumns can
        // fill role for each row.
        SqlBuilder sqlb = new SqlBuilder("select")
                    .token(columnsFor(viewMode))
                    .appendRaw(",").appendColumn("VORTRAEGE_PERSONEN_REL", "ROLLE").alias("ROLLE")
                    .token("from")
                    .token("VORTRAEGE")
                    .appendRaw(",")
                    .token("VORTRAEGE_PERSONEN_REL")
                    .token("where")
                    .columnEqualsColumn("VORTRAEGE", "ID", "VORTRAEGE_PERSONEN_REL", "VORTRAG_ID")
                    .and()
                    .whereEquals("PERSON_ID", personId);

        orderByStart(sqlb);
        return sqlb.build();
    }

}

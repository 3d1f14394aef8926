/*
 * Serves as the base repository for lecture rows: it builds list and detail SQL on VORTRAEGE and
 * maps each cursor row to a Lecture. The view mode selects both the column set (LIST_COLUMNS or
 * DETAIL_COLUMNS) and the matching loader in mapRow, so both must stay in step with
 * Lecture.loadListColumns and loadFullColumns. Subclasses override buildListQuery and reuse
 * columnsFor and orderByStart.
 */
package app.agenda;

import android.database.Cursor;

import app.db.SqlBuilder;
import app.db.SqlQuery;
import app.model.CursorRepository;
import app.model.Item;
import app.model.ViewMode;

import java.util.Arrays;

import static app.db.CursorHelper.qualify;

public class LectureQuery extends CursorRepository {
    /**
     * Each column here must be one that loadListColumns reads; DETAIL_COLUMNS adds the fields read
     * only by loadFullColumns.
     */
    public final static String LIST_COLUMNS =
        qualify("VORTRAEGE", "ID") + "," +
        qualify("VORTRAEGE", "PARENT_ID") + "," +
        qualify("VORTRAEGE", "HALLE") + "," +
        qualify("VORTRAEGE", "TITEL") + "," +
        qualify("VORTRAEGE", "STAND") + "," +
        qualify("VORTRAEGE", "S_ORDER") + "," +
        qualify("VORTRAEGE", "FLAGS") + "," +
        qualify("VORTRAEGE", "BEGINN") + "," +
        qualify("VORTRAEGE", "ENDE") + "," +
        qualify("VORTRAEGE", "KATEGORIE") + "," +
        qualify("VORTRAEGE", "FARBE") + "," +
        qualify("VORTRAEGE", "ORT") + "," +
        qualify("VORTRAEGE", "LOGO") + "," +
        qualify("VORTRAEGE", "MAX_TEILNEHMER") + "," +
        qualify("VORTRAEGE", "SUCHWORTLISTE") ;

    public final static String DETAIL_COLUMNS = LIST_COLUMNS +
        "," +
        qualify("VORTRAEGE", "TYP") + "," +
        qualify("VORTRAEGE", "ADRESSE") + "," +
        qualify("VORTRAEGE", "PLZ") + "," +
        qualify("VORTRAEGE", "STADT") + "," +
        qualify("VORTRAEGE", "LAND") + "," +
        qualify("VORTRAEGE", "INFO") + "," +
        qualify("VORTRAEGE", "SPLASH_ID") + "," +
        qualify("VORTRAEGE", "INFO_LANG") + "," +
        qualify("VORTRAEGE", "UNTERTITEL") ;

    /**
     * Optional filters from the constructor: null or empty means no restriction, and lectureIds
     * takes precedence when both are given.
     */
    protected final String[] standIds;
    protected final String[] lectureIds;

    public LectureQuery() {
    	this(null, null);
    }

    public LectureQuery(String[] standIds, String[] lectureIds) {
        this.standIds = standIds;
        this.lectureIds = lectureIds;
    }

    @Override
    public Class getEntityClass() {
        return Lecture.class;
    }

    @Override
    protected Item mapRow(ViewMode viewMode, Cursor cur) {
        // LIST reads only the list columns; every other view mode expects the detail columns that
        // columnsFor selects.
        if(viewMode == ViewMode.LIST) {
            return  new Lecture().loadListColumns(cur);
        } else {
            return new Lecture().loadFullColumns(cur);
        }
    }

    @Override
    protected SqlQuery buildListQuery(ViewMode viewMode) {
        SqlBuilder sqlb = new SqlBuilder("select").token(columnsFor(viewMode))
                .token("from").token("VORTRAEGE");

        if ((lectureIds != null) && (lectureIds.length > 0)) {
            sqlb.token("where").columnIn("VORTRAEGE", "ID", Arrays.asList(lectureIds));
        }
        else
        if ((standIds != null) && (standIds.length > 0)) {
            // With stand ids, only top-level lectures (PARENT_ID null or '-1') linked to any of
            // the stands through VORTRAEGE_STAENDE_REL are kept.
            sqlb.token("where").
                 token("(").columnIsNull ("VORTRAEGE", "PARENT_ID").or
                           (). columnEquals("VORTRAEGE", "PARENT_ID", "-1").token(")").and().
                 token (qualify("VORTRAEGE", "ID")).token("in").token("(");

            appendStandFilter(sqlb).token(")");
        }

        // LIST mode also drops rows with bit value 4 set in FLAGS; the keyword is and when a where
        // clause was already written above, otherwise where.
        if(viewMode == ViewMode.LIST) {

           if ((lectureIds != null) && (lectureIds.length > 0)) {
               sqlb.token("and");
           }
           else
           if ((standIds != null) && (standIds.length > 0)) {
               sqlb.token("and");
           }
           else {
               sqlb.token("where");
           }

            sqlb.token(qualify("VORTRAEGE", "FLAGS"))
                .token("&").token(Integer.toString(4))
                .token("= 0");
        }

        orderByStart(sqlb);
        return sqlb.build();
    }

    @Override
    protected SqlQuery buildDetailQuery(ViewMode viewMode, String id) {
        SqlBuilder sqlb = new SqlBuilder("select").token(columnsFor(viewMode))
                             .token("from").token("VORTRAEGE")
                             .token("where").token(qualify("VORTRAEGE", "ID"))
                                           .token("=").bind(id);

        // Applies the same FLAGS bit filter as the list query, so in LIST mode such a lecture
        // returns no row.
        if (viewMode == ViewMode.LIST) {
            sqlb.token("and").token(qualify("VORTRAEGE", "FLAGS"))
                    .token("&").token(Integer.toString(4))
                    .token("= 0");
        }

        return sqlb.build();
    }

    /**
     * Sorts by BEGINN, then by S_ORDER among lectures with the same start.
     */
    protected SqlBuilder orderByStart(SqlBuilder sqlb) {
        sqlb.token("order by").token(qualify("VORTRAEGE", "BEGINN"))
            .token(",").token(qualify("VORTRAEGE", "S_ORDER"));
        return sqlb;
    }

    /**
     * Called only when standIds is non-empty; each stand id is bound separately.
     */
    protected SqlBuilder appendStandFilter(SqlBuilder sqlb) {
        return
           sqlb.appendRaw("select").token(qualify("VORTRAEGE_STAENDE_REL", "VORTRAG_ID"))
               .token("from").token("VORTRAEGE_STAENDE_REL")
               .token("where").token(qualify("VORTRAEGE_STAENDE_REL", "STAND_ID"))
                              .in().token("(").bindAll(Arrays.asList(standIds)).token(")");
    }

    protected String columnsFor(ViewMode viewMode) {
       return (viewMode == ViewMode.LIST) ? LIST_COLUMNS : DETAIL_COLUMNS;
    }


}

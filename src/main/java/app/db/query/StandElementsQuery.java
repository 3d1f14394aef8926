/*
 * Lists the stands linked through STAENDE_KARTENELEMENTE_REL to any of the given map element ids.
 * The ids can come from a list, from a single id, or from a list of Answer elements.
 */
package app.db.query;

import java.util.ArrayList;
import java.util.List;

import app.db.CursorHelper;
import app.db.SqlBuilder;
import app.db.SqlQuery;
import app.model.ViewMode;

public final class StandElementsQuery extends StandQuery {
    final List elementIds;

    public static StandElementsQuery fromElements(List elements) {
        List elementIds = new ArrayList();
        // The list must hold Answer objects, otherwise the cast fails with a ClassCastException.
        for (Answer element : (List<Answer>) elements) {
            elementIds.add(element.getId());
        }
        return new StandElementsQuery(elementIds);
    }

    public StandElementsQuery(String elementId) {
        List elementIds = new ArrayList();
        elementIds.add(elementId);
        this.elementIds = elementIds;
    }

    public StandElementsQuery(List elementIds) {
        this.elementIds = elementIds;
    }

    @Override
    protected SqlQuery buildListQuery(ViewMode viewMode) {
        // Replaces the list query of StandQuery, so its id and flag filters are not applied here.
        // baseSelect writes no WHERE, so it is added here.
        SqlBuilder sb = baseSelect().where();
        sb
                .token(CursorHelper.qualify("STAENDE", "ID")).in().token("(").selectExpr(CursorHelper.qualify("STAENDE_KARTENELEMENTE_REL", "STAND_ID"))
                .fromTable("STAENDE_KARTENELEMENTE_REL").where().columnIn("STAENDE_KARTENELEMENTE_REL", "KARTENELEMENT_ID", elementIds).token(")");
        return sb.build();
    }
}

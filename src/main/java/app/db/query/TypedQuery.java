/*
 * Finds the map elements of every stand of one exhibitor or product. standsOf picks the relation
 * table from the entity class, those stand ids feed the element lookup, and each row is read as an
 * Answer.
 */
package app.db.query;

import android.database.Cursor;

import app.db.SqlQuery;
import app.favourites.EntityType;
import app.model.CursorRepository;
import app.model.Item;
import app.model.ViewMode;

/**
 * The map elements (KARTENELEMENTE) of the stands of one exhibitor (FIRMEN_STAENDE_REL) or product
 * (PRODUKTE_STAENDE_REL).
 */
public class TypedQuery extends CursorRepository {

    private final String entityId;
    private final Class entityClass;

    public TypedQuery(String entityId, Class entityClass) {
        this.entityId = entityId;
        this.entityClass = entityClass;
    }

    @Override
    public Class getEntityClass() {
        // Always Answer, whatever entity class was given, because the rows are map elements.
        return Answer.class;
    }

    @Override
    protected Item mapRow(ViewMode viewMode, Cursor cursor) {
        return new Answer().fromCursor(cursor);
    }

    /**
     * Only the product class chooses PRODUKTE_STAENDE_REL, and any other class falls to the
     * exhibitor table. Only fixed SQL is spliced into the query; the id stays a bound parameter.
     */
    private String standsOf() {
        if (EntityType.fromClass(entityClass) == EntityType.PRODUCT) {
            return "SELECT STAND_ID FROM PRODUKTE_STAENDE_REL WHERE PRODUKT_ID = ?";
        }
        return "SELECT STAND_ID FROM FIRMEN_STAENDE_REL WHERE FIRMA_ID = ?";
    }

    @Override
    protected SqlQuery buildListQuery(ViewMode viewMode) {
        return new SqlQuery("SELECT KARTENELEMENTE.* FROM KARTENELEMENTE WHERE KARTENELEMENTE.ID IN (SELECT "
                + "KARTENELEMENT_ID FROM STAENDE_KARTENELEMENTE_REL WHERE STAND_ID IN (" + standsOf() + "))",
                new String[]{entityId});
    }

    @Override
    protected SqlQuery buildDetailQuery(ViewMode viewMode, String elementId) {
        // The arguments follow the placeholders: element id first, then the entity id inside the
        // spliced subquery.
        return new SqlQuery("SELECT KARTENELEMENTE.* FROM KARTENELEMENTE WHERE KARTENELEMENTE.ID = ? AND KARTENELEMENTE.ID "
                + "IN (SELECT KARTENELEMENT_ID FROM STAENDE_KARTENELEMENTE_REL WHERE STAND_ID IN (" + standsOf() + "))",
                new String[]{elementId, entityId});
    }
}

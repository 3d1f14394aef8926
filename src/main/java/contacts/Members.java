package contacts;

import android.database.Cursor;

import app.db.SqlBuilder;
import app.db.SqlQuery;
import app.model.CursorRepository;
import app.model.Item;
import app.model.ViewMode;

import static app.db.CursorHelper.qualify;

/**
 * The persons related to an owner (company, job, lecture) through a relation table with a role and an order;
 * the role's display texts come from ROLLEN.
 */
public abstract class Members extends CursorRepository {

    /** The PERSONEN columns of a person in lists. */
    public static final String LIST_TABLE =
            qualify("PERSONEN", "ID") + "," +
            qualify("PERSONEN", "ANZEIGENAME") + "," +
            qualify("PERSONEN", "VORNAME") + "," +
            qualify("PERSONEN", "NACHNAME") + "," +
            qualify("PERSONEN", "POSITION") + "," +
            qualify("PERSONEN", "FIRMA") + "," +
            qualify("PERSONEN", "BILD") + "," +
            qualify("PERSONEN", "FLAGS");

    /** The PERSONEN columns of a person with its details. */
    public static final String DETAIL_TABLE = LIST_TABLE + "," +
            qualify("PERSONEN", "WEB") + "," +
            qualify("PERSONEN", "EMAIL") + "," +
            qualify("PERSONEN", "TITEL") + "," +
            qualify("PERSONEN", "TELEFON") + "," +
            qualify("PERSONEN", "MOBILTELEFON") + "," +
            qualify("PERSONEN", "FAX") + "," +
            qualify("PERSONEN", "INFO") + "," +
            qualify("PERSONEN", "ADRESSE") + "," +
            qualify("PERSONEN", "STADT") + "," +
            qualify("PERSONEN", "PLZ") + "," +
            qualify("PERSONEN", "LAND");

    protected abstract SqlQuery buildQuery(ViewMode mode);

    @Override
    public Class getEntityClass() {
        return Person.class;
    }

    @Override
    protected Item mapRow(ViewMode mode, Cursor cursor) {
        return mode == ViewMode.LIST ? new Person().loadBasicFromCursor(cursor) : new Person().loadDetailedFromCursor(cursor);
    }

    @Override
    protected SqlQuery buildListQuery(ViewMode mode) {
        return buildQuery(mode);
    }

    @Override
    protected SqlQuery buildDetailQuery(ViewMode mode, String id) {
        return new SqlBuilder().selectExpr(mode == ViewMode.LIST ? LIST_TABLE : DETAIL_TABLE).fromTable("PERSONEN").where()
                .columnEquals("PERSONEN", "ID", id).build();
    }

    /**
     * Selects the persons of the owner from the relation table, ordered by the relation's order column.
     */
    protected SqlQuery buildMembersQuery(ViewMode mode, String ownerId, String table, String ownerColumn,
                                         String personColumn, String roleColumn, String sortColumn) {
        SqlBuilder builder = new SqlBuilder()
                .selectExpr(mode == ViewMode.LIST ? LIST_TABLE : DETAIL_TABLE)
                .token(",").aliased(qualify("ROLLEN", "ANZEIGETEXT_SG"), "ANZEIGETEXT_SG")
                .token(",").aliased(qualify("ROLLEN", "ANZEIGETEXT_PL"), "ANZEIGETEXT_PL")
                .token(",").aliased(qualify(table, roleColumn), "ROLLE")
                .from().token("PERSONEN").token(",").token(table)
                .token("left join").token("ROLLEN").token("on").columnEqualsColumn("ROLLEN", "ID", table, roleColumn)
                .where().columnEquals(table, ownerColumn, ownerId).and();
        return addFlags(builder, table, ownerColumn, personColumn, roleColumn, sortColumn)
                .orderByColumn(table, sortColumn).build();
    }

    /** Appends the conditions that join the relation rows to their persons. */
    protected SqlBuilder addFlags(SqlBuilder builder, String table, String ownerColumn, String personColumn,
                                  String roleColumn, String sortColumn) {
        return builder.columnEqualsColumn("PERSONEN", "ID", table, personColumn);
    }
}

/*
 * Builds the visitor's agenda from three sources, in a fixed order. First come the favourite
 * lectures from the base class's load, then private talks resolved from FAVOURITES rows through
 * SyncManager's calendar lookup, then the company appointments held in AppointmentStore.
 * loadFavourite picks one of the same three sources by entity type. Lecture rows come from
 * VORTRAEGE, and the view mode chooses between the list and the detail column sets.
 */
package app.agenda;

import android.database.Cursor;

import app.db.CursorHelper;
import app.db.Database;
import app.db.SqlBuilder;
import app.db.SqlQuery;
import app.favourites.EntityType;
import app.model.FavouriteQueryBuilder;
import app.model.Item;
import app.model.ViewMode;
import app.oauth.SyncManager;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;

/**
 * The visitor's agenda: favourite lectures, private appointments from the device calendar (FAVOURITES rows of
 * type privatetalk, whose title holds {"companyId": ...}) and the booked company appointments.
 */
public class FavouritesProvider extends FavouriteQueryBuilder {

    @Override
    public Collection getAll() {
        // Names the three item classes the agenda can hold, in a new mutable list.
        return new ArrayList(Arrays.asList(Lecture.class, PrivateTalk.class, CompanyAppointment.class));
    }

    @Override
    public Class getEntityClass() {
        return Lecture.class;
    }

    @Override
    public ArrayList load(ViewMode mode) {
        ArrayList list = super.load(mode);
        // Selects private-talk favourites whose STATE has bit 4 or bit 8 set. For example, STATE
        // 12 or 8 matches and STATE 2 does not. The parentheses keep the OR inside the type
        // condition; without them, a row of any type with bit 8 set would match. S_ORDER keeps the
        // visitor's order.
        SqlQuery query = new SqlBuilder().selectExpr("ENTITY_ID, TITLE").fromTable("FAVOURITES").where()
                .columnEquals("FAVOURITES", "ENTITY_TYPE", EntityType.PRIVATE_TALK.toString()).and().token("(")
                .columnBitMask("FAVOURITES", "STATE", 4).or().columnBitMask("FAVOURITES", "STATE", 8).token(")")
                .orderByColumn("FAVOURITES", "S_ORDER").build();
        Cursor cursor = Database.getInstance().rawQuery(query.getSql(), query.getArgs());
        // A null cursor skips the private talks entirely. Rows whose calendar event resolves to
        // null are dropped.
        if (cursor != null) {
            while (cursor.moveToNext()) {
                PrivateTalk talk = SyncManager.getInstance().getCalendarEvent(CursorHelper.getString(cursor, "ENTITY_ID", ""),
                        CursorHelper.getString(cursor, "TITLE", ""));
                if (talk != null)
                    list.add(talk);
            }
            cursor.close();
        }
        // Company appointments go last, after the lectures and private talks. They arrive as the
        // store's snapshot copy.
        list.addAll(AppointmentStore.getInstance().getAll());
        return list;
    }

    /** A private appointment or company appointment of the agenda, or a favourite lecture. */
    public Item loadFavourite(ViewMode mode, EntityType type, String id) {
        // For a private talk, the TITLE of its favourite row goes to the calendar lookup. If no
        // row matches, title stays null and the lookup still runs with it.
        if (type == EntityType.PRIVATE_TALK) {
            SqlQuery query = new SqlBuilder().selectExpr("TITLE").fromTable("FAVOURITES").where()
                    .columnEquals("FAVOURITES", "ENTITY_TYPE", type.toString()).and()
                    .columnEquals("FAVOURITES", "ENTITY_ID", id).build();
            Cursor cursor = Database.getInstance().rawQuery(query.getSql(), query.getArgs());
            String title = null;
            if (cursor != null) {
                if (cursor.moveToFirst())
                    title = CursorHelper.getString(cursor, "TITLE", "");
                cursor.close();
            }
            return SyncManager.getInstance().getCalendarEvent(id, title);
        }
        // Company appointments come only from the in-memory store, not from the database.
        if (type == EntityType.COMPANY_APPOINTMENT)
            return AppointmentStore.getInstance().findById(id);
        // Any other type falls back to the lecture lookup by id.
        return findById(mode, id);
    }

    @Override
    protected Item mapRow(ViewMode mode, Cursor cursor) {
        // LIST mode reads only the list columns and every other mode reads the full set. This
        // matches the column set that the two query builders below select for the same mode.
        return mode == ViewMode.LIST ? new Lecture().loadListColumns(cursor) : new Lecture().loadFullColumns(cursor);
    }

    @Override
    protected SqlQuery buildListQuery(ViewMode mode) {
        return buildFavouriteQuery(mode == ViewMode.LIST ? LectureQuery.LIST_COLUMNS : LectureQuery.DETAIL_COLUMNS,
                "VORTRAEGE", "ID").build();
    }

    @Override
    protected SqlQuery buildDetailQuery(ViewMode mode, String id) {
        // The detail query reads one VORTRAEGE row by ID, with no favourite filter.
        return new SqlBuilder().selectExpr(mode == ViewMode.LIST ? LectureQuery.LIST_COLUMNS : LectureQuery.DETAIL_COLUMNS)
                .fromTable("VORTRAEGE").where().columnEquals("VORTRAEGE", "ID", id).build();
    }
}

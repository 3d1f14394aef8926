/*
 * Builds the favourites list by merging two sources: the favourite persons loaded through the
 * superclass query, and the FAVOURITES table, which also stores private contacts and networkers.
 * load walks the table rows in S_ORDER and inserts private contacts, fetched through SyncManager,
 * and networkers, parsed from stored JSON, between the persons. Each person row acts as an anchor,
 * so the stored order is kept. Private contacts that can no longer be fetched are deleted from the
 * table while loading.
 */
package contacts;

import android.database.Cursor;
import android.text.TextUtils;

import app.contacts.Contact;
import app.db.CursorHelper;
import app.db.Database;
import app.db.SqlBuilder;
import app.db.SqlQuery;
import app.favourites.EntityType;
import app.favourites.FavouritesDb;
import app.featureconfig.AppLog;
import app.model.FavouriteQueryBuilder;
import app.model.Item;
import app.model.ViewMode;
import app.oauth.SyncManager;

import java.util.ArrayList;
import java.util.Collection;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Favourites are persons, private contacts
 * and networkers.
 */
public class FavouritesProvider extends FavouriteQueryBuilder {

    /**
     * When true, load skips the superclass person list and keeps only networker rows from the
     * FAVOURITES table. It is false by default, so persons, private contacts and networkers are
     * all merged.
     */
    protected boolean networkersOnly = false;

    // private contacts, plus persons and networkers whose state has bit 4 or 8 set
    private SqlQuery buildFavouritesQuery() {
        return new SqlBuilder()
                .selectList("ENTITY_ID", "ENTITY_TYPE", "TITLE", "S_ORDER")
                .fromTable("FAVOURITES")
                .where()
                .columnEquals("FAVOURITES", "ENTITY_TYPE", EntityType.PRIVATE_CONTACT.toString()).or()
                .token("(").token("(")
                    .columnEquals("FAVOURITES", "ENTITY_TYPE", EntityType.PERSON.toString()).or()
                    .columnEquals("FAVOURITES", "ENTITY_TYPE", EntityType.NETWORKER.toString()).token(")")
                .and().token("(")
                    .columnBitMask("FAVOURITES", "STATE", 4).or()
                    .columnBitMask("FAVOURITES", "STATE", 8)
                .token("))")
                .orderByColumn("FAVOURITES", "S_ORDER")
                .build();
    }

    /**
     * Returns the position of the first item with the given id that is not a LookupPerson, or -1
     * when none matches. Skipping LookupPerson items stops an already inserted private contact
     * that shares the id from being taken as the person.
     */
    private int indexOfContact(ArrayList target, String id) {
        for (int i = 0; i < target.size(); i++) {
            Item item = (Item) target.get(i);
            if (item.getId().equals(id) && !(item instanceof LookupPerson)) { // don't match LookupPerson
               return i;
            }
        }
        return -1;
    }

    @Override
    public Collection getAll() {
        ArrayList list = new ArrayList();
        list.add(Person.class);
        list.add(Contact.class);
        return list;
    }

    @Override
    public ArrayList load(ViewMode mode) {
        ArrayList favourites = null;
        if (!networkersOnly) {
            favourites = super.load(ViewMode.LIST);
        }

        if (favourites == null) {
            favourites = new ArrayList();
        }

        SqlQuery query = buildFavouritesQuery();
        Cursor cursor = Database.getInstance().rawQuery(query.getSql(), query.getArgs());
        if (cursor != null) {
            // When the FAVOURITES query has exactly as many rows as there are persons already
            // loaded, the list is returned as is, with no private contacts or networkers added.
            if (cursor.getCount() == favourites.size()) {
                cursor.close();
                return favourites;
            }

            // Insertion point in favourites: each inserted entry advances it, and each matched
            // person moves it to just after that person. Example: persons [A, B] and rows P1, A,
            // N1, B give [P1, A, N1, B].
            int index = 0;
            while (cursor.moveToNext()) {
                String id = CursorHelper.getString(cursor, "ENTITY_ID", "");
                String type = CursorHelper.getString(cursor, "ENTITY_TYPE", "");

                if (!TextUtils.isEmpty(id) && !TextUtils.isEmpty(type)) {
                    if (networkersOnly && !EntityType.NETWORKER.toString().equals(type)) {
                        // skip
                    } else {
                        if (EntityType.PRIVATE_CONTACT.toString().equals(type)) {
                            String jsonId = CursorHelper.getString(cursor, "TITLE", "{}");
                            LookupPerson favourite = SyncManager.getInstance().loadContact(id, jsonId);
                            if (favourite == null) {
                                AppLog.logError(String.format("private contact %s, could not be retrieved from address book!", id));
                                // A private contact that the address book no longer returns is
                                // removed from the favourites table, so later loads skip it.
                                SqlQuery delete = FavouritesDb.FavouriteQueries.selectByTypeAndId(LookupPerson.class, id);
                                Database.getInstance().execWithArgs(delete.getSql(), delete.getArgs());
                            } else {
                                favourites.add(index, favourite);
                                ++index;
                            }
                        } else if (!EntityType.NETWORKER.toString().equals(type)) {
                            // Person rows add nothing; they only move the insertion point, and a
                            // person missing from the list leaves the point unchanged.
                            int position = indexOfContact(favourites, id);
                            if (position != -1) {
                                index = position + 1;
                            }
                        } else {
                            // Networker rows keep the whole contact as JSON in TITLE; a row whose
                            // JSON fails to parse is logged and skipped.
                            String json = CursorHelper.getString(cursor, "TITLE", "");

                            try {
                                Contact contact = Contact.fromJson(new JSONObject(json));
                                favourites.add(index, contact);
                                ++index;
                            } catch (JSONException e) {
                                AppLog.logUnknownThrowable(e);
                            }
                        }
                    }
                }
            }

            cursor.close();
        }

        return favourites;
    }

    @Override
    public Class getEntityClass() {
        return Person.class;
    }

    @Override
    protected Item mapRow(ViewMode mode, Cursor cursor) {
        return (mode == ViewMode.LIST) ? new Person().loadBasicFromCursor(cursor) :
                        new Person().loadDetailedFromCursor(cursor);
    }

    @Override
    protected SqlQuery buildListQuery(ViewMode mode) {
        return buildFavouriteQuery((mode == ViewMode.LIST) ? Members.LIST_TABLE : Members.DETAIL_TABLE,
                "PERSONEN", "ID")
                .build();
    }

    @Override
    protected SqlQuery buildDetailQuery(ViewMode mode, String id) {
        throw new UnsupportedOperationException("Not supported yet.");
    }
}

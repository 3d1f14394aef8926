/*
 * Loads persons either as favourites or through a filter of relation type, roles and themes. The
 * four constructor arguments are the only state, and isFiltered uses them to decide whether load
 * hands off to FavouritesProvider or to the inherited loading. The inherited loading builds its
 * SQL in buildListQuery, and mapRow turns each row into a Person: basic in LIST mode, detailed
 * otherwise.
 */
package contacts;

import android.database.Cursor;
import android.text.TextUtils;

import app.db.SqlBuilder;
import app.db.SqlQuery;
import app.model.FavouriteQueryBuilder;
import app.model.Item;
import app.model.ViewMode;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import static app.db.CursorHelper.qualify;

/**
 * Persons: without arguments the favourite persons (with the private contacts); otherwise the persons that have one of the roles at the
 * lectures (type "lecture", the default), companies ("company") or jobs ("job") of a theme or of several themes.
 */
public class PersonQuery extends FavouriteQueryBuilder {

    public static final String COLUMNS = Members.LIST_TABLE;

    /**
     * All four filters are fixed at construction. Any one of them being non-null makes the query
     * filtered, even an empty array or an empty string.
     */
    final String type;
    final String roles;
    final String themeId;
    final String[] themeIds;

    public PersonQuery() {
        this(null, null, null, null);
    }

    public PersonQuery(String type, String roles, String themeId, String[] themeIds) {
        this.type = type;
        this.roles = roles;
        this.themeId = themeId;
        this.themeIds = themeIds;
    }

    @Override
    public Class getEntityClass() {
        return Person.class;
    }

    @Override
    protected Item mapRow(ViewMode mode, Cursor cursor) {
        return mode == ViewMode.LIST ? new Person().loadBasicFromCursor(cursor) : new Person().loadDetailedFromCursor(cursor);
    }

    /** The favourite persons come with the private contacts and networkers of the favourites (FavouritesProvider). */
    @Override
    public ArrayList load(ViewMode mode) {
        return isFiltered() ? super.load(mode) : new FavouritesProvider().load(mode);
    }

    private boolean isFiltered() {
        return type != null || roles != null || themeId != null || themeIds != null;
    }

    @Override
    protected SqlQuery buildListQuery(ViewMode mode) {
        String columns = mode == ViewMode.LIST ? Members.LIST_TABLE : Members.DETAIL_TABLE;
        if (!isFiltered())
            return buildFavouriteQuery(columns, "PERSONEN", "ID").build();

        // Any type other than "company" or "job", null included, falls to the lecture tables.
        String relTable, ownerColumn, themeTable, themeOwnerColumn;
        if ("company".equals(type)) {
            relTable = "FIRMEN_PERSONEN_REL"; ownerColumn = "FIRMA_ID";
            themeTable = "FIRMEN_THEMEN_REL"; themeOwnerColumn = "FIRMA_ID";
        } else if ("job".equals(type)) {
            relTable = "JOBS_PERSONEN_REL"; ownerColumn = "JOB_ID";
            themeTable = "JOBS_THEMEN_REL"; themeOwnerColumn = "JOB_ID";
        } else {
            relTable = "VORTRAEGE_PERSONEN_REL"; ownerColumn = "VORTRAG_ID";
            themeTable = "VORTRAEGE_THEMEN_REL"; themeOwnerColumn = "VORTRAG_ID";
        }

        // The persons come from a subquery over the relation table. "1 = 1" gives the optional
        // conditions below a clause to follow with and(), so each one can be added or left out on
        // its own.
        SqlBuilder sql = new SqlBuilder().selectExpr(columns).fromTable("PERSONEN").where()
                .token(qualify("PERSONEN", "ID")).in().token("(")
                .select().token(qualify(relTable, "PERSON_ID")).fromTable(relTable).where().token("1 = 1");
        if (!TextUtils.isEmpty(roles)) {
            // The roles are split on commas as they stand, so "2,5" becomes the values 2 and 5. An
            // empty or null string adds no role condition.
            List roleList = new ArrayList(Arrays.asList(roles.split(",")));
            sql.and().columnIn(relTable, "ROLLE", roleList);
        }
        List themes = new ArrayList();
        if (themeIds != null)
            themes.addAll(Arrays.asList(themeIds));
        // themeId joins the themeIds unless it is already there: themeIds {"3","5"} with themeId
        // "5" gives [3, 5], and with "7" gives [3, 5, 7].
        if (!TextUtils.isEmpty(themeId) && !themes.contains(themeId))
            themes.add(themeId);
        if (!themes.isEmpty()) {
            // Keeps the relation rows whose owner is linked in the theme table to any chosen
            // theme. With no themes, every relation row of the type counts.
            sql.and().token(qualify(relTable, ownerColumn)).in().token("(")
                    .select().token(qualify(themeTable, themeOwnerColumn)).fromTable(themeTable).where()
                    .columnIn(themeTable, "THEMA_ID", themes).token(")");
        }
        // The closing parenthesis ends the PERSONEN.ID subquery. Results sort by last name, then
        // by display name.
        return sql.token(")").orderByColumns("PERSONEN", new String[]{"NACHNAME", "ANZEIGENAME"}).build();
    }

    @Override
    protected SqlQuery buildDetailQuery(ViewMode mode, String id) {
        return new SqlBuilder().selectExpr(mode == ViewMode.LIST ? Members.LIST_TABLE : Members.DETAIL_TABLE)
                .fromTable("PERSONEN").where().columnEquals("PERSONEN", "ID", id).build();
    }
}

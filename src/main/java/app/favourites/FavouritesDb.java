/*
 * Builds the SQL for favourites, text notes and picture notes, which live in a separate database
 * attached to the shared connection under the alias FAVOURITE_DB, and carries favourites over from
 * the previous version's database file. attachFavouriteDb must run first: it creates the three
 * tables through a short-lived connection and then attaches the file, and every query in the
 * nested classes names FAVOURITE_DB tables. readOldFavourites additionally attaches the old file
 * as OLD_FAVOURITE_DB, reads company IDs through the migration queries and detaches it again.
 * Entity types are stored as EntityType.toString strings, so an unknown class makes query building
 * throw.
 */
package app.favourites;

import app.company.Company;
import app.db.CursorHelper;
import app.db.Database;
import app.db.SqlBuilder;
import app.db.SqlQuery;
import app.db.StatementBuilder;
import app.featureconfig.AppLog;
import app.db.DatabaseHolder;
import app.util.AppUtils;

import android.content.Context;
import android.database.Cursor;
import android.text.TextUtils;

import de.teldatix.android.eyeguidecf.EyeGuideCFApp;
import de.teldatix.android.eyeguidecf.FileStorage;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

public abstract class FavouritesDb {


    /**
     * Appends AND <tableName>.ENTITY_ID NOT IN (SELECT ID FROM <content table> WHERE FLAGS has bit
     * 2048), leaving out favourites whose content row carries that flag. It starts with and(), so
     * the builder must already hold a WHERE condition; getTableName throws for types without a
     * content table, such as NETWORKER.
     */
    public static void addEntityRows(SqlBuilder query, final EntityType entityType, final String tableName) {
        final String type = entityType.getTableName();
        query.and().appendColumn(tableName, "ENTITY_ID").not().in()
                .token("(").selectExpr("ID").fromTable(type).where().columnBitMask(type, "FLAGS", 2048).token(")");
    }

    /**
     * Renames the previous version's favourites file by prefixing an underscore in the same
     * directory, e.g. guide_fav_db_v_de becomes _guide_fav_db_v_de; afterwards readOldFavourites
     * no longer finds it and returns null. The boolean result of renameTo is not looked at.
     */
    public static void hideDatabaseFile() {
        String dbPath = getDbPath();
        File currentDb = new File(dbPath);
        currentDb.renameTo(new File(currentDb.getParent() + "/_" + currentDb.getName()));
    }

    /**
     * Common start of every favourites database file name; suffixedDbName appends the version and
     * the language.
     */
    private static String dbPrefix = "guide_fav_db";

    /**
     * Builds prefix_version_language, e.g. version code v with language de gives
     * guide_fav_db_v_de; when FileStorage has no database the language part is fixed to en.
     */
    private static String suffixedDbName(final String versionCode) {
        final String baseName = dbPrefix + '_' + versionCode;

        final FileStorage storage = FileStorage.INSTANCE;

        return storage.hasDatabase() ? baseName + '_' + storage.getLanguageCode() : baseName + '_' + "en";
    }

    /**
     * Resolves the absolute path of the previous major version's favourites file, the migration
     * source, inside the app's database directory.
     */
    private static String getDbPath() {
        final String dbName = suffixedDbName(AppUtils.getPreviousMajorVersion());

        Context context = EyeGuideCFApp.getInstance().getApplicationContext();

        return context.getDatabasePath(dbName).getAbsolutePath();
    }

    /**
     * Returns null when there is no old file, otherwise a possibly empty list of company entity ID
     * strings that are not favourites in FAVOURITE_DB yet. Because the migration queries compare
     * against FAVOURITE_DB.FAVOURITES, attachFavouriteDb must have run before this.
     */
    public static List readOldFavourites() {
        final String dbPath = getDbPath();

        File f = new File(dbPath);
        if (!f.exists()) {
            return null;
        }

        final Database db = Database.getInstance();

        // Attaches the old file to the shared connection under the alias that both migration
        // queries below refer to.
        db.execWithArgs("attach database ? as ? KEY ?;",
            new String[]{dbPath,
            "OLD_FAVOURITE_DB",
            "YOUR_FAVOURITE_DB_KEY"});

        // Decided against the main database: the mapping table must exist and hold at least one
        // row, and only then are old IDs translated through it.
        final boolean fromLegacy = FavouriteQueries.hasOldFavouriteTable();
        final SqlQuery sqlQuery = FavouriteQueries.buildMigrationQuery("OLD_FAVOURITE_DB", fromLegacy);

        Cursor favouritesCursor = db.rawQuery(sqlQuery.getSql(), sqlQuery.getArgs());

        List favourites = new ArrayList();

        // A null cursor counts as no rows; the cursor is closed once it has been read to the end.
        if (null != favouritesCursor) {
            while (favouritesCursor.moveToNext()) {
                // The empty string is the fallback value handed to CursorHelper.getString.
                String entityId = CursorHelper.getString(favouritesCursor, "ENTITY_ID", "");
                favourites.add(entityId);
            }
            favouritesCursor.close();
        }

        // also collect old company favourites that have no mapping entry
        if (fromLegacy) {
            final SqlQuery deleteQuery = FavouriteQueries.buildMigrationDeleteQuery("OLD_FAVOURITE_DB");
            Cursor deleteCursor = db.rawQuery(deleteQuery.getSql(), deleteQuery.getArgs());

            if (null != deleteCursor) {
                while (deleteCursor.moveToNext()) {
                    String entityId = CursorHelper.getString(deleteCursor, "ENTITY_ID", "");
                    favourites.add(entityId);
                }
                deleteCursor.close();
            }
        }

        // Detaches the old file once both queries are read, so the alias is free again for a later
        // call.
        db.execWithArgs("DETACH ?;", new String[]{"OLD_FAVOURITE_DB"});

        return favourites;
    }

    /**
     * Builds a one-row SELECT of three scalar subqueries for one entity: FAV_STATE is the STATE of
     * its favourite row (NULL when it is not a favourite), TEXT_STATE and PIC_STATE count its text
     * notes and picture notes. E.g. a favourite with STATE 4, one note and two pictures yields 4,
     * 1 and 2.
     */
    public static SqlQuery buildFavStateQuery(String entityId, Class className) {

        return new SqlBuilder().select().token("(").selectExpr(FavouriteQueries.qualifiedColumn("STATE")).fromTable(FavouriteQueries.getTableName()).where()
                .columnEquals("FAVOURITES", "ENTITY_ID", entityId).and()
                .columnEquals("FAVOURITES", "ENTITY_TYPE", EntityType.fromClass(className).toString()).token(")").alias("FAV_STATE").token(",")
                .token("(").selectExpr("count(*)").fromTable(FavouriteNoteQueries.getTableName()).where()
                .columnEquals("FAVOURITES_NOTES", "ENTITY_ID", entityId).and()
                .columnEquals("FAVOURITES_NOTES", "ENTITY_TYPE", EntityType.fromClass(className).toString()).token(")").alias("TEXT_STATE").token(",")
                .token("(").selectExpr("count(*)").fromTable(FavouritePicNoteQueries.getTableName()).where()
                .columnEquals("FAVOURITES_PIC_NOTES", "ENTITY_ID", entityId).and()
                .columnEquals("FAVOURITES_PIC_NOTES", "ENTITY_TYPE", EntityType.fromClass(className).toString()).token(")").alias("PIC_STATE").build();
    }

    /**
     * Uses the current app version name, whereas migration reads the previous major version, so
     * each version gets its own file.
     */
    public static void attachFavouriteDb() {
        final String dbName = suffixedDbName(AppUtils.getAppVersionName());

        // The tables are created through a separate connection that is closed before the attach;
        // IF NOT EXISTS keeps existing rows when this runs again.
        Database db = new Database();

        db.open(dbName);

        db.exec(FavouriteQueries.createFavouritesTableSql());
        db.exec(FavouriteNoteQueries.createNotesTableSql());
        db.exec(FavouritePicNoteQueries.createPicNotesTableSql());

        db.close();

        final String dbPath = EyeGuideCFApp.getInstance().getApplicationContext().getDatabasePath(dbName).getAbsolutePath();

        // Attaches the file to the shared connection as FAVOURITE_DB, the alias that qualifies
        // every table name in the nested query classes.
        Database.getInstance().execWithArgs("attach database ? as FAVOURITE_DB KEY ?;",
                new String[]{dbPath,
                "YOUR_FAVOURITE_DB_KEY"});

        AppLog.logInfo("Attached fav DB: " + dbPath);
    }

    /**
     * Queries for FAVOURITES_NOTES, which holds at most one text note per ENTITY_ID.
     */
    public abstract static class FavouriteNoteQueries {
        private static String getTableName() {
            return "FAVOURITE_DB.FAVOURITES_NOTES";
        }

        /**
         * Appends SELECT ENTITY_ID FROM the notes WHERE ENTITY_TYPE = t AND (TEXT LIKE %k1% OR
         * TEXT LIKE %k2% ...), giving the IDs of notes that contain any keyword, for use as a
         * subquery. keywords must not be empty, or nothing is written between the parentheses; %
         * and _ inside a keyword keep their LIKE meaning.
         */
        public static SqlBuilder appendNoteTextFilter(SqlBuilder query, Class entityClass, final String[] keywords) {
            query.selectExpr(notesColumn("ENTITY_ID")).fromTable(getTableName()).where()
                    .columnEquals(getTableName(), "ENTITY_TYPE", EntityType.fromClass(entityClass).toString()).and()
                    .token("(");
            for (int i = 0; i < keywords.length; i++) {
                query.columnLike(getTableName(), "TEXT", '%' + keywords[i] +
                        '%');
                // Places OR only between terms, so two keywords give exactly one OR and no
                // trailing operator.
                if (i < keywords.length - 1) {
                    query.or();
                }
            }
            query.token(")");
            return query;
        }

        /**
         * ENTITY_ID alone is the primary key, so one note exists per ID even across types, and
         * insertNote replaces it.
         */
        public static String createNotesTableSql() {
            final StatementBuilder builder = new StatementBuilder();

            builder.create()
                    .table().ifKeyword().not().exists()
                    .quoted("FAVOURITES_NOTES").append("(")
                    .quoted("ENTITY_ID").append("TEXT PRIMARY KEY NOT NULL,")
                    .quoted("ENTITY_TYPE").append("TEXT DEFAULT NULL,")
                    .quoted("MODIFIED").append("TEXT DEFAULT NULL,")
                    .quoted("TEXT").append("TEXT DEFAULT NULL")
                    .append(");");

            return builder.toString();
        }

        /**
         * A limit of -1 means every note of the type is returned.
         */
        public static SqlQuery selectAllNotes(Class entityClass) {
            return buildNotesSelect(-1, entityClass, false);
        }

        /**
         * The argument is passed on as a row limit, not matched against any column:
         * selectNotesById(5) returns up to five notes of any type.
         */
        public static SqlQuery selectNotesById(Integer noteId) {
            return buildNotesSelect(noteId, null, false);
        }

        /**
         * noteId is used only as a LIMIT when greater than zero, and a null value fails when
         * unboxed. Without entityClass there is no WHERE clause and no entity filter at all, even
         * when fetchPicNotes is set.
         */
        private static SqlQuery buildNotesSelect(final Integer noteId, final Class entityClass, boolean fetchPicNotes) {
            final SqlBuilder query = new SqlBuilder().selectExpr("*").fromTable(getTableName());

            if (null != entityClass) {
                final EntityType entityType = EntityType.fromClass(entityClass);
                query.where().columnEquals(getTableName(), "ENTITY_TYPE", entityType.toString());

                if (fetchPicNotes) {
                    // addEntityRows appends with AND, which fits here because the type condition
                    // has just opened the WHERE clause.
                    addEntityRows(query, entityType, getTableName());
                }
            }

            if (noteId > 0) {
                query.limitTo(noteId);
            }
            return query.build();
        }

        /**
         * Same as selectAllNotes, but notes whose content entity has flag 2048 are left out.
         */
        public static SqlQuery selectNotesWithAttachments(Class entityClass) {
            return buildNotesSelect(-1, entityClass, true);
        }

        /**
         * Returns only the TEXT column, at most one row since ENTITY_ID is the primary key.
         */
        public static SqlQuery selectNoteByEntity(String entityId, Class entityClass) {
            return new SqlBuilder()
                    .selectExpr(notesColumn("TEXT"))
                    .fromTable(getTableName())
                    .where().columnEquals(getTableName(), "ENTITY_TYPE", EntityType.fromClass(entityClass).toString())
                    .and().columnEquals(getTableName(), "ENTITY_ID", entityId)
                    .build();
        }

        /**
         * INSERT OR REPLACE overwrites an existing note with the same ENTITY_ID and stamps
         * MODIFIED with the current UTC time.
         */
        public static SqlQuery insertNote(String entityId, Class entityClass, String noteText) {
            return new StatementBuilder().insert().or().replace().intoTable(getTableName())
                    .columns(new String[]{"ENTITY_ID", "ENTITY_TYPE", "MODIFIED", "TEXT"})
                    .valuesBound(new String[]{entityId, EntityType.fromClass(entityClass).toString(), AppUtils.formatUtcNow(), noteText})
                    .build();
        }

        private static String notesColumn(final String s) {
            return CursorHelper.qualify("FAVOURITES_NOTES", s);
        }
    }

    /**
     * Queries for FAVOURITES_PIC_NOTES, where each row links one file to an entity, so one entity
     * can have several pictures.
     */
    public abstract static class FavouritePicNoteQueries {
        private static String getTableName() {
            return "FAVOURITE_DB.FAVOURITES_PIC_NOTES";
        }

        /**
         * AUTO_ID is an INTEGER PRIMARY KEY, so SQLite assigns it on insert; no constraint stops
         * the same file being stored twice for one entity.
         */
        public static String createPicNotesTableSql() {
            final StatementBuilder builder = new StatementBuilder();

            builder.create()
                    .table().ifKeyword().not().exists()
                    .quoted("FAVOURITES_PIC_NOTES").append("(")
                    .quoted("AUTO_ID").append("INTEGER PRIMARY KEY NOT NULL,")
                    .quoted("ENTITY_ID").append("TEXT DEFAULT NULL,")
                    .quoted("ENTITY_TYPE").append("TEXT DEFAULT NULL,")
                    .quoted("FILE").append("TEXT DEFAULT NULL")
                    .append(");");

            return builder.toString();
        }

        /**
         * Deletes every row that matches entity ID, type and file name, so duplicates of one file
         * are removed together.
         */
        public static SqlQuery deletePicNote(String entityId, Class entityClass, String fileName) {
            return new StatementBuilder().delete().getBuilder().fromTable(getTableName()).where()
                    .columnEquals(getTableName(), "ENTITY_ID", entityId).and()
                    .columnEquals(getTableName(), "ENTITY_TYPE", EntityType.fromClass(entityClass).toString()).and()
                    .columnEquals(getTableName(), "FILE", fileName)
                    .build();
        }

        /**
         * A plain INSERT: calling it twice with the same file adds two rows, and SQLite fills in
         * AUTO_ID.
         */
        public static SqlQuery upsertPicNote(String entityId, Class entityClass, String fileName) {
            return new StatementBuilder().insert().intoTable(getTableName())
                    .columns(new String[]{"ENTITY_ID", "ENTITY_TYPE", "FILE"})
                    .valuesBound(new String[]{entityId, EntityType.fromClass(entityClass).toString(), fileName})
                    .build();
        }

        /**
         * Returns one row per entity that has pictures, as distinct ENTITY_ID and ENTITY_TYPE
         * pairs; noteId is a row limit applied only when positive, and a null entityClass lists
         * all types.
         */
        public static SqlQuery selectPicNotesDistinct(Integer noteId, Class entityClass) {

            final SqlBuilder query = new SqlBuilder().selectDistinctList(new String[]{"ENTITY_ID", "ENTITY_TYPE"}).fromTable(getTableName());

            if (null != entityClass) {
                query.where().columnEquals(getTableName(), "ENTITY_TYPE", EntityType.fromClass(entityClass).toString());
            }

            if (noteId > 0) {
                query.limitTo(noteId);
            }

            return query.build();
        }

        /**
         * Passes the argument on as a row limit over all types, not as an AUTO_ID to look up.
         */
        public static SqlQuery selectPicNotes(Integer picNoteId) {
            return selectPicNotesAll(picNoteId, null);
        }

        /**
         * DISTINCT over * merges no rows here, because every row has its own AUTO_ID.
         */
        public static SqlQuery selectPicNotesAll(Integer picNoteId, Class entityClass) {
            final SqlBuilder query = new SqlBuilder().selectDistinctExpr("*").fromTable(getTableName());

            if (null != entityClass) {
                query.where().columnEquals(getTableName(), "ENTITY_TYPE", EntityType.fromClass(entityClass).toString());
            }

            if (picNoteId > 0) {
                query.limitTo(picNoteId);
            }

            return query.build();
        }

        /**
         * Returns the FILE column of each picture of the entity; several rows are possible.
         */
        public static SqlQuery selectPicNoteFile(String entityId, Class entityClass) {

            return new SqlBuilder().selectExpr(picNoteColumn("FILE"))
                    .fromTable(getTableName())
                    .where().columnEquals(getTableName(), "ENTITY_ID", entityId)
                    .and().columnEquals(getTableName(), "ENTITY_TYPE", EntityType.fromClass(entityClass).toString())
                    .build();
        }

        private static String picNoteColumn(final String s) {
            return CursorHelper.qualify("FAVOURITES_PIC_NOTES", s);
        }
    }

    /**
     * Queries for the FAVOURITES table; STATE is tested as a bit mask in the counts and by exact
     * equality in the state lists.
     */
    public abstract static class FavouriteQueries {

        public static String getTableName() {
            return "FAVOURITE_DB.FAVOURITES";
        }

        /**
         * Appends SELECT count(*) of favourites of the type whose STATE has the favState bit set,
         * and when rootId is given keeps only IDs listed in THEMEN under that ROOT_ID. It writes
         * into and returns the passed builder, so buildCountsQuery can wrap each call in
         * parentheses.
         */
        private static SqlBuilder buildCountSelect(SqlBuilder query, Class entityClass, Integer favState, String rootId) {
            query.select().count("*").fromTable(getTableName()).where()
                    .columnEquals("FAVOURITES", "ENTITY_TYPE", EntityType.fromClass(entityClass).toString()).and()
                    .columnBitMask("FAVOURITES", "STATE", favState);
            if (null != rootId) {
                query.and().token(CursorHelper.qualify("FAVOURITES", "ENTITY_ID")).in().token("(")
                        .selectExpr("ID").fromTable("THEMEN").where().columnEquals("THEMEN", "ROOT_ID", rootId).token(")");
            }
            return query;
        }

        /**
         * Builds only a WHERE fragment, not a full statement: favourites of the type whose
         * ENTITY_ID does not appear in titleColumn of entityTable, that is, entries pointing at
         * rows that are not in that table.
         */
        public static SqlQuery buildEntityQuery(final EntityType entityType, String entityTable, String titleColumn) {

            return new StatementBuilder().getBuilder().columnEquals(getTableName(), "ENTITY_TYPE", entityType.toString()).and()
                    .appendColumn(getTableName(), "ENTITY_ID").not().in().token("(")
                    .selectExpr(titleColumn).fromTable(entityTable).token(")")
                    .build();
        }

        /**
         * Selects company IDs to migrate from the attached old file. With the mapping, old IDs are
         * translated: SELECT ID_NEU AS ENTITY_ID FROM FIRMEN_FAV_MAPPING WHERE ID_ALT is an old
         * company favourite; without it the old IDs are taken as they are. E.g. old favourite A
         * with mapping A to X gives X, unless X is already a company favourite.
         */
        public static SqlQuery buildMigrationQuery(final String dbName, final boolean hasFavouriteMapping) {
            final String oldFavDb = dbName + ".FAVOURITES";

            // Both branches end with a bare column name, so the NOT IN clause below completes the
            // condition for either one.
            SqlBuilder joinQuery = hasFavouriteMapping
                    ? new SqlBuilder().selectExpr("ID_NEU")
                    .alias("ENTITY_ID")
                    .fromTable("FIRMEN_FAV_MAPPING")
                    .where().appendIdentifier("ID_ALT").in().token("(")
                    .selectExpr("ENTITY_ID")
                    .fromTable(oldFavDb).where()
                    .columnEquals(oldFavDb, "ENTITY_TYPE", EntityType.fromClass(Company.class).toString()).token(")")
                    .and().appendIdentifier("ID_NEU")
                    : new SqlBuilder()
                    .selectExpr("ENTITY_ID")
                    .fromTable(oldFavDb)
                    .where().columnEquals(oldFavDb, "ENTITY_TYPE", EntityType.fromClass(Company.class).toString())
                    .and().token("ENTITY_ID");

                    // Skips IDs that are already company favourites in FAVOURITE_DB, so a repeated
                    // migration does not return them again.
                    joinQuery.not().in().token("(")
                            .selectExpr("ENTITY_ID")
                            .fromTable(getTableName())
                            .where().columnEquals(getTableName(), "ENTITY_TYPE", EntityType.fromClass(Company.class).toString())
                            .token(")");

            return joinQuery.build();
        }

        /**
         * S_ORDER is an INTEGER PRIMARY KEY, so SQLite fills it on inserts that omit it, as
         * buildInsertFavourite does; ENTITY_ID is not unique, and STATE defaults to 0.
         */
        public static String createFavouritesTableSql() {
            final StatementBuilder builder = new StatementBuilder();

            builder.create()
                    .table().ifKeyword().not().exists()
                    .quoted("FAVOURITES").append("(")
                    .quoted("S_ORDER").append("INTEGER PRIMARY KEY NOT NULL,")
                    .quoted("ENTITY_ID").append("TEXT NOT NULL,")
                    .quoted("ENTITY_TYPE").append("TEXT DEFAULT NULL,")
                    .quoted("MODIFIED").append("TEXT DEFAULT NULL,")
                    .quoted("STATE").append("INTEGER DEFAULT 0,")
                    .quoted("TITLE").append("TEXT DEFAULT NULL")
                    .append(");");

            return builder.toString();
        }

        /**
         * Goes through buildTypeSelect, which starts from delete() just as deletePicNote does, so
         * the statement removes all favourites of the type rather than reading them.
         */
        public static SqlQuery selectByType(Class entityClass) {
            return buildTypeSelect(entityClass, false);
        }

        /**
         * Also starts from delete(): the statement removes the favourite rows with this type and
         * ID.
         */
        public static SqlQuery selectByTypeAndId(Class entityClass, final String entityId) {
            return new StatementBuilder().delete().getBuilder().fromTable(getTableName()).where()
                    .columnEquals(getTableName(), "ENTITY_TYPE", EntityType.fromClass(entityClass).toString()).and()
                    .columnEquals(getTableName(), "ENTITY_ID", entityId)
                    .build();
        }

        /**
         * Produces a delete from FAVOURITES WHERE ENTITY_TYPE = t, plus the flag-2048 exclusion
         * when fetchPicNotes is set; fromClass throws for an unknown class before anything is
         * built.
         */
        private static SqlQuery buildTypeSelect(final Class entityClass, boolean fetchPicNotes) {
            final EntityType entityType = EntityType.fromClass(entityClass);

            final SqlBuilder query = new StatementBuilder().delete().getBuilder();
            query.fromTable(getTableName()).where().columnEquals(getTableName(), "ENTITY_TYPE", entityType.toString());

            if (fetchPicNotes) {
                addEntityRows(query, entityType, getTableName());
            }

            return query.build();
        }

        /**
         * Removes the favourites of the type, except those whose content entity has flag 2048 set.
         */
        public static SqlQuery selectByTypeWithNotes(Class entityClass) {
            return buildTypeSelect(entityClass, true);
        }

        /**
         * S_ORDER is left out so SQLite assigns it; a null or empty modified falls back to the
         * current UTC time, and state must not be null since it is turned into a string.
         */
        public static SqlQuery buildInsertFavourite(final String entityId, final Class entityClass, final String title, Integer state, final String modified) {
            return new StatementBuilder().insert().intoTable(getTableName())
                    .columns(new String[]{"ENTITY_ID", "ENTITY_TYPE", "MODIFIED", "STATE", "TITLE"})
                    .valuesBound(new String[]{entityId,
                            EntityType.fromClass(entityClass).toString(),
                            TextUtils.isEmpty(modified) ? AppUtils.formatUtcNow() : modified,
                            state.toString(),
                            title})
                    .build();
        }

        /**
         * Only selects, despite the name: old company favourite IDs that have no ID_ALT entry in
         * the mapping and are not company favourites yet, so they migrate under their old ID. E.g.
         * old favourites A and B with a mapping only for A give B.
         */
        public static SqlQuery buildMigrationDeleteQuery(final String dbName) {
            final String oldFavDb = dbName + ".FAVOURITES";

            return new SqlBuilder().selectExpr("ENTITY_ID")
                    .fromTable(oldFavDb).where().columnEquals(oldFavDb, "ENTITY_TYPE", EntityType.fromClass(Company.class).toString())
                    .and().appendColumn(oldFavDb, "ENTITY_ID")
                    .not().in().token("(").selectExpr("ID_ALT").fromTable("FIRMEN_FAV_MAPPING").token(")")
                    .and().appendIdentifier("ENTITY_ID")
                    .not().in().token("(")
                    .selectExpr("ENTITY_ID").fromTable(getTableName()).where().columnEquals(getTableName(), "ENTITY_TYPE", EntityType.fromClass(Company.class).toString())
                    .token(")")
                    .build();
        }

        /**
         * Each listed state is matched exactly rather than as a bit mask; -1 means no row limit.
         */
        public static SqlQuery selectByTypeAndStates(Class entityClass, Integer[] favStates) {
            return buildSelectQuery(-1, entityClass, favStates, false);
        }

        /**
         * The argument goes to buildSelectQuery's first parameter, which is only a row limit:
         * selectByState(4) returns the first four favourites of any state and type.
         */
        public static SqlQuery selectByState(Integer favState) {
            return buildSelectQuery(favState, null, null, false);
        }

        /**
         * favState is a LIMIT when positive; favStates is a list of exact STATE values joined with
         * OR.
         */
        private static SqlQuery buildSelectQuery(Integer favState, Class entityClass, Integer[] favStates, boolean fetchPicNotes) {
            final SqlBuilder query = new SqlBuilder()
                    .selectExpr("*")
                    .fromTable(getTableName());

            if (null != entityClass) {
                query.where().columnEquals(getTableName(), "ENTITY_TYPE", EntityType.fromClass(entityClass).toString());

                if (fetchPicNotes) {
                    addEntityRows(query, EntityType.fromClass(entityClass), getTableName());
                }
            }

            // The state list either opens the WHERE clause or, after the type condition, is
            // wrapped in parentheses. E.g. person with states 4 and 8 gives ENTITY_TYPE = person
            // AND (STATE = 4 OR STATE = 8); without the parentheses STATE = 8 would match rows of
            // any type.
            if (null != favStates && favStates.length > 0) {
                if (null == entityClass) {
                    query.where();
                } else {
                    query.and().token("(");
                }

                for (int i = 0; i < favStates.length; i++) {
                    query.columnEquals(getTableName(), "STATE", favStates[i].toString());
                    if (i < favStates.length - 1) {
                        query.or();
                    }
                }

                if (null != entityClass) {
                    query.token(")");
                }
            }

            if (favState > 0) {
                query.limitTo(favState);
            }

            return query.build();
        }

        /**
         * All favourites of the type, without those whose content entity has flag 2048 set.
         */
        public static SqlQuery selectTypeWithAttachments(Class entityClass) {
            return buildSelectQuery(-1, entityClass, null, true);
        }

        /**
         * One row with two counts for the type: CHECK_CNT for STATE bit 4 and COMPL_CNT for bit 8,
         * both optionally limited to themes under rootId. Each count subquery is wrapped in
         * parentheses so it can act as a column.
         */
        public static SqlQuery buildCountsQuery(Class entityClass, String rootId) {
            final SqlBuilder query = new SqlBuilder().select()
                    .token("(");
            buildCountSelect(query, entityClass, 4, rootId).token(")").alias("CHECK_CNT")
                    .token(",").token("(");
            buildCountSelect(query, entityClass, 8, rootId).token(")").alias("COMPL_CNT");

            return query.build();
        }

        /**
         * The type is fixed to NETWORKER, whose string is networker; MODIFIED is stamped with the
         * current UTC time.
         */
        public static SqlQuery updateNetworkerTitle(String entityId, String title) {
            return new StatementBuilder().updateTable(getTableName())
                    .set(new String[]{"MODIFIED", "TITLE"}, new String[]{AppUtils.formatUtcNow(), title}).getBuilder().where()
                    .columnEquals(getTableName(), "ENTITY_ID", entityId).and()
                    .columnEquals(getTableName(), "ENTITY_TYPE",
                            EntityType.NETWORKER.toString()).build();
        }

        /**
         * S_ORDER is the primary key, so the new value must not belong to another row, or the
         * update breaks the uniqueness constraint.
         */
        public static SqlQuery updateOrder(String entityId, Class entityClass, int s_order) {
            return new StatementBuilder().updateTable(getTableName())
                    .set(new String[]{"MODIFIED", "S_ORDER"}, new String[]{AppUtils.formatUtcNow(), Integer.toString(s_order)}).getBuilder().where()
                    .columnEquals(getTableName(), "ENTITY_ID", entityId).and()
                    .columnEquals(getTableName(), "ENTITY_TYPE", EntityType.fromClass(entityClass).toString()).build();
        }

        /**
         * Only a null lastModified falls back to the current time; an empty string is stored as
         * given, unlike in buildInsertFavourite.
         */
        public static SqlQuery updateFavourite(String entityId, final Class entityClass, String title, Integer state, String lastModified) {
            return new StatementBuilder().updateTable(getTableName())
                    .set(new String[]{"MODIFIED", "STATE", "TITLE"},
                            new String[]{null == lastModified ? AppUtils.formatUtcNow() : lastModified, state.toString(), title}).getBuilder().where()
                    .columnEquals(getTableName(), "ENTITY_ID", entityId).and()
                    .columnEquals(getTableName(), "ENTITY_TYPE", EntityType.fromClass(entityClass).toString()).build();
        }

        /**
         * True only when the main database has FIRMEN_FAV_MAPPING and it holds at least one row;
         * an empty table counts as no mapping.
         */
        private static boolean hasOldFavouriteTable() {
            boolean hasOldFavouriteMapping = DatabaseHolder.INSTANCE.hasTable("FIRMEN_FAV_MAPPING");
            if (hasOldFavouriteMapping) {
                final SqlBuilder query = new SqlBuilder().select().countAll().from().token("FIRMEN_FAV_MAPPING");

                long count = Database.getInstance().queryForLong(query.toString(), null);
                return count > 0;
            }
            return false;
        }

        /**
         * Qualifies the column with the FAVOURITES table name, as buildFavStateQuery needs for its
         * STATE subquery.
         */
        public static String qualifiedColumn(final String s) {
            return CursorHelper.qualify("FAVOURITES", s);
        }
    }
}

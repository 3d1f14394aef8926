/*
 * Records which entity each downloaded resource came from, in a table of the attached favourites
 * database, and removes the file and the row together. init has to run before any other method,
 * because it creates this table and the BOOKS table of DownloadsManager. addLink and addItem take
 * different entity types, and both funnel into insert.
 */
package app.oauth;

import app.db.Database;
import app.download.FileItem;
import app.exhibit.Exhibit;
import app.favourites.EntityType;
import app.model.FlaggedEntity;

import java.io.File;

/**
 * The documents downloaded from detail pages: table DOWNLOADS in the favourites DB, one row per downloaded resource
 * (EXTERNE_RESSOURCEN.ID) and the entity whose page it was downloaded from.
 */
public final class DownloadsDatabase {

    /**
     * Qualified with the FAVOURITE_DB schema, so every statement here needs that database
     * attached.
     */
    public static final String TABLE = "FAVOURITE_DB.DOWNLOADS";

    private static DownloadsDatabase instance;

    /**
     * Lazily created singleton; synchronized so that concurrent first calls share one instance.
     */
    public static synchronized DownloadsDatabase getInstance() {
        if (instance == null) {
            instance = new DownloadsDatabase();
        }
        return instance;
    }

    // Needs the favourites DB attached (SyncManager.startSync)
    public void init() {
        // The composite key lets one resource be linked from several entities, with one row per
        // pair.
        Database.getInstance().exec("CREATE TABLE IF NOT EXISTS " + TABLE + " (RESOURCE_ID TEXT NOT NULL, "
                + "ENTITY_ID TEXT NOT NULL, ENTITY_TYPE TEXT, MODIFIED INTEGER, PRIMARY KEY (RESOURCE_ID, ENTITY_ID));");
        Database.getInstance().exec("CREATE TABLE IF NOT EXISTS " + DownloadsManager.TABLE + " (ISBN TEXT PRIMARY KEY "
                + "NOT NULL, TITLE TEXT, AUTHOR TEXT, PUBLISHER TEXT, MODIFIED INTEGER);");
    }

    public void addLink(String resourceId, FlaggedEntity item) {
        // The entity type is derived from the item's class; a null type is stored as NULL.
        insert(resourceId, item.getId(), EntityType.fromClass(item.getType()));
    }

    public void addItem(String resourceId, Exhibit entry) {
        insert(resourceId, entry.getId(), entry.getType());
    }

    private void insert(String resourceId, String entityId, EntityType entityType) {
        // INSERT OR REPLACE means a repeated download of the same resource and entity pair
        // overwrites its row and refreshes MODIFIED, in epoch milliseconds, instead of failing on
        // the key.
        Database.getInstance().execWithArgs("INSERT OR REPLACE INTO " + TABLE
                + " (RESOURCE_ID, ENTITY_ID, ENTITY_TYPE, MODIFIED) VALUES (?, ?, ?, ?);", new String[]{resourceId,
                entityId, entityType != null ? entityType.toString() : null, Long.toString(System.currentTimeMillis())});
    }

    // The downloaded file of the item, or null if it is gone
    public File findFile(FileItem item) {
        String path = item.getPath();
        if (path == null) {
            return null;
        }
        File file = new File(path);
        return file.exists() ? file : null;
    }

    /**
     * Deletes the file if it still exists, then deletes the row in every case. The row is keyed by
     * the item's id as RESOURCE_ID together with its entity id.
     */
    public void removeFile(FileItem item) {
        File file = findFile(item);
        if (file != null) {
            file.delete();
        }
        Database.getInstance().execWithArgs("DELETE FROM " + TABLE + " WHERE RESOURCE_ID = ? AND ENTITY_ID = ?;",
                new String[]{item.getId(), item.getEntityId()});
    }

    public long countDownloads() {
        // Counts rows, not files on disk.
        return Database.getInstance().queryForLong("SELECT COUNT(*) FROM " + TABLE + ";", new String[0]);
    }
}

/*
 * Holds one downloaded document as a list item: its resource id, the entity it came from, and the
 * fields needed to name and locate the file. FileItemRepository creates one per joined row and
 * fills it through loadFromCursor, and the copy constructor duplicates every field for copy().
 * Title and file name fall back step by step, and the path goes through Download.localPath, so it
 * points at the same file the download wrote.
 */
package app.download;

import android.database.Cursor;
import android.text.TextUtils;

import app.favourites.EntityType;
import app.model.BaseEntity;
import app.model.Item;
import app.util.AppUtils;

/**
 * A downloaded document (row of DownloadsDatabase's DOWNLOADS joined with its EXTERNE_RESSOURCEN row) and the
 * entity whose page it was downloaded from.
 */
public class FileItem extends BaseEntity {

    private String entityId;
    private String entityType;
    private String title;
    private String fileName;
    private String url;
    private String mediaUri;

    public FileItem() {
    }

    protected FileItem(FileItem item) {
        super(item);
        this.entityId = item.entityId;
        this.entityType = item.entityType;
        this.title = item.title;
        this.fileName = item.fileName;
        this.url = item.url;
        this.mediaUri = item.mediaUri;
    }

    public FileItem loadFromCursor(Cursor cursor) {
        // The resource id becomes the inherited item id, the same value FileItemRepository's
        // detail query matches on.
        itemId = AppUtils.getStringColumn(cursor, "RESOURCE_ID");
        entityId = AppUtils.getStringColumn(cursor, "ENTITY_ID");
        entityType = AppUtils.getStringColumn(cursor, "ENTITY_TYPE");
        title = AppUtils.getStringColumn(cursor, "TITEL");
        fileName = AppUtils.getStringColumn(cursor, "DATEINAME");
        url = AppUtils.getStringColumn(cursor, "URL");
        mediaUri = AppUtils.getStringColumn(cursor, "VORSCHAU");
        // Returns this so that the repository can create and fill an item in one expression.
        return this;
    }

    public String getEntityId() {
        return entityId;
    }

    /** The class of the entity the document belongs to, or null if its type is unknown. */
    public Class getEntityClass() {
        // An empty type, or a name that EntityType.fromName rejects with a runtime exception, both
        // give null instead of an error.
        if (TextUtils.isEmpty(entityType))
            return null;
        try {
            return EntityType.fromName(entityType).getEntityClass();
        } catch (RuntimeException e) {
            return null;
        }
    }

    @Override
    public String getTitle() {
        // Title first, then the file name, which getFileName never returns as null.
        return !TextUtils.isEmpty(title) ? title : getFileName();
    }

    public String getFileName() {
        if (!TextUtils.isEmpty(fileName))
            return fileName;
        // Without a stored name, the last part of the local path is used, which localPath took
        // from the url; with no path either, the result is empty text.
        String path = getPath();
        return path != null ? new java.io.File(path).getName() : "";
    }

    public String getPath() {
        return Download.localPath(fileName, url);
    }

    /** The thumbnail of the document. */
    public String getMediaUri() {
        return mediaUri;
    }

    @Override
    public Item copy() {
        return new FileItem(this);
    }
}

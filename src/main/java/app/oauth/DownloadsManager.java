/*
 * Stores and removes books looked up by ISBN in the BOOKS table of the favourites database, one
 * row per ISBN.
 */
package app.oauth;

import app.book.BookInfo;
import app.db.Database;

/**
 * The books the user looked up by ISBN: table BOOKS in the favourites DB (created by DownloadsDatabase.init).
 */
public final class DownloadsManager {

    public static final String TABLE = "FAVOURITE_DB.BOOKS";

    private static DownloadsManager instance;

    /**
     * Lazily created singleton; synchronized for concurrent first calls.
     */
    public static synchronized DownloadsManager getInstance() {
        if (instance == null) {
            instance = new DownloadsManager();
        }
        return instance;
    }

    public void addEntry(BookInfo book) {
        // INSERT OR REPLACE keyed on ISBN: looking up the same book again overwrites title, author
        // and publisher and refreshes MODIFIED.
        Database.getInstance().execWithArgs("INSERT OR REPLACE INTO " + TABLE
                + " (ISBN, TITLE, AUTHOR, PUBLISHER, MODIFIED) VALUES (?, ?, ?, ?, ?);", new String[]{book.getIsbn(),
                book.getTitle(), book.getAuthor(), book.getPublisher(), Long.toString(System.currentTimeMillis())});
    }

    public void removeEntry(BookInfo book) {
        // Only the ISBN is used to match the row.
        Database.getInstance().execWithArgs("DELETE FROM " + TABLE + " WHERE ISBN = ?;", new String[]{book.getIsbn()});
    }
}

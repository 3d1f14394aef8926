/*
 * Holds a looked-up book and keeps its ISBN in the inherited item id rather than in a separate
 * field. fromCursor builds a book from a row, and copy rebuilds one from the same four values.
 */
package app.book;

import android.database.Cursor;

import app.db.CursorHelper;
import app.model.BaseEntity;
import app.model.Item;

/**
 * A book looked up by its ISBN (row of DownloadsManager's BOOKS).
 */
public class BookInfo extends BaseEntity {

    private String title;
    private String author;
    private String publisher;

    public BookInfo(String isbn, String title, String author, String publisher) {
        this.itemId = isbn;
        this.title = title;
        this.author = author;
        this.publisher = publisher;
    }

    public static BookInfo fromCursor(Cursor cursor) {
        // Each column falls back to an empty string as given here, so a mapped book does not rely
        // on every column being present.
        return new BookInfo(CursorHelper.getString(cursor, "ISBN", ""), CursorHelper.getString(cursor, "TITLE", ""),
                CursorHelper.getString(cursor, "AUTHOR", ""), CursorHelper.getString(cursor, "PUBLISHER", ""));
    }

    public String getIsbn() {
        // The ISBN is read back from itemId, so changing the id changes the ISBN.
        return itemId;
    }

    @Override
    public String getTitle() {
        return title;
    }

    public String getAuthor() {
        return author;
    }

    public String getPublisher() {
        return publisher;
    }

    @Override
    public Item copy() {
        // The strings are immutable, so sharing them still gives an independent copy.
        return new BookInfo(itemId, title, author, publisher);
    }
}

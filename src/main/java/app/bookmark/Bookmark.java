package app.bookmark;

import android.database.Cursor;

import app.model.FlaggedEntity;
import app.model.Item;
import app.oauth.SyncManager;
import app.util.AppUtils;

/**
 * A bookmarked page: a content page (HTMLPAGES row) or a web page the visitor bookmarked; its id is its url.
 */
public class Bookmark extends FlaggedEntity {

  /** The columns of HTMLPAGES. */
  public static final class PageColumns {
    public static final String ID = "ID";
    public static final String TITLE = "TITEL";
    public static final String URL = "URL";
  }

  protected String label = "";
  protected String url = "";

  public Bookmark() {
  }

  public Bookmark(String label, String url) {
    this.label = label;
    this.url = url;
    this.itemId = url;
  }

  protected Bookmark(Bookmark bookmark) {
    super(bookmark);
    this.label = bookmark.label;
    this.url = bookmark.url;
  }

  public Bookmark loadFromCursor(Cursor cursor) {
    this.label = AppUtils.getStringColumn(cursor, PageColumns.TITLE);
    this.url = AppUtils.getStringColumn(cursor, PageColumns.URL);
    this.itemId = url;
    return this;
  }

  @Override
  public String getTitle() {
    return label;
  }

  public String getLabel() {
    return label;
  }

  public String getUrl() {
    return url;
  }

  /** The favourite state bits of the bookmark (4 = favourite, 2 = deleted). */
  public int getStatus() {
    return SyncManager.getInstance().getStateOf(this);
  }

  @Override
  public boolean isTemporary() {
    return true;
  }

  @Override
  public Item copy() {
    return new Bookmark(this);
  }
}

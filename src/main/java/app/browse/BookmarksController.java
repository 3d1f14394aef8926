/*
 * Supplies a favourites list of Bookmark entries: the superclass gets the stored favourite sort
 * for Bookmark at construction, loadData builds a flat result from a BookmarkQuery, and a tapped
 * bookmark resolves to its link target Uri.
 */
package app.browse;

import android.net.Uri;

import app.bookmark.Bookmark;
import app.bookmark.BookmarkQuery;
import app.filter.FilterState;
import app.model.Item;
import app.oauth.SyncManager;
import app.query.QueryResult;
import app.sorting.LoadFlag;
import app.util.AppUris;

public class BookmarksController extends FavoritesFragment {

	public BookmarksController(Uri uri, ViewCallback listener) {
		super(uri, listener, SyncManager.getInstance().getFavSort(Bookmark.class));
	}

	@Override
	public Class getItemClass() {
		return Bookmark.class;
	}

	@Override
	protected QueryResult loadData(FilterState filters,
			LoadFlag sortOrder, String alphaFilter) throws Exception {

		// The caller's sortOrder is passed through unchanged, with flat mode and no extra filter
		// or comparator.
		return createSorter(new BookmarkQuery(), sortOrder, QueryResult.MODE_FLAT, null,
				null);
	}

	@Override
	public Uri getItemUri(Item item) {
		if (item instanceof Bookmark) {
			return AppUris.linkTargetUri((Bookmark) item);
		}

		// Any item that is not a Bookmark gives null.
		return null;
	}
}

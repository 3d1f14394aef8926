/*
 * Lists NewsItem favourites from a NewsQuery in sectioned mode, in the stored favourite order for
 * NewsItem with a TitleSorter as comparator, and maps a tapped news item to an exhibition Uri
 * built from its UUID.
 */
package app.browse;

import android.net.Uri;

import app.filter.FilterState;
import app.model.Item;
import app.news.NewsItem;
import app.news.NewsQuery;
import app.oauth.SyncManager;
import app.query.QueryResult;
import app.sorting.LoadFlag;
import app.sorting.TitleSorter;
import app.util.AppUris;

class InfosController extends FavoritesFragment {

	public InfosController(Uri uri, ViewCallback listener) {
		super(uri, listener, SyncManager.getInstance().getFavSort(NewsItem.class));
	}

	@Override
	public Class getItemClass() {
		return NewsItem.class;
	}

	@Override
	protected QueryResult loadData(FilterState filters,
			LoadFlag sortOrder, String alphaFilter) throws Exception {

		// The fifth argument supplies the TitleSorter, where most other controllers here pass
		// null.
		return createSorter(new NewsQuery(), SyncManager.getInstance()
						.getFavSort(NewsItem.class),
				QueryResult.MODE_SECTIONED, null, new TitleSorter());
	}

	@Override
	public Uri getItemUri(Item item) {
		if (item instanceof NewsItem) {
			return AppUris.exhibitionUri(item.getUuid());
		}
		return null;
	}
}

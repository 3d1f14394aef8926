/*
 * Lists the themes under the root given by the Uri's rootId query parameter, in flat mode and the
 * stored favourite order for Theme, and opens a tapped theme through a lobby Uri built from its
 * UUID and title.
 */
package app.browse;

import android.net.Uri;

import app.entity.RootThemeQuery;
import app.entity.Theme;
import app.filter.FilterState;
import app.model.Item;
import app.oauth.SyncManager;
import app.query.QueryResult;
import app.sorting.LoadFlag;
import app.util.AppUris;

class ThemesController extends FavoritesFragment {

	public ThemesController(Uri uri, ViewCallback listener) {
		super(uri, listener, SyncManager.getInstance().getFavSort(Theme.class));
	}

	@Override
	public Class getItemClass() {
		return Theme.class;
	}

	@Override
	protected QueryResult loadData(FilterState filters,
			LoadFlag sortOrder, String alphaFilter) throws Exception {
		return createSorter(
				new RootThemeQuery(uri.getQueryParameter("rootId")),
				SyncManager.getInstance().getFavSort(Theme.class),
				QueryResult.MODE_FLAT, null, null);
	}

	@Override
	public Uri getItemUri(Item item) {
		// Casts without a type check, so every item reaching this method must be a Theme.
		final Theme theme = (Theme) item;
		return AppUris.lobbyUri(theme.getUuid(),
				theme.getTitleText());
	}
}

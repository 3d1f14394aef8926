/*
 * Lists Company favourites from a CompanyQuery in sectioned mode and opens a tapped company by its
 * UUID. It also manages a high_favs menu entry whose visibility follows whether NavigationManager
 * holds any favourites. Choosing that entry builds a Uri from the id of NavigationManager's
 * current item.
 */
package app.browse;

import android.net.Uri;
import android.view.Menu;
import android.view.MenuItem;

import app.company.Company;
import app.company.CompanyQuery;
import app.filter.FilterState;
import app.model.Item;
import app.oauth.NavigationManager;
import app.oauth.SyncManager;
import app.query.QueryResult;
import app.sorting.LoadFlag;
import app.util.AppUris;

import de.teldatix.android.eyeguidecf.R;

class CompaniesController extends FavoritesFragment {

	public CompaniesController(Uri uri, ViewCallback listener) {
		super(uri, listener, SyncManager.getInstance().getFavSort(Company.class));
	}

	@Override
	public Class getItemClass() {
		return Company.class;
	}

	@Override
	protected QueryResult loadData(FilterState filters,
			LoadFlag sortOrder, String alphaFilter) throws Exception {
		// Sorting comes from the stored favourite order for Company, read at each load, not from
		// the sortOrder argument.
		return createSorter(new CompanyQuery(), SyncManager.getInstance()
						.getFavSort(Company.class), QueryResult.MODE_SECTIONED, null,
				null);
	}

	@Override
	public Uri getMenuUri(int itemId) {
		if (itemId == R.id.high_favs) {
			final NavigationManager manager = NavigationManager.getInstance();
			// getCurrentItem is dereferenced without a check, so this entry needs
			// NavigationManager to have a current item.
			return AppUris.highFavsUri(manager.getCurrentItem().getId());
		}

		return super.getMenuUri(itemId);
	}

	@Override
	public Uri getItemUri(Item item) {
		if (item instanceof Company) {
			return AppUris.eventUri(item.getUuid());
		}
		return null;
	}

	@Override
	public void createMenu(Menu menu) {
		super.createMenu(menu);
		MenuItem highFavs = menu.findItem(R.id.high_favs);

		// The entry is added the first time favourites exist and is only shown or hidden on later
		// rebuilds, so repeated createMenu calls do not add it twice.
		if (NavigationManager.getInstance().hasItems(NavigationManager.ListKind.FAVOURITES)) {
			if (highFavs != null) {
				highFavs.setVisible(true);
			} else {
				highFavs = menu.add(0, R.id.high_favs, 0,
						R.string.search_high_favs);
				highFavs.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
				highFavs.setIcon(R.drawable.ic_high_favs);
				highFavs.setVisible(true);
			}
		} else if (highFavs != null) {
			highFavs.setVisible(false);
		}
	}
}

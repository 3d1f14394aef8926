/*
 * Lists favourite lectures from a FavouritesProvider repository, grouped into sections by a
 * DateSectionComparator and ordered by the stored favourite sort for Lecture. It adds an online
 * support menu entry whose selection resolves to the support Uri. Taps are resolved by
 * AppUris.uriForEntry for any item type, without an instanceof check.
 */
package app.browse;

import android.net.Uri;
import android.view.Menu;
import android.view.MenuItem;

import app.agenda.Lecture;
import app.agenda.FavouritesProvider;
import app.filter.FilterState;
import app.model.Item;
import app.model.Repository;
import app.oauth.SyncManager;
import app.query.QueryResult;
import app.sorting.DateSectionComparator;
import app.sorting.LoadFlag;
import app.util.AppUris;

import de.teldatix.android.eyeguidecf.R;

class LecturesController extends FavoritesFragment {

	public LecturesController(Uri uri, ViewCallback listener) {
		super(uri, listener, SyncManager.getInstance().getFavSort(Lecture.class));
	}

	/**
	 * A new repository instance is created on every loadData call.
	 */
	private Repository createRepository() {
		return new FavouritesProvider();
	}

	@Override
	public Class getItemClass() {
		return Lecture.class;
	}

	@Override
	protected QueryResult loadData(FilterState filters,
			LoadFlag sortOrder, String alphaFilter) throws Exception {

		// The sortOrder argument is not used; the stored favourite order for Lecture is read at
		// each load.
		return createSorter(createRepository(), SyncManager.getInstance()
				.getFavSort(Lecture.class),  QueryResult.MODE_SECTIONED, null,
				new DateSectionComparator(false));
	}

	@Override
	public Uri getMenuUri(int itemId) {
		// Handled before the superclass, so the support entry never reaches super.getMenuUri.
		if (itemId == R.id.online_support) {
			return AppUris.supportUri();
		}
		return super.getMenuUri(itemId);
	}

	@Override
	public Uri getItemUri(Item item) {
		return AppUris.uriForEntry(item);
	}

	@Override
	public void createMenu(Menu menu) {
		super.createMenu(menu);
		// createMenu can run more than once on the same menu; returning early keeps the support
		// entry from being added twice.
		if (menu.findItem(R.id.online_support) != null) {
			return;
		}
		MenuItem support = menu.add(0, R.id.online_support, 0,
				R.string.onlineSupport);
		support.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
		support.setIcon(R.drawable.ic_support);
		support.setVisible(true);
	}
}

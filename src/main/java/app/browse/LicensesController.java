/*
 * Lists Group entries from a GroupQuery in sectioned mode under a fixed S_ORDER_NUMERICS_FIRST
 * order. Resolving a tapped group records an entity view with AnalyticsTracker before returning
 * the group's Uri.
 */
package app.browse;

import android.net.Uri;

import app.filter.FilterState;
import app.group.Group;
import app.group.GroupQuery;
import app.model.Item;
import app.query.QueryResult;
import app.sorting.LoadFlag;
import app.util.AnalyticsTracker;
import app.util.AppUris;

class LicensesController extends FavoritesFragment {

	public LicensesController(Uri uri, ViewCallback listener) {
		super(uri, listener);
	}

	@Override
	public Class getItemClass() {
		return Group.class;
	}

	@Override
	protected QueryResult loadData(FilterState filters,
			LoadFlag sortOrder, String alphaFilter) throws Exception {

		// Ignores the sortOrder argument; the same flag is the only one getSortOrders offers.
		return createSorter(new GroupQuery(), LoadFlag.S_ORDER_NUMERICS_FIRST,
				QueryResult.MODE_SECTIONED, null, null);
	}

	@Override
	public LoadFlag[] getSortOrders() {
		return new LoadFlag[] { LoadFlag.S_ORDER_NUMERICS_FIRST };
	}

	@Override
	public Uri getItemUri(Item item) {
		if (item instanceof Group) {
			// Tracking happens inside getItemUri, so each call for a Group is recorded, before the
			// Uri is built.
			AnalyticsTracker.getInstance().trackEntityView((Group) item);
			return AppUris.groupUri((Group) item);
		}
		return null;
	}
}

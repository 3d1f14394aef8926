/*
 * Lists Job entries from a JobQuery in sectioned mode under a fixed S_ORDER_NUMERICS_FIRST order
 * and opens a tapped job through a page Uri built from its UUID.
 */
package app.browse;

import android.net.Uri;

import app.filter.FilterState;
import app.job.Job;
import app.job.JobQuery;
import app.model.Item;
import app.query.QueryResult;
import app.sorting.LoadFlag;
import app.util.AppUris;

class JobsController extends FavoritesFragment {

	public JobsController(Uri uri, ViewCallback listener) {
		super(uri, listener);
	}

	@Override
	public Class getItemClass() {
		return Job.class;
	}

	@Override
	protected QueryResult loadData(FilterState filters,
			LoadFlag sortOrder, String alphaFilter) throws Exception {

		// The fixed flag ignores the sortOrder argument; getSortOrders offers the same single
		// flag, so the offered and applied orders agree.
		return createSorter(
				new JobQuery(),
				LoadFlag.S_ORDER_NUMERICS_FIRST,
				QueryResult.MODE_SECTIONED, null,
				null);
	}

	@Override
	public LoadFlag[] getSortOrders() {
		return new LoadFlag[] { LoadFlag.S_ORDER_NUMERICS_FIRST };
	}

	@Override
	public Uri getItemUri(Item item) {
		if (item instanceof Job) {
			return AppUris.pageIdUri(item.getUuid());
		}
		return null;
	}
}

/*
 * Lists Vehicle favourites from a VehicleRepository in sectioned mode, in the stored favourite
 * order for Vehicle, and opens a tapped vehicle through a poll Uri built from its id.
 */
package app.browse;

import android.net.Uri;

import app.filter.FilterState;
import app.model.Item;
import app.oauth.SyncManager;
import app.query.QueryResult;
import app.sorting.LoadFlag;
import app.util.AppUris;
import app.vehicle.Vehicle;
import app.vehicle.VehicleRepository;

class VehiclesController extends FavoritesFragment {

	public VehiclesController(Uri uri, ViewCallback listener) {
		super(uri, listener,SyncManager.getInstance().getFavSort(Vehicle.class));
	}

	@Override
	public Class getItemClass() {
		return Vehicle.class;
	}

	@Override
	protected QueryResult loadData(FilterState filters,
			LoadFlag sortOrder, String alphaFilter) throws Exception {

		// The sortOrder argument is not used; the stored order is read at each load.
		return createSorter(new VehicleRepository(), SyncManager.getInstance()
				.getFavSort(Vehicle.class), QueryResult.MODE_SECTIONED, null, null);
	}

	@Override
	public Uri getItemUri(Item item) {
		// Items that are not a Vehicle give null.
		if (item instanceof Vehicle) {
			return AppUris.pollUri(item.getId());
		}
		return null;
	}
}

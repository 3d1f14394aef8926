/*
 * Lists vehicles, reading either the whole vehicle table or, when a filter is set, the filter's
 * vehicle source. Only the configured default sort order is offered. Tapping a vehicle opens its
 * poll uri.
 */
package app.browse;

import android.net.Uri;

import app.featureconfig.FeatureConfig;
import app.filter.FilterState;
import app.util.AppUris;
import app.model.Item;
import app.sorting.LoadFlag;
import app.vehicle.Vehicle;
import app.vehicle.VehicleTable;

/**
 * Liste mit allen vehicles
 */
public class ItemListPage extends FilteredListLoader {
    public ItemListPage(Uri uri, ViewCallback cb) {
        super(uri, cb);
    }

    @Override
    public Class getItemClass() {
        return Vehicle.class;
    }

    @Override
    protected ItemsLoader loadData(FilterState filter, LoadFlag sortOrder, String query) throws Exception {
        ItemsLoader loader = new ItemsLoader(false);
        // An empty filter shows every vehicle. Otherwise the filter supplies the source, and the
        // full table is not added.
        if (FilterState.isEmptyFilter(filter))
            loader.addSource(new VehicleTable(), sortOrder, true, this);
        else
            loader.addSource(filter.getSource(Vehicle.class), sortOrder, true, this);
        return loader;
    }

    @Override
    public LoadFlag[] getSortOrders() {
        return new LoadFlag[]{FeatureConfig.DEFAULT_SORT_ORDER};
    }

    @Override
    public Uri getItemUri(Item item) {
        if (item instanceof Vehicle) {
            // Vehicles open by id. Any other item has no target.
            return AppUris.pollUri(item.getId());
        }
        return null;
    }
}

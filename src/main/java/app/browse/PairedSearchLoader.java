/*
 * Lists results of a product query over two keys given at construction, through a DataLoader
 * created with true and observed by this loader with empty callbacks. A Vehicle item resolves to a
 * poll URI and a ProductEntity to an exhibitor URI, both from the item id; other items get none.
 */
package app.browse;

import android.net.Uri;

import java.util.List;

import app.model.Item;
import app.model.Repository;
import app.sorting.LoadFlag;
import app.util.AppUris;
import app.vehicle.Vehicle;
import app.product.PairedProductQuery;
import app.product.ProductEntity;
import app.filter.FilterState;

final class PairedSearchLoader extends BaseController implements DataObserver {
    private final String firstKey;
    private final String secondKey;

    @Override
    public Class getItemClass() {
        return ProductEntity.class;
    }

    @Override
    public void onCacheLoaded(List list) {
    }

    @Override
    public void onItemsLoaded(Repository repository, List list) {
    }

    @Override
    public void onPostLoad(List list) {
    }

    public PairedSearchLoader(String str, String str2, Uri uri, ViewCallback viewCallback) {
        super(uri, viewCallback);
        this.firstKey = str;
        this.secondKey = str2;
    }

    @Override
    protected DataRequest loadData(FilterState filterState, LoadFlag loadFlag, String str) throws Exception {
        // The query receives secondKey first and firstKey second, the reverse of the constructor's
        // order.
        return new DataLoader(true).addSource(new PairedProductQuery(this.secondKey, this.firstKey), loadFlag, true, this);
    }

    @Override
    public Uri getItemUri(Item item) {
        // Vehicle is tested before ProductEntity, so an item that is both gets the poll URI.
        if (item instanceof Vehicle) {
            return AppUris.pollUri(item.getId());
        }
        if (item instanceof ProductEntity) {
            return AppUris.exhibitorIdUri(item.getId());
        }
        return null;
    }
}

/*
 * Lists BrandEntity favourites from a BrandsQuery in sectioned mode and maps a tapped brand to a
 * Uri built from its UUID.
 */
package app.browse;

import android.net.Uri;

import app.brand.BrandEntity;
import app.brand.BrandsQuery;
import app.filter.FilterState;
import app.model.Item;
import app.oauth.SyncManager;
import app.query.QueryResult;
import app.sorting.LoadFlag;
import app.util.AppUris;

class BrandsController extends FavoritesFragment {

    public BrandsController(Uri uri, ViewCallback listener) {
        super(uri, listener, SyncManager.getInstance()
                .getFavSort(BrandEntity.class));
    }

    @Override
    public Class getItemClass() {
        return BrandEntity.class;
    }

    @Override
    protected QueryResult loadData(FilterState filters, LoadFlag sortOrder,
                                   String alphaFilter) throws Exception {

        // The stored favourite sort for BrandEntity is read again at each load in place of the
        // sortOrder argument, so that argument has no effect here.
        return createSorter(
                new BrandsQuery(),
                SyncManager.getInstance().getFavSort(BrandEntity.class),
                QueryResult.MODE_SECTIONED, null, null);
    }

    @Override
    public Uri getItemUri(Item item) {
        // Only BrandEntity items resolve; any other item gives null.
        if (item instanceof BrandEntity) {
            return AppUris.mapIdUri(item.getUuid());
        }
        return null;
    }
}

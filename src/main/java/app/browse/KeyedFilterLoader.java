/*
 * Lists ProductEntity results of a product query built from the key and the Boolean given at
 * construction, through a DataLoader created with true. The loader observes its own source, but
 * all observer callbacks are empty. Only ProductEntity items resolve to a URI, an exhibitor URI
 * from their id.
 */
package app.browse;

import android.net.Uri;

import java.util.List;

import app.model.Item;
import app.model.Repository;
import app.sorting.LoadFlag;
import app.util.AppUris;
import app.product.KeyedProductQuery;
import app.product.ProductEntity;
import app.filter.FilterState;

class KeyedFilterLoader extends BaseController implements DataObserver {
    /**
     * A boxed Boolean, so it may be null; it is passed to the query as is.
     */
    Boolean enabled;
    protected final String key;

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

    public KeyedFilterLoader(String str, Boolean bool, Uri uri, ViewCallback viewCallback) {
        super(uri, viewCallback);
        this.key = str;
        this.enabled = bool;
    }

    @Override
    protected DataRequest loadData(FilterState filterState, LoadFlag loadFlag, String str) throws Exception {
        // A fresh query is built on every load; the filter state, sort flag and string arguments
        // do not change it.
        return new DataLoader(true).addSource(new KeyedProductQuery(this.key, this.enabled), loadFlag, true, this);
    }

    @Override
    public Uri getItemUri(Item item) {
        if (item instanceof ProductEntity) {
            return AppUris.exhibitorIdUri(item.getId());
        }
        return null;
    }
}

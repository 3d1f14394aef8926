/*
 * Lists ProductEntity items and decides, from each load, whether filtering is offered. hasMore is
 * set in onItemsLoaded and may be cleared in onPostLoad. createDefaultFilter and isFilterEnabled
 * both read it, so the filter UI follows the last load. When date sorting is enabled in the
 * application singleton, a DATETIME sort order is added and a SortKeyComparator is given to the
 * sorted sources.
 */
package app.browse;

import android.net.Uri;

import de.teldatix.android.eyeguidecf.EyeGuideCFApp;

import java.util.List;

import app.entity.TypedThemeQuery;
import app.featureconfig.FeatureConfig;
import app.model.Item;
import app.model.Repository;
import app.model.ViewMode;
import app.sorting.LoadFlag;
import app.sorting.SortKeyComparator;
import app.util.AppUris;
import app.product.AllProducts;
import app.product.FilteredProducts;
import app.product.ProductEntity;
import app.filter.FilterState;

class FilteredListLoader extends BaseListFragment implements DataObserver {
    /**
     * Whether filtering is offered. It starts false until a load sets it.
     */
    boolean hasMore;
    private final SortKeyComparator cache;

    @Override
    public Class getItemClass() {
        return ProductEntity.class;
    }

    @Override
    public void onCacheLoaded(List list) {
    }

    public FilteredListLoader(Uri uri, ViewCallback viewCallback) {
        super(uri, viewCallback);
        // The comparator is fixed at construction; with date sort disabled, the sorted sources
        // receive null.
        this.cache = EyeGuideCFApp.getInstance().isDateSortEnabled() ? new SortKeyComparator() : null;
    }

    @Override
    public void onItemsLoaded(Repository repository, List list) {
        // A filtered-products repository always enables filtering; any other repository needs at
        // least 10 items. For example, 9 items gives false and 10 gives true. A null list would
        // throw here.
        this.hasMore = repository instanceof FilteredProducts ? true : list.size() >= 10;
    }

    @Override
    protected FilterState createDefaultFilter() {
        if (this.hasMore) {
            return new FilterState();
        }
        return null;
    }

    @Override
    protected DataLoader loadData(FilterState filterState, LoadFlag loadFlag, String str) throws Exception {
        Integer num = ItemLoader.MODE_SECTIONED;
        DataLoader dataLoader = new DataLoader(false);
        // An empty filter loads all products; otherwise the filter's source for ProductEntity is
        // used. Both are sectioned and observed by this loader.
        if (FilterState.isEmptyFilter(filterState)) {
            dataLoader.addSortedSource(new AllProducts(), loadFlag, num, this, this.cache);
        } else {
            dataLoader.addSortedSource(filterState.getFilterFor(ProductEntity.class), loadFlag, num, this, this.cache);
        }
        return dataLoader;
    }

    @Override
    public boolean isFilterEnabled() {
        return this.hasMore;
    }

    @Override
    public void onPostLoad(List list) {
        // If no product themes exist in list view, there is nothing to filter by, so filtering is
        // turned off whatever onItemsLoaded decided.
        if (new TypedThemeQuery(ProductEntity.class).load(ViewMode.LIST).size() == 0) {
            this.hasMore = false;
        }
    }

    @Override
    public LoadFlag[] getSortOrders() {
        if (EyeGuideCFApp.getInstance().isDateSortEnabled()) {
            return new LoadFlag[]{FeatureConfig.DEFAULT_SORT_ORDER, LoadFlag.DATETIME};
        }
        return super.getSortOrders();
    }

    @Override
    public Uri getItemUri(Item item) {
        if (item instanceof ProductEntity) {
            return AppUris.exhibitorIdUri(item.getId());
        }
        return null;
    }
}

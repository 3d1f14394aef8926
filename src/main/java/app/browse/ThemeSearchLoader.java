/*
 * Lists the products of one theme, the item given at construction, with a fallback search across
 * themes and a filter switched on or off by what each load returns. onItemsLoaded sets
 * useCustomAlphaFilter and filterEnabled from the config plist and the result size. onPostLoad may
 * switch filtering off and pick selectedId, and createDefaultFilter builds the filter from both.
 * loadData then chooses its queries from these values.
 */
package app.browse;

import android.net.Uri;
import android.text.TextUtils;

import de.teldatix.android.eyeguidecf.EyeGuideCFApp;

import java.util.ArrayList;
import java.util.List;

import app.entity.Theme;
import app.entity.ThemeQuery;
import app.entity.TypedThemeQuery;
import app.featureconfig.FeatureConfig;
import app.model.Item;
import app.model.Repository;
import app.model.ViewMode;
import app.sorting.LoadFlag;
import app.util.AppUris;
import app.product.ProductEntity;
import app.product.ThemeProducts;
import app.filter.FilterState;

class ThemeSearchLoader extends ItemListBase implements DataObserver {
    /**
     * Starts false; only onItemsLoaded can turn it on, while onPostLoad can only turn it off.
     */
    private boolean filterEnabled = false;
    /**
     * The root theme's filter id, or its id, set as the default filter's query.
     */
    private String selectedId;

    @Override
    public Class getItemClass() {
        return ProductEntity.class;
    }

    @Override
    public void onCacheLoaded(List list) {
    }

    public ThemeSearchLoader(Theme theme, Uri uri, ViewCallback viewCallback) {
        super(theme, uri, viewCallback);
    }

    @Override
    public void onItemsLoaded(Repository repository, List list) {
        boolean z = repository instanceof ThemeProducts;
        // Searching across themes is allowed only when this theme's own products came back empty
        // and the searchInAllThemes config entry is true, which is also the default when absent.
        this.useCustomAlphaFilter = z && list.isEmpty() && EyeGuideCFApp.getInstance().getWebToursConfigPlist().getBoolean("searchInAllThemes", true);
        // Filtering needs the filterEnabled config entry, which defaults to false, plus at least
        // 10 items when the source is the theme's products. For example, 9 theme products gives
        // false, while other repositories need no count.
        this.filterEnabled = EyeGuideCFApp.getInstance().getWebToursConfigPlist().getBoolean("filterEnabled", false) && (!z || list.size() >= 10);
    }

    @Override
    protected FilterState createDefaultFilter() {
        if (!this.filterEnabled) {
            return null;
        }
        FilterState filterState = new FilterState();
        // The filter is scoped to this theme's id.
        filterState.setThemeId(this.item.getId());
        String str = this.selectedId;
        if (str != null) {
            filterState.setQuery(str);
        }
        return filterState;
    }

    @Override
    protected DataLoader loadData(FilterState filterState, LoadFlag loadFlag, String str) throws Exception {
        ThemeQuery themeQuery;
        // With cross-theme search on and non-empty alpha text, the query searches that text under
        // the resolved root theme; otherwise it loads this theme's products by UUID.
        if (this.useCustomAlphaFilter && !TextUtils.isEmpty(str)) {
            themeQuery = new ThemeQuery(ProductEntity.class, str, ThemeQuery.resolveRoot(this.item));
        } else {
            themeQuery = new ThemeQuery(this.item.getUuid(), ProductEntity.class);
        }
        // The theme query always uses the default sort order and false, whatever loadFlag is. Only
        // the second source gets loadFlag and this loader as observer, so onItemsLoaded sees that
        // source's repository.
        DataLoader dataLoader = new DataLoader(true).addFetchSource(themeQuery, FeatureConfig.DEFAULT_SORT_ORDER, false);
        if (!FilterState.isEmptyFilter(filterState)) {
            dataLoader.addSource(filterState.getFilterFor(ProductEntity.class), loadFlag, true, this);
        } else {
            dataLoader.addSource(new ThemeProducts(this.item.getUuid()), loadFlag, true, this);
        }
        return dataLoader;
    }

    @Override
    public boolean isFilterEnabled() {
        return this.filterEnabled;
    }

    @Override
    public void onPostLoad(List list) {
        boolean z = this.filterEnabled;
        // Two groups with an empty second group means the product source returned nothing, so
        // filtering is dropped. The cast assumes the entries are DataGroups.
        if (z && list.size() == 2 && ((DataGroup) list.get(1)).getItems().isEmpty()) {
            this.filterEnabled = false;
        }
        if (this.filterEnabled) {
            ArrayList<Item> load = new TypedThemeQuery(ProductEntity.class).load(ViewMode.LIST);
            // If no product themes exist in list view, there is nothing to filter by.
            if (load.size() == 0) {
                this.filterEnabled = false;
                return;
            }
            // A root id of "-1" skips the root lookup, leaving selectedId as it was.
            if (!"-1".equals(this.item.getRootId())) {
                Theme theme = (Theme) new ThemeQuery().findById(ViewMode.LIST, this.item.getRootId());
                if (theme != null) {
                    // The filter id is preferred, and the theme's own id is used when it is empty.
                    if (TextUtils.isEmpty(theme.getFilterId())) {
                        this.selectedId = theme.getId();
                    } else {
                        this.selectedId = theme.getFilterId();
                    }
                }
            }
            // If the only product theme is the one already selected, filtering offers no other
            // choice, so it is disabled.
            if (load.size() == 1 && this.selectedId != null && load.get(0).getId().equals(this.selectedId)) {
                this.filterEnabled = false;
            }
        }
    }

    @Override
    public Uri getItemUri(Item item) {
        if (item instanceof ProductEntity) {
            return AppUris.exhibitorIdUri(item.getId());
        }
        // A Theme gets a URI from its id and title text; anything that is neither a product nor a
        // theme gets null.
        if (!(item instanceof Theme)) {
            return null;
        }
        Theme theme = (Theme) item;
        return AppUris.titledIdUri(theme.getId(), theme.getTitleText());
    }
}

/*
 * Lists companies, optionally limited to the stands in the uri's "atStand" parameter and to the
 * uri's theme ids. loadData saves the chosen sort order to the "lastSortOrder" preference, and
 * defaultSortOrder reads it back as the starting order of the next page. The data comes from the
 * filter's company source if a filter is set, else from an ItemFilter over stands and themes.
 * onItemsLoaded sets filterActive, which isFilterEnabled combines with a config flag. With exactly
 * one stand and map routing enabled, list rows get two navigation buttons.
 */
package app.browse;

import android.net.Uri;
import android.text.TextUtils;
import android.view.View;

import app.featureconfig.FeatureConfig;
import app.company.CompaniesByThemeQuery;
import app.company.Company;
import app.company.ItemFilter;
import de.teldatix.android.eyeguidecf.EyeGuideCFApp;
import de.teldatix.android.eyeguidecf.R;
import app.filter.FilterState;
import app.util.AnalyticsTracker;
import app.util.AppUris;
import app.list.AbstractTreeAdapter;
import app.list.ButtonRowHolder;
import app.list.BaseItemHolder;
import app.list.ItemFactory;
import app.model.ColumnFilter;
import app.model.Item;
import app.model.Repository;
import app.oauth.NavigationManager;
import app.sorting.LoadFlag;

import java.util.List;

/**
 * Firmenliste, optional eingeschränkt auf einen Stand ("atStand") oder auf Themen
 */
class StandFilterPage extends BaseListFragment implements DataObserver, ItemFactory.ItemBoundListener {
    /**
     * Set after each load by onItemsLoaded and read by isFilterEnabled; it is false before the
     * first load.
     */
    boolean filterActive;
    private boolean countryOrder;
    /**
     * Null when "atStand" is missing or empty.
     */
    final String[] standIds;
    final String[] themeIds;

    public StandFilterPage(Uri uri, ViewCallback cb) {
        // Starts in the sort order that a previous loadData saved.
        super(uri, cb, defaultSortOrder());

        String standStr = uri.getQueryParameter("atStand");
        if (!TextUtils.isEmpty(standStr)) {
            // Several stand ids are separated by the separator character given here.
            standIds = standStr.split("\u2028");
        } else {
            standIds = null;
        }
        // Can be null; getFilterSpec and load check for this.
        themeIds = AppUris.idsFromUri(uri);

        countryOrder = FeatureConfig.isSortByCountryEnabled();
        filterActive = false;
    }

    /**
     * With no saved value, or one that LoadFlag.parse rejects with an exception, the configured
     * default sort order is returned.
     */
    public static LoadFlag defaultSortOrder() {
        String prevSort = EyeGuideCFApp.getInstance().getStringPrefOrDefault("lastSortOrder", "");
        if (!TextUtils.isEmpty(prevSort)) {
            try {
                return LoadFlag.parse(prevSort, LoadFlag.HALL_AND_S_ORDER);
            } catch (Exception e) {
                return FeatureConfig.DEFAULT_SORT_ORDER;
            }
        }
        return FeatureConfig.DEFAULT_SORT_ORDER;
    }

    @Override
    public void onItemBound(BaseItemHolder holder, View view, Item item) {
        // The handlers read standIds[0]. createItemFactory registers this listener only when there
        // is exactly one stand id, so that index exists.
        if (holder instanceof ButtonRowHolder) {
            ((ButtonRowHolder) holder).setIcons(R.drawable.btn_inbook, R.drawable.mapfinder_button_routestart);
            ((ButtonRowHolder) holder).getFirstButton().setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    Company company = (Company) item;
                    // The first button clears any existing path, sets the stand as the
                    // destination, and opens the destination only if NavigationManager resolved
                    // one.
                    if (NavigationManager.getInstance().hasPath())
                        NavigationManager.getInstance().reset();
                    NavigationManager.getInstance().setDestinationById(standIds[0]);
                    if (NavigationManager.getInstance().getDestinationItem() != null)
                        callback.getDisplayHost().openUri(AppUris.titleIdUri(NavigationManager.getInstance().getDestinationItem().getId(), company.getTitle()));
                }
            });
            ((ButtonRowHolder) holder).getSecondButton().setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    Company company = (Company) item;
                    // The second button marks the route start before setting the stand as the
                    // destination under the company's title.
                    NavigationManager.getInstance().markRouteStart();
                    NavigationManager.getInstance().setDestinationWithTitle(standIds[0], company);
                    if (NavigationManager.getInstance().getDestinationItem() != null)
                        callback.getDisplayHost().openUri(AppUris.titleIdUri(NavigationManager.getInstance().getDestinationItem().getId(), company.getTitle()));
                }
            });
        }
    }

    @Override
    public Class getItemClass() {
        return Company.class;
    }

    @Override
    public void onItemsLoaded(Repository dataSource, List results) {
        // Filtering becomes available for a CompaniesByThemeQuery source or for at least 10
        // results. For example, 9 results from any other source give false, and 10 give true.
        if (dataSource instanceof CompaniesByThemeQuery || results.size() >= 10) {
            filterActive = true;
        } else
            filterActive = false;
    }

    @Override
    public FilterState getFilterSpec() {
        // The filter spec is offered only for the unrestricted list; when limited by stand or
        // theme, it is null.
        if (themeIds == null && standIds == null)
            return super.getFilterSpec();
        return null;
    }

    @Override
    protected ItemFactory createItemFactory() {
        // The tree adapter and its button rows are used only for a single stand with map routing
        // on.
        if (standIds != null && standIds.length == 1 && FeatureConfig.isMapRoutingEnabled()) {
            ItemFactory f = new AbstractTreeAdapter();
            f.setItemBoundListener(this);
            return f;
        }
        return super.createItemFactory();
    }

    @Override
    protected FilterState createDefaultFilter() {
        // Both filters start with an empty value. The zip-code prefix filter is added only when
        // enabled, and the city filter is always added.
        FilterState filterState = new FilterState();
        if (EyeGuideCFApp.getInstance().isZipCodeFilterEnabled()) {
            filterState.addFilter(R.string.lbl_zipcode, new ColumnFilter("FIRMEN", "PLZ", "", ColumnFilter.CompareType.PRAFIX));
        }
        filterState.addFilter(R.string.lbl_sort_city, new ColumnFilter("FIRMEN", "STADT", "", ColumnFilter.CompareType.INNER));
        return filterState;
    }

    @Override
    protected DataLoader loadData(FilterState filter, LoadFlag sortOrder, String query) throws Exception {
        // Saved before loading, so defaultSortOrder (here and in ThemeFilterPage) starts the next
        // page in this order.
        EyeGuideCFApp.getInstance().setStringPref("lastSortOrder", sortOrder.toString());

        MergingItemsLoader loader = new MergingItemsLoader(false);
        // A non-empty filter replaces the stand and theme restriction entirely.
        if (filter != null && !filter.isEmpty()) {
            loader.addSource(filter.getSource(Company.class), sortOrder, true, this);
        } else {

            // The first ItemFilter argument is null; standIds and themeIds can also be null here.
            ItemFilter query2 = new ItemFilter(null, standIds, themeIds);
            loader.addSource(query2, sortOrder, true, this);
        }

        return loader;
    }

    @Override
    public boolean isFilterEnabled() {
        // Both the "filterEnabled" config value and filterActive must be true.
        return EyeGuideCFApp.getInstance().getWebToursConfigPlist().getBoolean("filterEnabled", false) && filterActive;
    }

    @Override
    public void onCacheLoaded(List results) {

    }

    @Override
    public void onPostLoad(List results) {

    }

    @Override
    public LoadFlag[] getSortOrders() {
        // When limited to stands, only the default order is offered. Otherwise, country order is
        // appended only if it was enabled when the page was built.
        if (standIds != null && standIds.length > 0) { // nur default sort wenn filter by stand
            return new LoadFlag[]{FeatureConfig.DEFAULT_SORT_ORDER};
        }
        if (countryOrder) {
            return new LoadFlag[]{FeatureConfig.DEFAULT_SORT_ORDER, LoadFlag.HALL_AND_S_ORDER, LoadFlag.COUNTRY};
        } else {
            return new LoadFlag[]{FeatureConfig.DEFAULT_SORT_ORDER, LoadFlag.HALL_AND_S_ORDER};
        }
    }

    @Override
    public Uri getItemUri(Item item) {
        if (item instanceof Company) {
            return AppUris.eventUri(item.getUuid());
        }
        return null;
    }

    @Override
    public void load() {
        // List views are tracked only for the unrestricted company list.
        if (themeIds == null && standIds == null) {
            AnalyticsTracker.getInstance().trackListView(getItemClass());
        }
    }
}

/*
 * Shows a theme's subthemes and its linked companies, merging a theme query and a company source
 * in one MergingItemsLoader. After each load, onItemsLoaded checks which repository delivered the
 * results and sets filterActive, sortOrders and useCustomAlphaFilter. These fields then drive
 * createDefaultFilter, isFilterEnabled, getSortOrders and the next loadData. loadData saves the
 * sort order to the same "lastSortOrder" preference as StandFilterPage. It orders the two sources
 * by theme flag 64, the active filter, and whether all companies carry flag 4. Flag 1 on the theme
 * shows a menu entry whose uri is built from the theme's title and uuid.
 */
package app.browse;

import android.net.Uri;
import android.text.TextUtils;
import android.view.Menu;
import android.view.MenuItem;

import app.featureconfig.FeatureConfig;
import app.company.CompaniesByThemeIntersection;
import app.company.CompaniesByThemeQuery;
import app.company.CompaniesByThemesQuery;
import app.company.Company;
import de.teldatix.android.eyeguidecf.EyeGuideCFApp;
import de.teldatix.android.eyeguidecf.R;
import app.filter.FilterState;
import app.util.AppUris;
import app.model.ColumnFilter;
import app.model.Item;
import app.model.Repository;
import app.model.ViewMode;
import app.sorting.LoadFlag;
import app.entity.Theme;
import app.entity.ThemeQuery;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * Unterthemenwelt hat subthemes oder Firmen mit dieser Verlinkung, kann Firmenliste sein oder Thema
 */
final class ThemeFilterPage extends ItemListBase implements DataObserver {
    /**
     * Stays false until a company source delivers results; while false, createDefaultFilter
     * returns null.
     */
    private boolean filterActive = false;
    /**
     * Only the default order until onItemsLoaded widens the list.
     */
    private LoadFlag[] sortOrders = {FeatureConfig.DEFAULT_SORT_ORDER};
    private boolean countryOrder;

    public ThemeFilterPage(Theme item, Uri uri, ViewCallback cb) {
        // The page starts in the sort order last saved by either page type.
        super(item, null, uri, cb, StandFilterPage.defaultSortOrder());


        countryOrder = FeatureConfig.isSortByCountryEnabled();
    }


    @Override
    public Class getItemClass() {
        return Company.class;
    }

    @Override
    public void onItemsLoaded(Repository dataSource, List results) {
        // A CompaniesByThemeQuery counts only when it returned results; the intersection and the
        // CompaniesByThemesQuery always count.
        if ((dataSource instanceof CompaniesByThemeQuery && !results.isEmpty()) || dataSource instanceof CompaniesByThemeIntersection || dataSource instanceof CompaniesByThemesQuery) {
            // Requires the "filterEnabled" config value, plus either a source other than
            // CompaniesByThemeQuery or at least 10 results. For example, a CompaniesByThemeQuery
            // with 4 results gives false, while an intersection with 4 results gives true.
            filterActive = EyeGuideCFApp.getInstance().getWebToursConfigPlist().getBoolean("filterEnabled", false) && ((dataSource instanceof CompaniesByThemeQuery && results.size() >= 10) || !(dataSource instanceof CompaniesByThemeQuery));
            // Flag 8: keine Sortierung nach Halle/Stand
            if (item.hasFlag(8))
                sortOrders = new LoadFlag[]{FeatureConfig.DEFAULT_SORT_ORDER};
            else
                sortOrders = new LoadFlag[]{FeatureConfig.DEFAULT_SORT_ORDER, LoadFlag.HALL_AND_S_ORDER};
            // Country order is appended last, e.g. {DEFAULT, HALL_AND_S_ORDER, COUNTRY}.
            if (countryOrder) {
                List<LoadFlag> lst = new ArrayList<LoadFlag>(Arrays.asList(sortOrders));
                lst.add(LoadFlag.COUNTRY);
                sortOrders = lst.toArray(new LoadFlag[lst.size()]);
            }
            // Text search over all themes is switched off when companies were found, and otherwise
            // follows the "searchInAllThemes" config value, default true.
            useCustomAlphaFilter = false;
        } else {
            filterActive = false;
            sortOrders = new LoadFlag[]{FeatureConfig.DEFAULT_SORT_ORDER};
            useCustomAlphaFilter = EyeGuideCFApp.getInstance().getWebToursConfigPlist().getBoolean("searchInAllThemes", true);
        }
    }

    @Override
    protected FilterState createDefaultFilter() {
        if (!filterActive) return null;

        FilterState filterState = new FilterState();
        // The theme uuid is set only when flag 64 is absent, but the theme is always added.
        if (!item.hasFlag(64))
            filterState.setThemeUuid(item.getUuid());
        filterState.addTheme(item);
        if (EyeGuideCFApp.getInstance().isZipCodeFilterEnabled()) {
            filterState.addFilter(R.string.lbl_zipcode, new ColumnFilter("FIRMEN", "PLZ", "", ColumnFilter.CompareType.PRAFIX));
        }
        filterState.addFilter(R.string.lbl_sort_city, new ColumnFilter("FIRMEN", "STADT", "", ColumnFilter.CompareType.INNER));
        return filterState;
    }

    @Override
    protected ItemsLoader loadData(FilterState filter, LoadFlag sortOrder, String query) throws Exception {

        // A hall-and-stand order on a flag 8 theme becomes the default order, and the default
        // order is what gets saved.
        if (item.hasFlag(8) && sortOrder == LoadFlag.HALL_AND_S_ORDER)
            sortOrder = FeatureConfig.DEFAULT_SORT_ORDER;
        EyeGuideCFApp.getInstance().setStringPref("lastSortOrder", sortOrder.toString());

        ThemeQuery themeQuery;
        // With the custom alpha filter on and search text present, the text is searched under the
        // theme resolved by resolveRoot. Otherwise the query is built from this theme's uuid.
        if (useCustomAlphaFilter && !TextUtils.isEmpty(query)) {
            themeQuery = new ThemeQuery(Company.class, query, ThemeQuery.resolveRoot(item));
        } else {
            themeQuery = new ThemeQuery(item.getUuid(), Company.class);
        }
        MergingItemsLoader loader = new MergingItemsLoader(true);

        // With flag 64, the filter's company source must be a CompaniesByThemesQuery. It is
        // intersected with this theme's companies, and the intersection is added after the theme
        // query.
        if (item.hasFlag(64) && filter != null && !filter.isEmpty()) {
            CompaniesByThemesQuery themesQuery = (CompaniesByThemesQuery) filter.getSource(Company.class);
            CompaniesByThemeQuery filterQuery = new CompaniesByThemeQuery(this.item.getUuid());
            loader.addFilteredSource(themeQuery, FeatureConfig.DEFAULT_SORT_ORDER, false);
            loader.addFilteredSource(new CompaniesByThemeIntersection(themesQuery, filterQuery), sortOrder, true);
        } else if (filter != null && !filter.isEmpty()) {
            loader.addFilteredSource(themeQuery, FeatureConfig.DEFAULT_SORT_ORDER, false);
            loader.addSource(filter.getSource(Company.class), sortOrder, true, this);
        } else {
            CompaniesByThemeQuery filterQuery = new CompaniesByThemeQuery(this.item.getUuid());
            // With no filter, the theme's companies are loaded right away, only to decide the
            // order of the two sources.
            ArrayList<Company> sub = filterQuery.load(ViewMode.LIST);

            // Firmenquelle kommt nur zuerst, wenn alle Firmen Flag 4 tragen
            boolean cacheInHallOrder = true;
            // A null or empty result keeps cacheInHallOrder true. For example, 3 companies that
            // all have flag 4 put the company source first; if one lacks it, the theme query goes
            // first.
            if (sub != null && !sub.isEmpty()) {
                cacheInHallOrder = false;
                for (Company c : sub) {
                    if (!c.hasFlag(4)) {
                        cacheInHallOrder = true;
                        break;
                    }
                }
            }
            if (!cacheInHallOrder) {
                loader.addSource(filterQuery, sortOrder, true, this);
                loader.addFilteredSource(themeQuery, FeatureConfig.DEFAULT_SORT_ORDER, false);
            } else {
                loader.addFilteredSource(themeQuery, FeatureConfig.DEFAULT_SORT_ORDER, false);
                loader.addSource(filterQuery, sortOrder, true, this);
            }
        }

        return loader;
    }

    @Override
    public boolean isFilterEnabled() {
        return filterActive;
    }

    @Override
    public Uri getMenuUri(int menuId) {
        // Only this menu entry has a target, built from the theme's title and uuid.
        if (menuId == R.id.menu_theme_merkzettel) {
            return AppUris.themedUri(item.getTitle(), item.getUuid());
        }
        return null;
    }

    @Override
    public void onCacheLoaded(List results) {

    }

    @Override
    public void onPostLoad(List results) {

    }

    @Override
    public LoadFlag[] getSortOrders() {
        return sortOrders;
    }

    @Override
    public Uri getItemUri(Item item) {
        // Themes open by uuid and title text, and companies by uuid; any other item has no target.
        if (item instanceof Theme) {
            Theme t = (Theme) item;
            return AppUris.titleIdUri(t.getUuid(), t.getTitleText());
        }
        if (item instanceof Company) {
            return AppUris.eventUri(item.getUuid());
        }
        return null;
    }

    @Override
    public void createMenu(Menu actionBarMenu) {
        super.createMenu(actionBarMenu);
        // Flag 1 decides whether the entry is visible. It is added, shown as an action with the
        // bookmark icon, only if the menu does not already contain it.
        boolean merken = item.hasFlag(1);
        MenuItem mi = actionBarMenu.findItem(R.id.menu_theme_merkzettel);
        if (merken) {
            if (mi != null) mi.setVisible(true);
            else {
                mi = actionBarMenu.add(Menu.NONE, R.id.menu_theme_merkzettel, Menu.NONE, R.string.lbl_merkzettel);
                mi.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                mi.setIcon(R.drawable.ic_menu_bookmark);
                mi.setVisible(true);
            }
        } else {
            if (mi != null)
                mi.setVisible(false);
        }
    }
}

/*
 * Lists jobs under one Theme, with text search and an optional filter. onItemsLoaded reads the
 * web-tours config to set two flags: whether text queries search across all themes, and whether
 * the filter UI is shown. loadData then builds a ThemeQuery to match and takes either a
 * GroupSection or the filter's criteria as the source. Items link to job pages or to theme title
 * pages.
 */
package app.browse;

import android.net.Uri;
import android.text.TextUtils;

import app.util.AppUris;
import app.entity.Theme;
import app.entity.ThemeQuery;
import app.featureconfig.FeatureConfig;
import app.model.Item;
import app.model.Repository;
import app.sorting.LoadFlag;
import app.filter.FilterState;
import app.job.GroupSection;
import app.job.Job;

import de.teldatix.android.eyeguidecf.EyeGuideCFApp;

import java.util.List;

final class SearchFragment extends ItemListBase implements DataObserver {
    /**
     * False until onItemsLoaded runs.
     */
    private boolean filterEnabled = false;

    public SearchFragment(Theme detailsItem, Uri listSpec, ViewCallback imageLoader) {
        super(detailsItem, listSpec, imageLoader);
    }

    @Override
    public Class getItemClass() {
        return Job.class;
    }

    @Override
    public void onItemsLoaded(Repository repo, List items) {
        boolean entriesAreJobs = repo instanceof GroupSection;
        // Search across themes turns on only when a GroupSection returned no items and the config
        // key searchInAllThemes is not false (it defaults to true).
        this.useCustomAlphaFilter = entriesAreJobs && items.isEmpty() && EyeGuideCFApp.getInstance().getWebToursConfigPlist().getBoolean("searchInAllThemes", true);
        // The filter needs filterEnabled in the config (default false). For a GroupSection it also
        // needs at least 10 items; any other source skips the size check.
        this.filterEnabled = EyeGuideCFApp.getInstance().getWebToursConfigPlist().getBoolean("filterEnabled", false) && (!entriesAreJobs || items.size() >= 10);
    }

    @Override
    protected FilterState createDefaultFilter() {
        FilterState filter = new FilterState();
        filter.setThemeUuid(this.item.getUuid());
        filter.setRootItem(this.item);
        return filter;
    }

    @Override
    protected ItemLoader loadData(FilterState filter, LoadFlag orderBy, String queryText) throws Exception {
        Repository crit;
        ThemeQuery searchCriteria;
        // With cross-theme search on and a non-empty query, the text is matched under the theme's
        // resolved root; otherwise the query is limited to this theme's id.
        if (this.useCustomAlphaFilter && !TextUtils.isEmpty(queryText)) {
            searchCriteria = new ThemeQuery(Job.class, queryText, ThemeQuery.resolveRoot(this.item));
        } else {
            searchCriteria = new ThemeQuery(this.item.getId(), Job.class);
        }
        // The search query always uses the default sort order; orderBy is applied to the source
        // configured below.
        ItemLoader sorter = new ItemLoader(true).configureQuery(searchCriteria, FeatureConfig.DEFAULT_SORT_ORDER, false);
        // An empty filter lists the theme's own GroupSection by uuid; otherwise the filter
        // supplies the Job criteria.
        if (FilterState.isEmptyFilter(filter)) {
            crit = new GroupSection(this.item.getUuid());
        } else {
            crit = filter.getFilterFor(Job.class);
        }
        sorter.configureSource(crit, orderBy, true, this);
        return sorter;
    }

    @Override
    public boolean isFilterEnabled() {
        return this.filterEnabled;
    }

    @Override
    public void onPostLoad(List rs) {
    }

    @Override
    public void onCacheLoaded(List rs) {
    }

    @Override
    public Uri getItemUri(Item item) {
        if (item instanceof Job) {
            return AppUris.pageIdUri(item.getId());
        }
        if (item instanceof Theme) {
            Theme theme = (Theme) item;
            return AppUris.titleIdUriZ(theme.getId(), theme.getTitleText());
        }
        return null;
    }
}

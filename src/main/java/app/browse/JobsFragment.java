/*
 * Lists Job items with an optional location filter. loadData queries all jobs when the filter is
 * empty and otherwise uses the filter's job criteria. onItemsLoaded decides from the source and
 * the row count whether the filter UI is offered. List views are tracked through
 * BaseListFragment's load.
 */
package app.browse;

import android.net.Uri;

import app.util.AppUris;
import app.model.ColumnFilter;
import app.model.Item;
import app.model.Repository;
import app.sorting.LoadFlag;
import app.filter.FilterState;
import app.job.AllJobs;
import app.job.Job;
import app.job.JobSection;

import java.util.List;

import de.teldatix.android.eyeguidecf.R;

class JobsFragment extends BaseListFragment implements DataObserver {
    /**
     * Stays false until the first onItemsLoaded call, so no filter is offered before data arrives.
     */
    boolean filterEnabled;

    public JobsFragment(Uri listSpec, ViewCallback imageLoader) {
        super(listSpec, imageLoader);
    }

    @Override
    public Class getItemClass() {
        return Job.class;
    }

    @Override
    public void onItemsLoaded(Repository repo, List items) {
        // Filtering is on for a JobSection source or for any list of at least 10 items. For
        // example, 9 items from AllJobs leave it off, and 10 turn it on.
        this.filterEnabled = (repo instanceof JobSection) || items.size() >= 10;
    }

    @Override
    protected FilterState createDefaultFilter() {
        FilterState filter = new FilterState();
        // The default filter holds one location entry on the JOBS table's ORT column, starting
        // with an empty value and INNER comparison.
        filter.addFilter(R.string.jobs_filter_location, new ColumnFilter("JOBS", "ORT", "", ColumnFilter.CompareType.INNER));
        return filter;
    }

    @Override
    protected ItemLoader loadData(FilterState filter, LoadFlag orderBy, String queryText) throws Exception {
        Repository crit;
        ItemLoader sorter = new ItemLoader(false);
        // FilterState.isEmptyFilter picks the source. A non-empty filter supplies its own
        // Repository for Job.
        if (FilterState.isEmptyFilter(filter)) {
            crit = new AllJobs();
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
    public void onPostLoad(List items) {
    }

    @Override
    public void onCacheLoaded(List items) {
    }

    @Override
    public Uri getItemUri(Item item) {
        return item instanceof Job ? AppUris.pageIdUri(item.getUuid()) : null;
    }
}

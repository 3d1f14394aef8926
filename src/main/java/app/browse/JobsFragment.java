package app.browse;

import android.net.Uri;

import app.util.AppUris;
import app.model.ColumnFilter;
import app.model.Item;
import app.model.Repository;
import app.sorting.LoadFlag;
import loader.DataObserver;
import loader.ItemLoader;
import filter.FilterState;
import jobs.AllJobs;
import jobs.Job;
import jobs.JobSection;

import java.util.List;

class JobsFragment extends BaseListFragment implements DataObserver {
    boolean filterEnabled;

    public JobsFragment(Uri listSpec, ImageLoader imageLoader) {
        super(listSpec, imageLoader);
    }

    @Override
    public Class getItemClass() {
        return Job.class;
    }

    @Override
    public void updateFilter(Repository repo, List items) {
        this.filterEnabled = (repo instanceof JobSection) || items.size() >= 10;
    }

    @Override
    protected FilterState createDefaultFilter() {
        FilterState filter = new FilterState();
        filter.addFilter(2131820874, new ColumnFilter("JOBS", "ORT", "", ColumnFilter.CompareType.INNER));
        return filter;
    }

    @Override
    protected ItemLoader loadData(FilterState filter, LoadFlag orderBy, String queryText) throws Exception {
        Repository crit;
        ItemLoader sorter = new ItemLoader(false);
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
    public void onItemsLoaded(List items) {
    }

    @Override
    public void onItemsReset(List items) {
    }

    @Override
    public Uri getItemUri(Item item) {
        return item instanceof Job ? AppUris.pageIdUri(item.getUuid()) : null;
    }
}

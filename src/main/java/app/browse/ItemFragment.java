package app.browse;

import android.net.Uri;

import app.util.AnalyticsTracker;
import app.util.AppUris;
import app.model.Item;
import app.model.Repository;
import app.sorting.LoadFlag;
import loader.DataObserver;
import loader.ItemLoader;
import filter.FilterState;
import groups.AllGroupsQuery;
import groups.Group;

import java.util.List;

class ItemFragment extends BaseController implements DataObserver {
    public ItemFragment(Uri listSpec, ImageLoader imageLoader) {
        super(listSpec, imageLoader);
    }

    @Override
    public Class getItemClass() {
        return Group.class;
    }

    @Override
    public void updateFilter(Repository repo, List items) {
    }

    @Override
    protected ItemLoader loadData(FilterState filter, LoadFlag orderBy, String queryText) throws Exception {
        ItemLoader sorter = new ItemLoader(false);
        sorter.configureSource(new AllGroupsQuery(), orderBy, true, this);
        return sorter;
    }

    @Override
    public void onItemsLoaded(List items) {
    }

    @Override
    public void onItemsReset(List items) {
    }

    @Override
    public Uri getItemUri(Item item) {
        if (item instanceof Group) {
            AnalyticsTracker.getInstance().trackEntityView((Group) item);
            return AppUris.groupUri((Group) item);
        }
        return null;
    }
}

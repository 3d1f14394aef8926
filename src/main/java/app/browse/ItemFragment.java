/*
 * Lists all Group items through an ItemLoader over AllGroupsQuery, registering itself as the
 * DataObserver with empty callbacks. Opening a group records an analytics entity view before its
 * URI is returned.
 */
package app.browse;

import android.net.Uri;

import app.util.AnalyticsTracker;
import app.util.AppUris;
import app.model.Item;
import app.model.Repository;
import app.sorting.LoadFlag;
import app.filter.FilterState;
import app.group.AllGroupsQuery;
import app.group.Group;

import java.util.List;

class ItemFragment extends BaseController implements DataObserver {
    public ItemFragment(Uri listSpec, ViewCallback imageLoader) {
        super(listSpec, imageLoader);
    }

    @Override
    public Class getItemClass() {
        return Group.class;
    }

    @Override
    public void onItemsLoaded(Repository repo, List items) {
    }

    @Override
    protected ItemLoader loadData(FilterState filter, LoadFlag orderBy, String queryText) throws Exception {
        ItemLoader sorter = new ItemLoader(false);
        // this is passed as the observer that configureSource takes; its three callbacks do
        // nothing.
        sorter.configureSource(new AllGroupsQuery(), orderBy, true, this);
        return sorter;
    }

    @Override
    public void onPostLoad(List items) {
    }

    @Override
    public void onCacheLoaded(List items) {
    }

    @Override
    public Uri getItemUri(Item item) {
        // Each call for a Group logs an analytics view, so calling getItemUri only to build a URI
        // still records a view.
        if (item instanceof Group) {
            AnalyticsTracker.getInstance().trackEntityView((Group) item);
            return AppUris.groupUri((Group) item);
        }
        return null;
    }
}

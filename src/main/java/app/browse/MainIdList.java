/*
 * Lists the companies that an ItemFilter finds for the uri's mainId parameter, sorted by the
 * chosen order with section headers. Each company links to an event uri built from its uuid.
 */
package app.browse;

import android.net.Uri;

import app.company.Company;
import app.company.ItemFilter;
import app.filter.FilterState;
import app.model.Item;
import app.sorting.LoadFlag;
import app.util.AppUris;

/**
 * The co-exhibitors of a main exhibitor (uri parameter "mainId").
 */
class MainIdList extends BaseListFragment {

    private final String mainId;

    public MainIdList(Uri uri, ViewCallback callback) {
        super(uri, callback, StandFilterPage.defaultSortOrder());
        // Read once at construction; a uri without the parameter leaves mainId null, and it is
        // passed to ItemFilter that way.
        this.mainId = uri.getQueryParameter("mainId");
    }

    @Override
    public Class getItemClass() {
        return Company.class;
    }

    @Override
    protected ItemLoader loadData(FilterState filter, LoadFlag sortMode, String alphaFilter) throws Exception {
        return new ItemLoader(false).addSource(new ItemFilter(mainId, null, (String[]) null), sortMode, true, null);
    }

    @Override
    public Uri getItemUri(Item item) {
        return item instanceof Company ? AppUris.eventUri(item.getUuid()) : null;
    }
}

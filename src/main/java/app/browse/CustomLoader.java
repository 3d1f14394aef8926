/*
 * Shows every NewsItem from an unkeyed news query, sectioned by the default sort keys. CUSTOM is
 * both the mode passed to the parent and the only sort order offered. A NewsItem resolves to an
 * exhibition URI from its UUID; anything else has no URI.
 */
package app.browse;

import android.net.Uri;

import app.model.Item;
import app.sorting.DefaultSortKeys;
import app.sorting.LoadFlag;
import app.util.AppUris;
import app.news.NewsItem;
import app.news.NewsQuery;
import app.filter.FilterState;

final class CustomLoader extends BaseListFragment {

    @Override
    public Class getItemClass() {
        return NewsItem.class;
    }

    public CustomLoader(Uri uri, ViewCallback viewCallback) {
        super(uri, viewCallback, LoadFlag.CUSTOM);
    }

    @Override
    protected DataLoader loadData(FilterState filterState, LoadFlag loadFlag, String str) throws Exception {
        DataLoader dataLoader = new DataLoader(false);
        // The observer argument is null, and the filter state and string arguments are not used.
        dataLoader.addSortedSource(new NewsQuery(), loadFlag, ItemLoader.MODE_SECTIONED, null, new DefaultSortKeys());
        return dataLoader;
    }

    @Override
    public LoadFlag[] getSortOrders() {
        return new LoadFlag[]{LoadFlag.CUSTOM};
    }

    @Override
    public Uri getItemUri(Item item) {
        if (item instanceof NewsItem) {
            return AppUris.exhibitionUri(item.getUuid());
        }
        return null;
    }
}

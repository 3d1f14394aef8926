/*
 * Lists NewsItem results of a news query keyed by the string given at construction. CUSTOM is both
 * the mode passed to the parent and the only sort order offered. Results are sectioned by the
 * default sort keys and passed to no observer, so the empty callbacks here are never fed by this
 * source.
 */
package app.browse;

import android.net.Uri;

import java.util.List;

import app.model.Item;
import app.model.Repository;
import app.sorting.DefaultSortKeys;
import app.sorting.LoadFlag;
import app.util.AppUris;
import app.news.KeyedNewsQuery;
import app.news.NewsItem;
import app.filter.FilterState;

final class CustomKeyLoader extends BaseController implements DataObserver {
    private final String key;

    @Override
    public Class getItemClass() {
        return NewsItem.class;
    }

    @Override
    public void onCacheLoaded(List list) {
    }

    @Override
    public void onItemsLoaded(Repository repository, List list) {
    }

    @Override
    public void onPostLoad(List list) {
    }

    public CustomKeyLoader(String str, Uri uri, ViewCallback viewCallback) {
        super(uri, viewCallback, LoadFlag.CUSTOM);
        this.key = str;
    }

    @Override
    protected DataRequest loadData(FilterState filterState, LoadFlag loadFlag, String str) throws Exception {
        // The DataLoader is built with false, and the query receives the constructor's key on
        // every load.
        return new DataLoader(false).addSortedSource(new KeyedNewsQuery(this.key), loadFlag, ItemLoader.MODE_SECTIONED, null, new DefaultSortKeys());
    }

    @Override
    public LoadFlag[] getSortOrders() {
        return new LoadFlag[]{LoadFlag.CUSTOM};
    }

    @Override
    public Uri getItemUri(Item item) {
        // Only a NewsItem gets a URI, an exhibition URI built from its UUID; any other item gets
        // null.
        if (item instanceof NewsItem) {
            return AppUris.exhibitionUri(item.getUuid());
        }
        return null;
    }
}

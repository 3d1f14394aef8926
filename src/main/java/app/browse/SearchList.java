/*
 * Lists NewsItem entries through ClassListLoader, sorted by a TitleSorter under the single CUSTOM
 * sort order, and links each entry to the uri that AppUris derives from it.
 */
package app.browse;

import android.net.Uri;

import app.model.Item;
import app.news.NewsItem;
import app.sorting.LoadFlag;
import app.sorting.TitleSorter;
import app.util.AppUris;

/**
 * All press releases by title.
 */
class SearchList extends ClassListLoader {

    public SearchList(Uri uri, ViewCallback callback) {
        super(uri, callback, NewsItem.class, true, LoadFlag.CUSTOM, new TitleSorter());
    }

    @Override
    public LoadFlag[] getSortOrders() {
        return new LoadFlag[]{LoadFlag.CUSTOM};
    }

    @Override
    public Uri getItemUri(Item item) {
        return AppUris.uriForEntry(item);
    }
}

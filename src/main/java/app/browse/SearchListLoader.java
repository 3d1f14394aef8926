/*
 * Runs a free-text product search for the query given at construction, reusing the parent's item
 * class, filter decisions and item URIs, but loading only through a fetch source.
 */
package app.browse;

import android.net.Uri;

import app.sorting.LoadFlag;
import app.product.SearchQuery;
import app.filter.FilterState;

final class SearchListLoader extends FilteredListLoader {
    private final String query;

    public SearchListLoader(String str, Uri uri, ViewCallback viewCallback) {
        super(uri, viewCallback);
        this.query = str;
    }

    @Override
    protected DataLoader loadData(FilterState filterState, LoadFlag loadFlag, String str) throws Exception {
        // The filter state, the string argument and the parent's comparator are not used; the sort
        // flag and true go to the fetch source.
        return new DataLoader(false).addFetchSource(new SearchQuery(this.query), loadFlag, true);
    }
}

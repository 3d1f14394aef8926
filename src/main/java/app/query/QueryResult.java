package app.query;

import app.browse.ItemLoader;
import app.sorting.ManualOrderProvider;

/**
 * The loader handed back by the favourites and search pages.
 */
public class QueryResult extends ItemLoader {

    public QueryResult(boolean useCache) {
        super(useCache);
    }

    public QueryResult(boolean useCache, ManualOrderProvider manualOrder) {
        super(useCache, manualOrder);
    }
}

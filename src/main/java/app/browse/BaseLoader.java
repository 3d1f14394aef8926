package app.browse;

import app.query.QueryResult;
import app.sorting.ManualOrderProvider;

/**
 * The loader of the favourites pages.
 */
public class BaseLoader extends QueryResult {

    /** Load mode of a list in its own (manual) order: no headers. */
    public static final int DEFAULT_SORT_MODE = MODE_FLAT;

    /** Load mode of a list sectioned by its sort keys. */
    public static final int ALT_SORT_MODE = MODE_SECTIONED;

    public BaseLoader(boolean useCache) {
        super(useCache);
    }

    public BaseLoader(boolean useCache, ManualOrderProvider manualOrder) {
        super(useCache, manualOrder);
    }
}

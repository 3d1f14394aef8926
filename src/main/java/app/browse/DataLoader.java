/*
 * Overrides each source-adding method of DataRequest only to narrow the return type to DataLoader.
 * Calls can then be chained on a DataLoader without casts, while the superclass does the actual
 * work.
 */
package app.browse;

import app.model.Repository;
import app.sorting.LoadFlag;
import app.sorting.SortKeyProvider;

/**
 * A loader whose source methods hand back the loader itself for chaining.
 */
public class DataLoader extends DataRequest {

    public DataLoader(boolean useCache) {
        super(useCache);
    }

    @Override
    public DataLoader addSource(Repository source, LoadFlag sortMode, boolean sectioned, DataObserver observer) {
        super.addSource(source, sortMode, sectioned, observer);
        // The superclass result is not used. Returning this keeps the chain typed as DataLoader.
        return this;
    }

    @Override
    public DataLoader addSortedSource(Repository source, LoadFlag sortMode, int loadMode, DataObserver observer, SortKeyProvider sortKeys) {
        super.addSortedSource(source, sortMode, loadMode, observer, sortKeys);
        return this;
    }

    @Override
    public DataLoader addFetchSource(Repository source, LoadFlag sortMode, boolean sectioned) {
        super.addFetchSource(source, sortMode, sectioned);
        return this;
    }
}

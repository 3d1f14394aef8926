package app.query;

import app.model.Repository;
import app.sorting.LoadFlag;

/**
 * Builds the loader of a page that lists one source.
 */
public class QueryBuilder extends QueryResult {

    public QueryBuilder(boolean useCache) {
        super(useCache);
    }

    public QueryResult build(Repository source, LoadFlag sortMode, boolean sectioned) {
        addSource(source, sortMode, sectioned, null);
        return this;
    }
}

package app.query;

import app.browse.DataObserver;
import app.model.Repository;

/**
 * A loader of several sources, all told to one observer, which sets how each source is sorted and sectioned once
 * all are loaded (see {@link QueryState}).
 */
public class CompositeQuery extends QueryResult {

    private final DataObserver observer;

    public CompositeQuery(boolean useCache, DataObserver observer) {
        super(useCache);
        this.observer = observer;
    }

    public CompositeQuery add(Repository source) {
        addGroup(new QueryState(source, observer));
        return this;
    }
}

package app.query;

import app.browse.DataGroup;
import app.browse.DataObserver;
import app.model.Repository;
import app.sorting.LoadFlag;
import app.sorting.SortKeyProvider;

import java.util.List;

/**
 * A source of a {@link CompositeQuery}; its observer may change how it is sorted and sectioned once the items of
 * all sources are loaded.
 */
public class QueryState extends DataGroup {

    QueryState(Repository source, DataObserver observer) {
        super(source, LoadFlag.NONE, QueryResult.MODE_FLAT, observer, null);
    }

    public Repository getSource() {
        return source;
    }

    /** The items loaded from the source. */
    public List getFilters() {
        return items;
    }

    public void setLoadMode(int loadMode) {
        this.loadMode = loadMode;
    }

    public void setSortMode(LoadFlag sortMode) {
        this.sortMode = sortMode;
    }

    public void setComparator(SortKeyProvider comparator) {
        this.comparator = comparator;
    }
}

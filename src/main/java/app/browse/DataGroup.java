package app.browse;

import app.model.Repository;
import app.sorting.LoadFlag;
import app.sorting.SortKeyProvider;

import java.util.ArrayList;
import java.util.List;

/**
 * One source of an {@link ItemLoader}: the repository, how its items are sorted and sectioned, and the items
 * loaded from it.
 */
public class DataGroup {

    protected final Repository source;
    protected final DataObserver observer;
    protected LoadFlag sortMode;
    protected int loadMode;
    protected SortKeyProvider comparator;
    protected List items = new ArrayList();

    protected DataGroup(Repository source, LoadFlag sortMode, int loadMode, DataObserver observer, SortKeyProvider comparator) {
        this.source = source;
        this.sortMode = sortMode != null ? sortMode : LoadFlag.NONE;
        this.loadMode = loadMode;
        this.observer = observer;
        this.comparator = comparator;
    }

    public List getItems() {
        return items;
    }
}

package app.list;

import app.browse.DataObserver;
import app.browse.ItemLoader;
import app.model.Repository;
import app.sorting.LoadFlag;
import app.sorting.SortKeyProvider;

/**
 * Builds a sectioned list from several sources at once, e.g. the filter themes of the matchmaking filter.
 */
public class SectionBuilder extends ItemLoader {

    public SectionBuilder(boolean useCache) {
        super(useCache);
    }

    public SectionBuilder addSection(Repository source, LoadFlag sortMode, int loadMode, DataObserver observer, SortKeyProvider sortKeys) {
        addSortedSource(source, sortMode, loadMode, observer, sortKeys);
        return this;
    }

    /** Loads the sources and returns the list. */
    public SectionAdapter build(ItemFactory factory) {
        return load(factory);
    }
}

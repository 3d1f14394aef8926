package app.browse;

import app.model.Repository;
import app.sorting.LoadFlag;

/**
 * A loader of the items of a page, chained from its first source.
 */
public class ItemsLoader extends LoaderBase {

    public ItemsLoader(boolean useCache) {
        super(useCache);
    }

    @Override
    public ItemsLoader addFilteredSource(Repository source, LoadFlag sortMode, boolean sectioned) {
        super.addFilteredSource(source, sortMode, sectioned);
        return this;
    }
}

package app.browse;

/**
 * A loader that lists the items of several sources one after the other.
 */
public class MergingItemsLoader extends ItemsLoader {

    public MergingItemsLoader(boolean useCache) {
        super(useCache);
    }
}

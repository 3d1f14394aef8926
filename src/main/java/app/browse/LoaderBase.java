package app.browse;

/**
 * A loader of the items of a page.
 */
public class LoaderBase extends DataLoader {

    /** Load mode: sections by the sort keys of the source. */
    public static final int BY_GROUP = MODE_SECTIONED;

    public LoaderBase(boolean useCache) {
        super(useCache);
    }
}

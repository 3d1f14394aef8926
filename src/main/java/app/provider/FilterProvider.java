package app.provider;

import app.image.options.ItemKey;

/**
 * This interface provides the resolveFilter method
 */
public interface FilterProvider {

    /**
     * This method returns the resolved Filter to the given item key
     *
     * @return the resolved filter
     */
    Filter resolveFilter(final ItemKey itemKey, final boolean useCustomResource);
}

package app.provider;

import com.bumptech.glide.load.DataSource;

/**
 * This interface provides the resolveFilter method
 */
public interface FilterProvider {

    /**
     * This method returns the resolved Filter to the given item key
     *
     * @return the resolved filter
     */
    Filter resolveFilter(final DataSource itemKey, final boolean useCustomResource);
}

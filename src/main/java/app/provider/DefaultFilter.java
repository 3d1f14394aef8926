package app.provider;

import com.bumptech.glide.load.DataSource;

/**
 * This is the default filter only providing the non manipulating filter
 */
public class DefaultFilter implements Filter {
    static final DefaultFilter INSTANCE = new DefaultFilter();
    private static final FilterProvider DEFAULT_PROVIDER = new DefaultProvider();

    /**
     * @return the filter provider only returning the non manipulating filter
     *         effects
     */
    public static FilterProvider getProvider() {
        return DEFAULT_PROVIDER;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public boolean matches(Object item, Criteria criteria) {
        // Never matches, so no item ever gets a filter effect applied.
        return false;
    }

    /**
     * The filter provider only returning the non manipulating filter effects
     */
    public static class DefaultProvider implements FilterProvider {
        @Override
        public Filter resolveFilter(final DataSource itemKey, final boolean applyingFilter) {
            // Ignores both the key and the flag; every lookup returns the one shared instance.
            return DefaultFilter.INSTANCE;
        }
    }
}

package app.provider;

/**
 * Decides whether a filter is applied to an item
 */
public interface Filter {

    /**
     * This method is used to make a decision depending on the given item and
     * parameters, if a specific Filter should be applied
     *
     * @param item being evaluated
     * @param criteria for the matching
     * @return true if the filter should be applied
     */
    boolean matches(final Object item, final Criteria criteria);

    /**
     * The criteria for matching an item with a {@link Filter} to
     * decide if the filter should be applied.
     */
    interface Criteria {
    }

}

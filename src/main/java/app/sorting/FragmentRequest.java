package app.sorting;

/**
 * Sort orders of the lists built outside the browse pages.
 */
public final class FragmentRequest {

    /** Keep the order of the source. */
    public static final LoadFlag NONE = LoadFlag.NONE;

    private FragmentRequest() {
    }
}

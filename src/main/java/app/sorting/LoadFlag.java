package app.sorting;

/**
 * Sort order of the browse lists; its name is what is stored in the preferences and the saved list state.
 */
public enum LoadFlag {
    NONE,
    CUSTOM,
    MANUAL,
    S_ORDER_NUMERICS_FIRST,
    S_ORDER_NUMERICS_LAST,
    HALL_AND_S_ORDER,
    HALL_AND_BOOTH,
    COUNTRY,
    DATETIME,
    NOW_NEXT;

    public static LoadFlag parse(String name, LoadFlag defaultValue) {
        if (name == null) {
            return defaultValue;
        }
        try {
            return valueOf(name);
        } catch (IllegalArgumentException e) {
            return defaultValue;
        }
    }
}

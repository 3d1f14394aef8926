package app.route.model;

/**
 * Kind of failure of a route-planner job ("errorCategory" of its answer).
 */
public enum RouteErrorCategory {
    INVALID_REQUEST, NO_ROUTE, TIMEOUT, INTERNAL, UNKNOWN;

    public static RouteErrorCategory fromValue(String value) {
        for (RouteErrorCategory c : values()) {
            if (c.name().equalsIgnoreCase(value)) {
                return c;
            }
        }
        return UNKNOWN;
    }
}

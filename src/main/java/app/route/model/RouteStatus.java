package app.route.model;

/**
 * State of a route-planner job ("status" of its answer).
 */
public enum RouteStatus {
    READY, QUEUED, IN_PROGRESS, COMPLETE, ERROR;

    public static RouteStatus fromValue(String value) {
        for (RouteStatus s : values()) {
            if (s.name().equalsIgnoreCase(value)) {
                return s;
            }
        }
        return ERROR;
    }
}

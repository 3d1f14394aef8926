package app.route.model;

import app.util.AppUtils;

import java.util.Date;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * A stop the route planner is asked to visit: an item (exhibitor, talk, product...), where it is, how long the
 * visit takes, its priority and its fixed time if it has one.
 */
public final class RouteStop {

    private final String id;
    private final RouteNode.NodeType type;
    private final String locationId;
    private int priority;
    private int durationMin;
    private Date startTime;
    private Date endTime;

    public RouteStop(String id, RouteNode.NodeType type, String locationId) {
        this.id = id;
        this.type = type;
        this.locationId = locationId;
    }

    public void setPriority(int priority) {
        this.priority = priority;
    }

    public void setDurationMin(int durationMin) {
        this.durationMin = durationMin;
    }

    public void setStartTime(Date startTime) {
        this.startTime = startTime;
    }

    public void setEndTime(Date endTime) {
        this.endTime = endTime;
    }

    public JSONObject toJson() throws JSONException {
        JSONObject json = new JSONObject();
        json.put("id", id);
        json.put("type", type.name());
        if (locationId != null) {
            json.put("locationId", locationId);
        }
        if (priority != 0) {
            json.put("priority", priority);
        }
        if (durationMin > 0) {
            json.put("durationMin", durationMin);
        }
        if (startTime != null) {
            json.put("startTime", AppUtils.formatIsoUtc(startTime));
        }
        if (endTime != null) {
            json.put("endTime", AppUtils.formatIsoUtc(endTime));
        }
        return json;
    }
}

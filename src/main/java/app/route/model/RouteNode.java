package app.route.model;

import app.util.AppUtils;

import java.util.Date;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * A stop of a planned route as the route planner answers it: {"id", "type", "locationId", "startTime", "endTime",
 * "durationSeconds", "count"}.
 */
public final class RouteNode {

    public enum NodeType {
        EXIT, COMPANY, TALK, PRIVATE_TALK, APPOINTMENT, PRODUCT
    }

    private String nodeId;
    private NodeType type;
    private String standId;
    private Date startTime;
    private Date endTime;
    private double durationSeconds;
    private int count;

    public static RouteNode fromJson(JSONObject json) throws JSONException {
        RouteNode node = new RouteNode();
        node.nodeId = json.getString("id");
        node.type = NodeType.valueOf(json.getString("type"));
        node.standId = json.isNull("locationId") ? null : json.optString("locationId", null);
        node.startTime = date(json, "startTime");
        node.endTime = date(json, "endTime");
        node.durationSeconds = json.optDouble("durationSeconds", 0);
        node.count = json.optInt("count", 0);
        return node;
    }

    private static Date date(JSONObject json, String key) {
        return json.isNull(key) || json.optString(key).isEmpty() ? null : AppUtils.parseFlexibleDate(json.optString(key));
    }

    public String getNodeId() {
        return nodeId;
    }

    // Unique within a route: the same item may be a stop of two kinds
    public String getItemId() {
        return type + ":" + nodeId;
    }

    public NodeType getType() {
        return type;
    }

    public String getStandId() {
        return standId;
    }

    public Date getStartTime() {
        return startTime;
    }

    public Date getEndTime() {
        return endTime;
    }

    // The middle of the node's time window, or its start
    public Date getTime() {
        if (startTime != null && endTime != null) {
            return new Date((startTime.getTime() + endTime.getTime()) / 2);
        }
        return startTime;
    }

    public double getDurationSeconds() {
        return durationSeconds;
    }

    public int getCount() {
        return count;
    }
}

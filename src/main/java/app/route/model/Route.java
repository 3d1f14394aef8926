/*
 * Parses one route of the route planner's JSON answer into its stop nodes, total distance, bearing
 * and start and end dates; every field is set once in fromJson and afterwards only read through
 * the getters.
 */
package app.route.model;

import app.util.AppUtils;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * A route of the route planner: {"nodes": [...], "distance" (meters), "bearing" (degrees), "start", "end"}.
 */
public final class Route {

    private List nodes;
    private double distance;
    private double bearing;
    private Date start;
    private Date end;

    public static Route fromJson(JSONObject json) throws JSONException {
        Route route = new Route();
        // A missing or non-array nodes entry gives an empty list rather than null; a malformed
        // element throws JSONException from getJSONObject or RouteNode.fromJson.
        JSONArray array = json.optJSONArray("nodes");
        route.nodes = new ArrayList();
        if (array != null) {
            for (int i = 0; i < array.length(); i++) {
                route.nodes.add(RouteNode.fromJson(array.getJSONObject(i)));
            }
        }
        // A missing or non-numeric distance or bearing defaults to 0.
        route.distance = json.optDouble("distance", 0);
        route.bearing = json.optDouble("bearing", 0);
        // Start and end stay null when the key is absent; a present value is parsed by
        // AppUtils.parseFlexibleDate.
        route.start = json.has("start") ? AppUtils.parseFlexibleDate(json.getString("start")) : null;
        route.end = json.has("end") ? AppUtils.parseFlexibleDate(json.getString("end")) : null;
        return route;
    }

    public List getNodes() {
        return nodes;
    }

    public double getDistance() {
        return distance;
    }

    public double getBearing() {
        return bearing;
    }

    public Date getStart() {
        return start;
    }

    public Date getEnd() {
        return end;
    }
}

/*
 * Holds the outcome of a route job parsed from JSON: the job id, status, route, error text and
 * category, and the nodes that could not be placed. Only parse fills the fields, and equals and
 * hashCode both cover all six.
 */
package app.route2;

import app.route.model.Route;
import app.route.model.RouteErrorCategory;
import app.route.model.RouteNode;
import app.route.model.RouteStatus;

import java.util.ArrayList;
import java.util.List;
import java.util.Objects;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class RouteJobResult {

    private String jobId;
    private RouteStatus status;
    private Route route;
    private String error;
    private RouteErrorCategory errorCategory;
    private List infeasibleNodes;

    public static RouteJobResult parse(JSONObject json) throws JSONException {

        final RouteJobResult jobResult = new RouteJobResult();

        // jobId is required, since getString throws JSONException when it is missing. A parsed
        // result therefore never has a null id, which equals relies on.
        jobResult.jobId = json.getString("jobId");

        // Status, error category and route are left null when their keys are absent.
        if (json.has("status")) {
            jobResult.status = RouteStatus.fromValue(json.getString("status"));
        }

        // A missing error becomes the empty string, not null.
        jobResult.error = json.optString("error", "");

        if (json.has("errorCategory")) {
            jobResult.errorCategory = RouteErrorCategory.fromValue(json.getString("errorCategory"));
        }

        if (json.has("route")) {
            jobResult.route = Route.fromJson(json.getJSONObject("route"));
        }

        // infeasibleNodes stays null when the key is absent or does not hold an array, and
        // JsCommandBuilder treats null as having no infeasible nodes.
        if (json.has("infeasibleNodes")) {
            final JSONArray jsonArray = json.optJSONArray("infeasibleNodes");
            if (jsonArray != null) {
                final List infeasibleNodes = new ArrayList(jsonArray.length());
                for (int i = 0; i < jsonArray.length(); i++) {
                    infeasibleNodes.add(RouteNode.fromJson(jsonArray.getJSONObject(i)));
                }
                jobResult.infeasibleNodes = infeasibleNodes;
            }
        }

        return jobResult;
    }

    public String getError() {
        return error;
    }

    public List getInfeasibleNodes() {
        return infeasibleNodes;
    }

    public Route getRoute() {
        return route;
    }

    public RouteStatus getStatus() {
        return status;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) {
            return true;
        }
        if (o == null || getClass() != o.getClass()) {
            return false;
        }
        final RouteJobResult that = (RouteJobResult) o;
        return !(!jobId.equals(that.jobId) || status != that.status || !Objects.equals(route, that.route) || !Objects.equals(error, that.error) || errorCategory != that.errorCategory || !Objects.equals(infeasibleNodes, that.infeasibleNodes));
    }

    @Override
    public int hashCode() {
        return Objects.hash(jobId, status, route, error, errorCategory, infeasibleNodes);
    }
}

// Stand-in for the Matomo tracker SDK's org.matomo.sdk.extra.CustomVariables (the SDK is not served): numbered name/value
// pairs sent as the visit's custom variables ("_cvar", JSON).
package org.matomo.sdk.extra;

import org.json.JSONArray;
import org.json.JSONObject;
import org.matomo.sdk.QueryParams;
import org.matomo.sdk.TrackMe;

import java.util.Map;
import java.util.TreeMap;

/**
 * Keeps any index and text; the SDK ignores an index below 1 and cuts name and value to 200
 * characters.
 */
public class CustomVariables {
    private final Map<Integer, String[]> variables = new TreeMap<>();

    public CustomVariables put(int index, String name, String value) {
        variables.put(index, new String[]{name, value});
        return this;
    }

    public TrackMe injectVisitVariables(TrackMe trackMe) {
        trackMe.set(QueryParams.VISIT_SCOPE_CUSTOM_VARIABLES, toString());
        return trackMe;
    }

    @Override
    public String toString() {
        JSONObject json = new JSONObject();
        try {
            for (Map.Entry<Integer, String[]> entry : variables.entrySet()) {
                JSONArray pair = new JSONArray();
                pair.put(entry.getValue()[0]);
                pair.put(entry.getValue()[1]);
                json.put(Integer.toString(entry.getKey()), pair);
            }
        } catch (org.json.JSONException e) {
            throw new IllegalStateException(e);
        }
        return json.toString();
    }
}

/*
 * Reads a JSON string field, giving empty text when missing or null.
 */
package app.util;

import org.json.JSONObject;

public abstract class JsonUtils {
    public static String getStringOrEmpty(JSONObject o, String key) {
        return !o.isNull(key) ? o.optString(key) : "";
    }
}

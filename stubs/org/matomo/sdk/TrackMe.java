// Stand-in for the Matomo tracker SDK's org.matomo.sdk.TrackMe (the SDK is not served): the parameters of one tracking call.
package org.matomo.sdk;

import java.util.HashMap;
import java.util.Map;

public class TrackMe {
    private final Map<String, String> values = new HashMap<>();

    public synchronized TrackMe set(QueryParams key, String value) {
        if (value == null) {
            values.remove(key.toString());
        } else {
            values.put(key.toString(), value);
        }
        return this;
    }

    public synchronized String get(QueryParams key) {
        return values.get(key.toString());
    }

    public synchronized Map<String, String> toMap() {
        return new HashMap<>(values);
    }
}

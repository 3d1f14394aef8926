// Stand-in for the Matomo tracker SDK's org.matomo.sdk.extra.TrackHelper (the SDK is not served): builds TrackMe objects
// for events.
package org.matomo.sdk.extra;

import org.matomo.sdk.QueryParams;
import org.matomo.sdk.TrackMe;

public class TrackHelper {
    private TrackHelper() {
    }

    public static TrackHelper track() {
        return new TrackHelper();
    }

    public EventBuilder event(String category, String action) {
        return new EventBuilder(category, action);
    }

    public static class EventBuilder {
        private final String category;
        private final String action;
        private String name;
        private Float value;

        EventBuilder(String category, String action) {
            this.category = category;
            this.action = action;
        }

        public EventBuilder name(String name) {
            this.name = name;
            return this;
        }

        public EventBuilder value(Float value) {
            this.value = value;
            return this;
        }

        public TrackMe build() {
            // Starts from an empty TrackMe, whereas the SDK's EventBuilder copies the helper's
            // base TrackMe first.
            return new TrackMe()
                    .set(QueryParams.EVENT_CATEGORY, category)
                    .set(QueryParams.EVENT_ACTION, action)
                    .set(QueryParams.EVENT_NAME, name)
                    .set(QueryParams.EVENT_VALUE, value != null ? value.toString() : null);
        }
    }
}

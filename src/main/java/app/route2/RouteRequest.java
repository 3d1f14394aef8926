/*
 * Serializes a route request to JSON: start and end stops, walking speed, destination stops,
 * optional opening hours, a default stop duration, the start date, platform and version. Values
 * are gathered in RouteRequestBuilder, whose constructor takes only the start. build copies the
 * builder's fields into the request's final fields, with the lists passed by reference, and toJson
 * then writes them out.
 */
package app.route2;

import app.route.model.RouteStop;
import app.route.model.TimeRange;

import app.util.AppUtils;

import java.util.Date;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class RouteRequest {

    private final RouteStop start;
    private final RouteStop end;
    private final int walkingSpeedMps;

    private final List destinations;
    private final List openingHours;
    private final int durationMin;
    private final Date startDate;
    private final String platform;
    private final String version;

    public JSONObject toJson() throws JSONException {

        final JSONObject json = new JSONObject();

        // start, end and destinations are written unconditionally, so the builder must set all
        // three before toJson is called.
        json.put("start", start.toJson());
        json.put("end", end.toJson());

        // A walking speed that was never set is sent as 0.
        json.put("walkingSpeedMps", walkingSpeedMps);

        final JSONArray jsonDestinations = new JSONArray();
        for (final Object destination : destinations) {
            jsonDestinations.put(((RouteStop) destination).toJson());
        }
        json.put("destinations", jsonDestinations);

        // Opening hours, start date, platform and version are left out of the JSON when unset.
        if (openingHours != null) {
            final JSONArray jsonOpeningHours = new JSONArray();
            for (final Object openingHour : openingHours) {
                jsonOpeningHours.put(((TimeRange) openingHour).toJson());
            }
            json.put("openingHours", jsonOpeningHours);
        }

        final JSONObject durationMinJson = new JSONObject();
        // durationMin is nested under a DEFAULT key, and a zero or negative value becomes 15:
        // setDurationMin(0) sends {"DEFAULT":15}.
        durationMinJson.put("DEFAULT", (durationMin > 0 ? durationMin : 15));
        json.put("durationMin", durationMinJson);

        if (startDate != null) {
            // Written as ISO text in UTC by AppUtils.
            json.put("startDate", AppUtils.formatIsoUtc(startDate));
        }

        if (platform != null) {
            json.put("platform", platform);
        }
        if (version != null) {
            json.put("version", version);
        }

        return json;
    }

    private RouteRequest(RouteRequestBuilder builder) {
        start = builder.start;
        end = builder.end;
        walkingSpeedMps = builder.walkingSpeedMps;
        destinations = builder.destinations;
        openingHours = builder.openingHours;
        durationMin = builder.durationMin;
        startDate = builder.startDate;
        version = builder.version;
        platform = builder.platform;
    }

    public static class RouteRequestBuilder {

        private RouteStop start;
        private RouteStop end;
        private int walkingSpeedMps;
        private List destinations;
        private List openingHours;
        private int durationMin;
        private Date startDate;
        private String version;
        private String platform;

        public RouteRequestBuilder(RouteStop start) {
            this.start = start;
        }

        /**
         * build can be called more than once, and each resulting request shares the builder's
         * current lists.
         */
        public RouteRequest build() {
            return new RouteRequest(this);
        }

        public RouteRequestBuilder setDestinations(List destinations) {
            this.destinations = destinations;
            return this;
        }

        public RouteRequestBuilder setDurationMin(int durationMin) {
            this.durationMin = durationMin;
            return this;
        }

        public RouteRequestBuilder setEnd(RouteStop end) {
            this.end = end;
            return this;
        }

        public RouteRequestBuilder setOpeningHours(List openingHours) {
            this.openingHours = openingHours;
            return this;
        }

        public RouteRequestBuilder setPlatform(String platform) {
            this.platform = platform;
            return this;
        }

        public RouteRequestBuilder setStartDate(Date date) {
            this.startDate = date;
            return this;
        }

        public RouteRequestBuilder setVersion(String version) {
            this.version = version;
            return this;
        }

        public RouteRequestBuilder setWalkingSpeedMps(int walkingSpeedMps) {
            this.walkingSpeedMps = walkingSpeedMps;
            return this;
        }
    }

}

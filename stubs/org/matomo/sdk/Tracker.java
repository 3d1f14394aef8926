// Stand-in for the Matomo tracker SDK's org.matomo.sdk.Tracker (the SDK is not served): an analytics tracker that completes
// each TrackMe with the site, visitor and user and keeps it in memory (getTracked()); nothing is sent.
package org.matomo.sdk;

import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

public class Tracker {
    private final Matomo matomo;
    private final String apiUrl;
    private final int siteId;
    private final List<TrackMe> tracked = new ArrayList<>();
    private long dispatchInterval = 120 * 1000;
    private String visitorId = UUID.randomUUID().toString().replace("-", "").substring(0, 16);
    private String userId;

    Tracker(Matomo matomo, String apiUrl, int siteId) {
        this.matomo = matomo;
        this.apiUrl = apiUrl;
        this.siteId = siteId;
    }

    public Tracker setDispatchInterval(long dispatchInterval) {
        this.dispatchInterval = dispatchInterval;
        return this;
    }

    public Tracker setUserId(String userId) {
        this.userId = userId;
        return this;
    }

    public String getVisitorId() {
        return visitorId;
    }

    public Tracker setVisitorId(String visitorId) {
        this.visitorId = visitorId;
        return this;
    }

    public synchronized Tracker track(TrackMe trackMe) {
        trackMe.set(QueryParams.SITE_ID, Integer.toString(siteId));
        trackMe.set(QueryParams.RECORD, "1");
        trackMe.set(QueryParams.VISITOR_ID, visitorId);
        trackMe.set(QueryParams.USER_ID, userId);
        tracked.add(trackMe);
        return this;
    }

    /** Not in the SDK: what this stand-in has tracked so far. */
    public synchronized List<TrackMe> getTracked() {
        return new ArrayList<>(tracked);
    }
}

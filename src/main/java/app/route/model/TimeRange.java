package app.route.model;

import app.util.AppUtils;

import java.util.Date;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * A time window of the route request, e.g. the fair's opening hours: {"begin", "end"} in ISO UTC.
 */
public final class TimeRange {

    private final Date begin;
    private final Date end;

    public TimeRange(Date begin, Date end) {
        this.begin = begin;
        this.end = end;
    }

    public Date getBegin() {
        return begin;
    }

    public Date getEnd() {
        return end;
    }

    public JSONObject toJson() throws JSONException {
        JSONObject json = new JSONObject();
        json.put("begin", AppUtils.formatIsoUtc(begin));
        json.put("end", AppUtils.formatIsoUtc(end));
        return json;
    }
}

package app.contacts;

import app.util.AppUtils;

import java.util.Date;
import java.util.Objects;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * A block of time with a duration and a break, read from JSON.
 */
public class WorkBlock {

    /**
     * Block start
     */
    private Date start;

    /**
     * Block end
     */
    private Date end;

    /**
     * Duration, -1 if not given
     */
    private int duration;

    /**
     * Break, -1 if not given
     */
    private int breakTime;

    /**
     * Returns a WorkBlock parsed from a JSON object
     */
    public static WorkBlock fromJson(JSONObject jsonObject) throws JSONException {
        WorkBlock workBlock = new WorkBlock();

        // from and to are required. Both are parsed as ISO dates and converted to local time.
        workBlock.start = AppUtils.toLocalTime(AppUtils.parseIsoDate(jsonObject.getString("from")));
        workBlock.end = AppUtils.toLocalTime(AppUtils.parseIsoDate(jsonObject.getString("to")));

        // optInt returns -1 both when the key is missing and when the value is not numeric.
        workBlock.duration = jsonObject.optInt("duration", -1);

        workBlock.breakTime = jsonObject.optInt("break", -1);

        return workBlock;
    }

    public int getDuration(){
        return this.duration;
    }

    public Date getStart(){
        return this.start;
    }

    public Date getEnd(){
        return this.end;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;
        WorkBlock workBlock = (WorkBlock) o;
        // All four fields take part, matching the fields hashed in hashCode.
        return duration == workBlock.duration && breakTime == workBlock.breakTime && Objects.equals(start, workBlock.start) && Objects.equals(end, workBlock.end);
    }

    @Override
    public int hashCode() {
        return Objects.hash(start, end, duration, breakTime);
    }
}

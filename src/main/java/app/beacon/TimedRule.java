/*
 * Base for beacon actions that are valid only at certain times or for certain interests.
 * isActiveAt first requires the instant to fall within startDate to endDate inclusive, with null
 * bounds open. When both window arrays are set, it also requires at least one window pair i to
 * contain the instant. matchesTags defers to FeatureConfig's interest matching.
 */
package app.beacon;

import app.featureconfig.FeatureConfig;

import java.util.Date;

public abstract class TimedRule {

    protected Date[] windowEnds;

    protected Date endDate;

    protected Date[] windowStarts;

    protected Date startDate;

    protected String[] tags;

    private static boolean isInRange(Date start, Date end, long instant) {
        long startTime = start == null ? Long.MIN_VALUE : start.getTime();
        long endTime = end == null ? Long.MAX_VALUE : end.getTime();
        return (startTime <= instant) && (instant <= endTime);
    }

    public Date getEndDate() {
        return endDate;
    }

    public Date getStartDate() {
        return startDate;
    }

    /**
     * windowEnds is indexed by windowStarts' length, so it must be at least as long. For example,
     * with windows 9:00–10:00 and 14:00–15:00, an instant at 12:00 inside the overall range
     * returns false.
     */
    public boolean isActiveAt(long time) {
        if (isInRange(this.getStartDate(), this.getEndDate(), time)) {
            if (this.windowStarts != null && this.windowEnds != null) {
                for (int i = 0; i < this.windowStarts.length; ++i) {
                    if (isInRange(this.windowStarts[i], this.windowEnds[i], time)) {
                        return true;
                    }
                }

                return false;
            } else {
                return true;
            }
        } else {
            return false;
        }
    }

    public boolean matchesTags() {
        return FeatureConfig.hasMatchingInterest(tags);
    }

}

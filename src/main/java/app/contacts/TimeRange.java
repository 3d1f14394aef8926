/*
 * Holder with no setters that pairs a day index with start and end calendars; the calendars are
 * stored as passed, so changing them outside the object also changes the range.
 */
package app.contacts;

import java.util.Calendar;

public class TimeRange {
    private int dayIndex;
    private Calendar start;
    private Calendar end;

    public TimeRange(int dayIndex, Calendar start, Calendar end) {
        this.dayIndex = dayIndex;
        this.start = start;
        this.end = end;
    }

    public Calendar getStart() {
        return start;
    }

    public int getDayIndex() {
        return dayIndex;
    }

    public Calendar getEnd() {
        return end;
    }
}

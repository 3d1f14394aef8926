/*
 * Loads competition periods from the web tours config once, at construction, and answers where a
 * date falls relative to them. Each period is a two-element start/end Date array stored in a
 * TreeMap under its start day string. getPeriod copies the values into an array on every call and
 * picks one by position. getSurroundingDates relies on findPeriodIndex to choose between three
 * cases, then fills three slots: previous end, next start and current end.
 */
package app.prefs;

import app.util.PropertyListMap;

import de.teldatix.android.eyeguidecf.EyeGuideCFApp;

import java.text.DateFormat;
import java.util.Date;
import java.util.Map;
import java.util.TreeMap;

public class CompetitionSchedule {
    private Map competitionPeriods;
    /**
     * Formats days in Europe/Berlin as yyyy-MM-dd, whose string order matches date order, so the
     * TreeMap keeps periods chronological.
     */
    private final DateFormat dateFormat;

    private Date[] getPeriod(int index) {
        // Periods are kept sorted by their start day key
        return ((Date[][])this.competitionPeriods.values().toArray(new Date[0][]))[index];
    }

    private void loadCompetitions() {
        PropertyListMap competitionConfig = EyeGuideCFApp.getInstance().getWebToursConfigPlist();
        if (competitionConfig != null) {
            Object[] startDates = (Object[])competitionConfig.get("stepCountingCompetitionBegin");
            Object[] endDates = (Object[])competitionConfig.get("stepCountingCompetitionEnd");
            if (startDates != null) {
                for (int i = 0; i < startDates.length; i++) {
                    Date startDate = (Date)startDates[i];
                    // Expects the end array to hold an entry for every start index.
                    Date endDate = (Date)endDates[i];
                    String dateKey = this.dateFormat.format(startDate);
                    Date[] dates = new Date[]{startDate, endDate};
                    // Two periods starting on the same day share a key, so the later one replaces
                    // the earlier.
                    this.competitionPeriods.put(dateKey, dates);
                }
            }
        }
    }

    public CompetitionSchedule() {
        this.competitionPeriods = new TreeMap();
        this.dateFormat = StepCounting.createDayFormat();
        this.loadCompetitions();
    }

    public int findPeriodIndex(Date selectedDate) {
        if (this.competitionPeriods.isEmpty()) {
            return -1;
        }

        Date[] firstDates = getPeriod(0);
        Date[] lastDates = getPeriod(competitionPeriods.size()-1);

        if (selectedDate.before(firstDates[0])) {
            return -1;
        }

        if (selectedDate.after(lastDates[1])) {
            return 1;
        }

        // This is a position class, not a period index: 0 covers any date from the first start to
        // the last end, gaps between periods included.
        return 0;
    }

    public Date[] getSurroundingDates(Date selectedDate) {
        int periodIndex = findPeriodIndex(selectedDate);
        Date[] dates = new Date[3];

        if (periodIndex < 0) {
            // Date is before the first competition
            dates[0] = null;
            dates[1] = getPeriod(0)[0];
            dates[2] = null;

        } else if (periodIndex > 0) {
            // Date is after the last competition
            Date endDate = getPeriod(competitionPeriods.size() - 1)[1];
            dates[0] = endDate;
            dates[1] = null;
            dates[2] = null;

        } else {
            for (int i = 0; i < competitionPeriods.size(); i++) {
                Date startDate = getPeriod(i)[0];
                Date endDate = getPeriod(i)[1];
                Date previousEndDate = null;

                if (i > 0) {
                    previousEndDate = getPeriod(i - 1)[1];
                }

                // With periods on days 1–10 and 20–30, day 5 matches here at i=0 and yields null,
                // null, day 10. Day 15 fails both tests at i=0, then at i=1 the start is after it
                // and day 10 is before it, which gives day 10, day 20, null. The comparisons are
                // strict, so a date equal to a start or an end leaves all three slots null.
                if (endDate.after(selectedDate) && startDate.before(selectedDate)) {
                    // Date is within startDate and endDate of a competition
                    dates[0] = null;
                    dates[1] = null;
                    dates[2] = endDate;
                    break;

                } else if (startDate.after(selectedDate) && (previousEndDate == null || previousEndDate.before(selectedDate))) {
                    // Date is between two competitions
                    dates[0] = previousEndDate;
                    dates[1] = startDate;
                    dates[2] = null;
                    break;
                }
            }
        }

        return dates;
    }
}

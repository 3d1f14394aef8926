/*
 * Shows talks as a row of day buttons above a calendar whose columns are the theme groups of the
 * selected day. preloadData calls createAdapter, which only runs loadDays: each theme's talks are
 * split into one-day segments and grouped per theme and day into DayGroups, stored in dayMap under
 * a yyyyMMdd key, while days keeps one sorted Date per key. onPostRefresh rebuilds the buttons
 * from days and checks one. Each check runs through DayCheckListener and updateCard into
 * onCheckedChanged, which records selectedDay, feeds that day's groups to the calendar view
 * through DayAdapter and unchecks the other buttons.
 */
package app.calendar;

import app.util.NavigationHelper;
import app.util.AppUris;

import app.util.AppUtils;
import app.util.DisplayUtils;

import android.app.Activity;
import android.content.Context;
import android.os.Bundle;
import android.transition.ChangeBounds;
import android.transition.TransitionManager;
import android.transition.TransitionSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.core.content.ContextCompat;
import androidx.core.util.Pair;

import com.google.android.material.card.MaterialCardView;

import de.teldatix.android.eyeguidecf.EyeGuideCFApp;
import de.teldatix.android.eyeguidecf.R;
import de.teldatix.android.eyeguidecf.guide2015.view.CalendarView;

import app.agenda.Lecture;
import app.agenda.LectureByThemeQuery;

import app.entity.Theme;
import app.entity.ThemeQuery;

import app.model.Item;
import app.model.ViewMode;

import app.featureconfig.AppLog;
import app.featureconfig.FeatureConfig;

import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;

public final class TimelineCalendarFragment extends CalendarFragment
        implements MaterialCardView.OnCheckedChangeListener {
    /**
     * Locale.ROOT keeps the key digits independent of the device language, so any day maps to the
     * same eight-digit year-month-day string.
     */
    private static final SimpleDateFormat DATE_KEY_FORMAT = new SimpleDateFormat("yyyyMMdd", Locale.ROOT);
    private Bundle savedState;
    private String talkId;
    private LinearLayout container;
    /**
     * Maps a day key to the DayGroups of that day, one per theme with talks on it, in the order
     * the themes were loaded.
     */
    private HashMap dayMap;
    /**
     * One Date per key in dayMap, sorted chronologically at the end of loadDays; button index i
     * and selectedDay refer to position i here.
     */
    private ArrayList days;
    private TextView emptyView;
    /**
     * Index into days of the checked button; null before any choice, and -1 when a restored bundle
     * had no "calDay" entry.
     */
    private Integer selectedDay;

    /**
     * A day's Date is added to dates only when its key is new, so a second theme on the same day
     * just appends its group to the existing list.
     */
    private DayGroup addDayGroup(Theme theme, Lecture entry, ArrayList dates) {
        DayGroup group = new DayGroup(theme, new ArrayList());
        group.entries.add(entry);
        String key = formatDayKey(entry.getBeginDate());
        if (!dayMap.containsKey(key)) {
            dates.add(entry.getBeginDate());
            ArrayList groups = new ArrayList();
            dayMap.put(key, groups);
            groups.add(group);
        } else {
            ((ArrayList) dayMap.get(key)).add(group);
        }
        return group;
    }

    private void sortDays(ArrayList dates) {
        Collections.sort(dates, new Comparator() {
            @Override
            public int compare(Object first, Object second) {
                return compareDates((Date) first, (Date) second);
            }

            public int compareDates(Date first, Date second) {
                return first.compareTo(second);
            }
        });
    }

    /**
     * dayMap and days are rebuilt from scratch on every call; the two calendars are shared by
     * splitting, sorting and grouping.
     */
    private void loadDays() {
        final Calendar firstCal = Calendar.getInstance();
        final Calendar secondCal = Calendar.getInstance();
        dayMap = new HashMap();
        days = new ArrayList();
        Iterator iterator = new ThemeQuery(talkId, Lecture.class).load(ViewMode.LIST).iterator();
        while (iterator.hasNext()) {
            Item temp = (Item) iterator.next();
            ArrayList lectures = new LectureByThemeQuery(temp.getUuid()).load(ViewMode.LIST);
            // When sessionsOnly is "1" in the fragment URI, talks that have a parent are dropped
            // and only top-level talks remain.
            String onlySessions = uri.getQueryParameter("sessionsOnly");
            if (onlySessions != null && "1".equals(onlySessions)) {
                ArrayList filteredLectures = new ArrayList();
                Iterator nested = lectures.iterator();
                while (nested.hasNext()) {
                    Lecture lecture = (Lecture) nested.next();
                    if (!lecture.hasParent()) {
                        filteredLectures.add(lecture);
                    }
                }
                lectures = filteredLectures;
            }
            ArrayList dayEntries = splitIntoDays(lectures, firstCal, secondCal);
            if (!dayEntries.isEmpty()) {
                // Sorts by day only; because the sort is stable, segments on the same day keep
                // their order from splitIntoDays.
                Collections.sort(dayEntries, new Comparator() {
                    @Override
                    public int compare(Object first, Object second) {
                        return compareStart((Lecture) first, (Lecture) second);
                    }

                    public int compareStart(Lecture first, Lecture second) {
                        firstCal.setTime(first.getBeginDate());
                        secondCal.setTime(second.getBeginDate());
                        if (firstCal.get(Calendar.YEAR) == secondCal.get(Calendar.YEAR)) {
                            if (firstCal.get(Calendar.DAY_OF_YEAR) == secondCal.get(Calendar.DAY_OF_YEAR)) {
                                return 0;
                            }
                            if (firstCal.get(Calendar.DAY_OF_YEAR) <= secondCal.get(Calendar.DAY_OF_YEAR)) {
                                return -1;
                            }
                            return 1;
                        }
                        if (firstCal.get(Calendar.YEAR) < secondCal.get(Calendar.YEAR)) {
                            return -1;
                        }
                        return 1;
                    }
                });
                Theme theme = (Theme) temp;
                // Opens a new DayGroup whenever a segment's day differs from that of the last
                // entry in the current group; a theme with segments on days 1, 1 and 2 yields two
                // groups.
                DayGroup current = addDayGroup(theme, (Lecture) dayEntries.get(0), days);
                for (int index = 1; index < dayEntries.size(); index++) {
                    Lecture previous = (Lecture) current.entries.get(current.entries.size() - 1);
                    Lecture next = (Lecture) dayEntries.get(index);
                    firstCal.setTime(previous.getBeginDate());
                    secondCal.setTime(next.getBeginDate());
                    if (firstCal.get(Calendar.YEAR) != secondCal.get(Calendar.YEAR) || firstCal.get(Calendar.DAY_OF_YEAR) != secondCal.get(Calendar.DAY_OF_YEAR)) {
                        current = addDayGroup(theme, next, days);
                    } else {
                        current.entries.add(next);
                    }
                }
            }
        }
        // Days from all themes are collected first and sorted once here.
        sortDays(days);
    }

    private String formatDayKey(Date date) {
        return DATE_KEY_FORMAT.format(date);
    }

    private static boolean isLargeScreen() {
        // Large screens get full weekday names, dates under them and wider margins in
        // addTimeLineGroupButtons.
        return DisplayUtils.isTablet() || DisplayUtils.getOrientation() == 2;
    }

    private static void applyCardStyle(MaterialCardView card, TextView label, Activity activity, LinearLayout.LayoutParams selectedParams, LinearLayout.LayoutParams normalParams, MaterialCardView.OnCheckedChangeListener listener, MaterialCardView checkedCard, boolean checked) {
        // Animates the size change caused by switching between the checked and the unchecked
        // layout params.
        TransitionManager.beginDelayedTransition(card, new TransitionSet().addTransition(new ChangeBounds()));
        if (checked) {
            label.setTextColor(ContextCompat.getColor(activity, R.color.white));
            card.setLayoutParams(selectedParams);
        } else {
            label.setTextColor(ContextCompat.getColor(activity, R.color.black));
            card.setLayoutParams(normalParams);
        }
        // The listener is told only after restyling, and it receives the card that actually
        // changed.
        listener.onCheckedChanged(checkedCard, checked);
    }

    private static void checkCard(MaterialCardView card, View clicked) {
        // A click only ever checks a card; unchecking happens in uncheckOthers when another card
        // is chosen.
        card.setChecked(true);
    }

    // Splits entries spanning several days into one entry per day.
    private ArrayList splitIntoDays(ArrayList lectures, Calendar startCal, Calendar endCal) {
        Iterator iterator = lectures.iterator();
        ArrayList result = new ArrayList();
        Lecture lecture;
        while (iterator.hasNext()) {
            lecture = (Lecture) iterator.next();
            startCal.setTime(lecture.getBeginDate());
            endCal.setTime(lecture.getEndDate());
            // Talks that begin and end on the same day are passed through unchanged.
            if (startCal.get(Calendar.YEAR) == endCal.get(Calendar.YEAR)) {
                if (startCal.get(Calendar.DAY_OF_YEAR) == endCal.get(Calendar.DAY_OF_YEAR)) {
                    result.add(lecture);
                    continue;
                }
            }
            // later segments start at midnight unless the start time of day lies before the end time of day
            boolean alignDay = !(startCal.get(Calendar.HOUR_OF_DAY) <= endCal.get(Calendar.HOUR_OF_DAY)
                    && (startCal.get(Calendar.HOUR_OF_DAY) != endCal.get(Calendar.HOUR_OF_DAY)
                            || startCal.get(Calendar.MINUTE) <= endCal.get(Calendar.MINUTE))
                    && (startCal.get(Calendar.HOUR_OF_DAY) != endCal.get(Calendar.HOUR_OF_DAY)
                            || startCal.get(Calendar.MINUTE) != endCal.get(Calendar.MINUTE)
                            || startCal.get(Calendar.SECOND) < endCal.get(Calendar.SECOND)));
            // one second before the following midnight
            Calendar midnight = Calendar.getInstance();
            midnight.setTime(lecture.getBeginDate());
            midnight.add(Calendar.DAY_OF_YEAR, 1);
            midnight.set(Calendar.AM_PM, 0);
            midnight.set(Calendar.HOUR_OF_DAY, 0);
            midnight.set(Calendar.MINUTE, 0);
            midnight.set(Calendar.SECOND, 0);
            midnight.add(Calendar.SECOND, -1);
            int guard = 0;
            boolean lastDay = false;
            // Each pass copies the talk and sets its begin to startCal; setEndDate runs only
            // before the last day, so the last segment keeps the end the copy was made with. For
            // example, 10:00 on day 1 to 16:00 on day 3 gives 10:00–23:59:59, then 10:00–23:59:59
            // on day 2, then 10:00–16:00. alignDay stays false because the begin time lies before
            // the end time.
            do {
                Lecture segment = new Lecture(lecture);
                segment.setBeginDate(startCal.getTime());
                if (startCal.get(Calendar.YEAR) == endCal.get(Calendar.YEAR)) {
                    if (startCal.get(Calendar.DAY_OF_YEAR) == endCal.get(Calendar.DAY_OF_YEAR)) {
                        lastDay = true;
                    }
                }
                if (!lastDay) {
                    segment.setEndDate(midnight.getTime());
                }
                // A segment that would begin exactly at the end instant is not added, and
                // splitting stops.
                if (startCal.equals(endCal)) {
                    break;
                }
                result.add(segment);
                startCal.add(Calendar.DAY_OF_YEAR, 1);
                // For 18:00 on day 1 to 09:00 on day 2, the begin time is not before the end time,
                // so the second segment runs from 00:00 to the original end.
                if (alignDay) {
                    startCal.set(Calendar.AM_PM, 0);
                    startCal.set(Calendar.HOUR_OF_DAY, 0);
                    startCal.set(Calendar.MINUTE, 0);
                    startCal.set(Calendar.SECOND, 0);
                }
                midnight.add(Calendar.DAY_OF_YEAR, 1);
                guard = guard + 1;
                // Caps one talk at 100 segments; the error is logged and the segments built so far
                // are kept.
                if (guard == 100) {
                    AppLog.logError(String.format("timespan too long for talk %s: %d %d in list of %d talks", lecture.getId(), lecture.getBeginDate().getTime(), lecture.getEndDate().getTime(), lectures.size()));
                    break;
                }
            } while (!lastDay);
        }
        return result;
    }

    private void refreshCalendarView() {
        CalendarView calendarView = getCalendarView();
        // selectedDay indexes days, and its key is always present in dayMap, because loadDays adds
        // each Date together with its key.
        DayAdapter adapter = new DayAdapter((ArrayList) dayMap.get(formatDayKey((Date) days.get(selectedDay.intValue()))));
        // A restored bundle is used for the first refresh only. After that the calendar view's
        // current state is saved into a new bundle and handed back, so it carries over between day
        // switches.
        Bundle state = savedState;
        if (state == null) {
            state = createSavedState();
        }
        calendarView.setDataSource(adapter, state);
        if (savedState != null) {
            savedState = null;
        }
    }

    /**
     * DayCheckListener calls this on every check change of a day card.
     */
    public static void updateCard(MaterialCardView card, TextView label, Activity activity, LinearLayout.LayoutParams selectedParams, LinearLayout.LayoutParams normalParams, MaterialCardView.OnCheckedChangeListener listener, MaterialCardView checkedCard, boolean checked) {
        applyCardStyle(card, label, activity, selectedParams, normalParams, listener, checkedCard, checked);
    }

    // Returns the index of today's button (0 if today is not shown), or -1 if no buttons can be added.
    public static int addTimeLineGroupButtons(final Activity activity, List dates, LinearLayout container, int maxCount, final MaterialCardView.OnCheckedChangeListener listener) {
        int result;
        if (activity != null && dates != null && dates.size() > 0 && container != null) {
            // A maxCount of 0 or less means no limit; otherwise only the first maxCount dates get
            // buttons.
            int count = maxCount > 0 && dates.size() > maxCount ? maxCount : dates.size();
            boolean largeScreen = isLargeScreen();
            int margin = 15;
            if (count > 8 && !largeScreen) {
                margin = 10;
            }
            String weekdayPattern = "EEEE";
            if (count > 3 && !largeScreen) {
                weekdayPattern = "EE";
            }
            String lang = FeatureConfig.getLanguage();
            Locale locale = new Locale(lang);
            String separator = AppUtils.getDateSeparator(locale);
            // Today's index defaults to 0. If an exception stops the loop, 0 is still returned and
            // the buttons added so far stay in the container.
            result = 0;
            try {
                StringBuilder stringBuilder = new StringBuilder();
                stringBuilder.append("d");
                stringBuilder.append(separator);
                stringBuilder.append('M');
                // The trailing dot is added only for a dot separator, giving "d.M." for "." and
                // "d/M" for "/".
                stringBuilder.append(".".equals(separator) ? "." : "");
                String dateFmt = stringBuilder.toString();
                DateFormat weekdayFormat = new SimpleDateFormat(weekdayPattern, locale);
                DateFormat dateFormat = new SimpleDateFormat(dateFmt, locale);
                LayoutInflater inflater = (LayoutInflater) activity.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
                Date now = new Date();
                Calendar current = Calendar.getInstance();
                current.setTime(now);
                for (int index = 0; index < count; index++) {
                    Date date = (Date) dates.get(index);
                    Calendar calendar = Calendar.getInstance();
                    calendar.setTime(date);
                    // Year, month and day are compared, so any time on today's date matches; when
                    // no date is today, result stays 0.
                    if (calendar.get(Calendar.YEAR) == current.get(Calendar.YEAR) && calendar.get(Calendar.MONTH) == current.get(Calendar.MONTH) && calendar.get(Calendar.DAY_OF_MONTH) == current.get(Calendar.DAY_OF_MONTH)) {
                        result = index;
                    }
                    MaterialCardView card = (MaterialCardView) inflater.inflate(R.layout.timebox, null);
                    LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.MATCH_PARENT, 1.0f);
                    params.setMargins(margin, margin, margin, margin);
                    // Checked cards use margins of 5 against 15 or 10 for unchecked ones, so the
                    // selected card grows inside the same weighted slot.
                    LinearLayout.LayoutParams checkedParams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.MATCH_PARENT, 1.0f);
                    checkedParams.setMargins(5, 5, 5, 5);
                    TextView label = card.findViewById(R.id.title);
                    String dayName = weekdayFormat.format(date);
                    // Dates appear under the weekday for fewer than seven days or on large
                    // screens; nine days on a small screen show only a short weekday at text size
                    // 11.
                    boolean includeDate = count < 7 || largeScreen;
                    if (includeDate) {
                        dayName = dayName + "\n" + dateFormat.format(date);
                    }
                    if (count > 8 && !largeScreen) {
                        label.setTextSize(11.0f);
                    }
                    label.setText(dayName);
                    // onCheckedChanged reads this tag back as selectedDay.
                    card.setTag(index);
                    card.setChecked(false);
                    card.setCheckable(true);
                    card.setCheckedIcon(null);
                    card.setOnCheckedChangeListener(new DayCheckListener(card, label, activity, checkedParams, params, listener));
                    card.setOnClickListener(clicked -> checkCard(card, clicked));
                    card.setLayoutParams(params);
                    container.addView(card);
                }
            } catch (Exception e) {
                AppLog.logError("An exception occurred during addTimeLineGroupButtons: " + e.getMessage());
            }
        } else {
            result = -1;
        }
        return result;
    }

    @Override
    public void onEntryClicked(Lecture entry) {
        NavigationHelper.navigate(AppUris.sessionUri(entry.getUuid()));
    }

    protected void checkButton(int index) {
        // Indexes beyond the last card are ignored.
        if (container.getChildCount() > index) {
            ((MaterialCardView) container.getChildAt(index)).setChecked(true);
        }
    }

    protected void uncheckOthers() {
        int index = 0;
        while (index < container.getChildCount()) {
            // selectedDay is unboxed here; it must be set, which holds when this runs from
            // onCheckedChanged. Each unchecked card fires its DayCheckListener with false, which
            // restyles it, and onCheckedChanged ignores false.
            if (index != selectedDay) {
                ((MaterialCardView) container.getChildAt(index)).setChecked(false);
            }
            index++;
        }
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
    }

    @Override
    protected void onPostRefresh() {
        // Buttons are rebuilt with no count limit. super is not called; the calendar view gets its
        // data through refreshCalendarView whenever a button becomes checked.
        container.removeAllViews();
        int checkedIndex = addTimeLineGroupButtons(getActivity(), days, container, 0, this);
        if (checkedIndex == -1) {
            emptyView.setVisibility(View.VISIBLE);
            AppLog.logWarning("No calendar entries found.");
        } else {
            emptyView.setVisibility(View.GONE);
            // Without a previous choice, today's button, or else the first one, is checked; after
            // a restore the saved index is checked again. Either way the check fires
            // onCheckedChanged and fills the calendar.
            if (selectedDay == null || selectedDay.intValue() == -1) {
                selectedDay = checkedIndex;
                checkButton(checkedIndex);
            } else {
                MaterialCardView card = (MaterialCardView) container.getChildAt(selectedDay.intValue());
                if (card != null) {
                    card.setChecked(true);
                }
            }
        }
    }

    @Override
    public void onSaveInstanceState(Bundle state) {
        super.onSaveInstanceState(state);
        getCalendarView().saveState(state);
        if (selectedDay != null) {
            state.putInt("calDay", selectedDay.intValue());
        }
    }

    @Override
    public void onCheckedChanged(MaterialCardView buttonView, boolean isChecked) {
        if (isChecked) {
            AppLog.logInfo("onCheckedChanged");
            // The tag set in addTimeLineGroupButtons is the button's index into days.
            selectedDay = (Integer) buttonView.getTag();
            refreshCalendarView();
            uncheckOthers();
        }
    }

    @Override
    protected Bundle createSavedState() {
        Bundle state = new Bundle();
        getCalendarView().saveState(state);
        return state;
    }

    @Override
    protected int getLayoutRes() {
        return R.layout.fragment_timeline_calendar;
    }

    @Override
    protected void setupViews(View view, Bundle savedInstanceState) {
        if (savedInstanceState != null) {
            savedState = savedInstanceState;
            // -1 marks a bundle without a saved choice, and onPostRefresh replaces it with today's
            // index.
            selectedDay = savedInstanceState.getInt("calDay", -1);
        }
        container = view.findViewById(R.id.layButtons);
        emptyView = view.findViewById(R.id.tvEmpty);
        // talkId selects the themes in loadDays; noHeader defaults to false when absent.
        talkId = uri.getQueryParameter("id");
        getCalendarView().setNoHeader(uri.getBooleanQueryParameter("noHeader", false));
    }

    @Override
    protected CalendarView.EntrySource createAdapter() {
        loadDays();
        // Returns null, so the base onPostRefresh sets no source; a DayAdapter is created for each
        // selected day instead.
        return null;
    }

    /**
     * One theme's entries on one day, shown as one calendar column.
     */
    private final class DayGroup {
        final Theme talk;
        final ArrayList entries;

        public DayGroup(Theme theme, ArrayList entries) {
            talk = theme;
            this.entries = entries;
        }
    }

    private final class DayAdapter implements CalendarView.EntrySource {
        final ArrayList groups;

        public DayAdapter(ArrayList days) {
            groups = days;
        }

        @Override
        public boolean isAllDay(int position) {
            // All-day status comes from a flag on the column's theme, not from its entries.
            return ((DayGroup) groups.get(position)).talk.hasFlag(0x1000);
        }

        @Override
        public Pair getColumn(int position) {
            // Theme colors come first; next, the dominant colors of the entries if category colors
            // are enabled; otherwise the palette color for the position.
            int[] colors = ((DayGroup) groups.get(position)).talk.getColors();
            if (colors != null) {
                return new Pair(colors, false);
            }
            if (EyeGuideCFApp.getInstance().isCategoryColorsEnabled()) {
                colors = Lecture.dominantColorsFiltered(getEntries(position), true);
                if (colors != null) {
                    return new Pair(colors, false);
                }
            }
            return new Pair(new int[] {DAY_COLORS[position % DAY_COLORS.length]}, true);
        }

        @Override
        public List getEntries(int position) {
            return ((DayGroup) groups.get(position)).entries;
        }

        @Override
        public String getTitle(int position) {
            return ((DayGroup) groups.get(position)).talk.getTitleText();
        }

        @Override
        public int getColumnCount() {
            return groups.size();
        }
    }
}

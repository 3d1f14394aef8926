/*
 * Shows every entry from AssignmentRepository as a calendar with one column per day. EventAdapter
 * loads and sorts the entries once, when preloadData calls createAdapter, and groups them by
 * calendar day. The fragment listens to SyncManager from setupViews until onDestroy, and to
 * MatchmakingManager between onStart and onStop. Matching sync responses and matchmaking refreshes
 * call onResume to reload. A restored instance state passes through savedState, so only the first
 * data-source update after a restore uses it.
 */
package app.calendar;

import app.util.NavigationHelper;
import app.util.AppUris;
import app.util.AppUtils;

import app.oauth.SyncManager;

import android.content.ContentUris;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.provider.CalendarContract;
import android.view.View;

import androidx.core.util.Pair;

import de.teldatix.android.eyeguidecf.EyeGuideCFApp;
import de.teldatix.android.eyeguidecf.R;
import de.teldatix.android.eyeguidecf.guide2015.view.CalendarView;

import app.agenda.Lecture;
import app.agenda.PrivateTalk;

import matchmaking.MatchmakingManager;
import matchmaking.RefreshListener;

import app.oauth.RequestCallback;

import app.model.Item;

import app.model.AssignmentRepository;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

public final class EventCalendarFragment extends CalendarFragment
        implements RequestCallback, RefreshListener {
    /**
     * Bundle kept by setupViews; createSavedState hands it out once and then clears it, so later
     * refreshes pass null.
     */
    private Bundle savedState;

    @Override
    public void onActivityResult(int request, int result, Intent intent) {
    }

    @Override
    public void onEntryClicked(Lecture entry) {
        // Private talks open as events of the system calendar provider, with the talk id appended
        // to the events content URI; every other entry opens through the app's own URI for it.
        if (entry instanceof PrivateTalk) {
            Uri uri = ContentUris.withAppendedId(CalendarContract.Events.CONTENT_URI, Long.valueOf(((PrivateTalk) entry).getId()));
            startActivityForResult(new Intent(Intent.ACTION_VIEW).setData(uri), 0x9b);
        } else {
            NavigationHelper.navigate(AppUris.uriForEntry(entry));
        }
    }

    @Override
    public void onRefresh() {
        onResume();
    }

    @Override
    public void onDestroy() {
        SyncManager.getInstance().removeListener(this);
        super.onDestroy();
    }

    @Override
    protected void onPostRefresh() {
        super.onPostRefresh();
    }

    @Override
    public void onSaveInstanceState(Bundle state) {
        super.onSaveInstanceState(state);
        // Stores the calendar view's own state in the same bundle, which setupViews receives again
        // after a restore.
        getCalendarView().saveState(state);
    }

    @Override
    public void onStart() {
        MatchmakingManager.getInstance().addObserver(this);
        super.onStart();
    }

    @Override
    public void onStop() {
        MatchmakingManager.getInstance().removeObserver(this);
        super.onStop();
    }

    @Override
    public void onSortChanged() {
    }

    @Override
    public void onResponse(final String permission, final Class itemClass, final Integer responseType) {
        // Refreshes when a Lecture response has bit 4 set in responseType, or when any response
        // has bit 2 set. For example, 6 refreshes for every class, while 4 refreshes only for
        // Lecture.
        boolean refresh = itemClass.equals(Lecture.class) && (responseType & 4) != 0;
        refresh = refresh || (responseType & 2) != 0;
        if (refresh) {
            onResume();
        }
    }

    @Override
    protected Bundle createSavedState() {
        Bundle temp = savedState;
        if (temp != null) {
            savedState = null;
        }
        return temp;
    }

    @Override
    protected int getLayoutRes() {
        return R.layout.fragment_calendar;
    }

    @Override
    protected void setupViews(View rootView, Bundle savedInstanceState) {
        // This registration is undone in onDestroy.
        SyncManager.getInstance().addListener(this);
        savedState = savedInstanceState;
    }

    @Override
    protected CalendarView.EntrySource createAdapter() {
        return new EventAdapter();
    }

    @Override
    public void onFinish() {
    }

    private final class EventAdapter implements CalendarView.EntrySource {
        /**
         * Each element is the list of entries sharing one calendar day, in day order. Stays null
         * when the repository returns nothing, and getColumnCount then reports zero columns.
         */
        private ArrayList days;

        public EventAdapter() {
            List lectures = AssignmentRepository.loadAll();
            if (!lectures.isEmpty()) {
                final Calendar firstCal = Calendar.getInstance();
                final Calendar secondCal = Calendar.getInstance();
                // Orders by year and then by day of year only, ignoring the time. Collections.sort
                // is stable, so entries on the same day keep their order from loadAll. The same
                // two calendars are reused for every comparison.
                Collections.sort(lectures, new Comparator() {
                    @Override
                    public int compare(Object first, Object second) {
                        return compareDays((Item) first, (Item) second);
                    }

                    public int compareDays(Item first, Item second) {
                        firstCal.setTime(((Lecture) first).getBeginDate());
                        secondCal.setTime(((Lecture) second).getBeginDate());
                        if (firstCal.get(Calendar.YEAR) == secondCal.get(Calendar.YEAR)) {
                            if (firstCal.get(Calendar.DAY_OF_YEAR) != secondCal.get(Calendar.DAY_OF_YEAR)) {
                                if (firstCal.get(Calendar.DAY_OF_YEAR) <= secondCal.get(Calendar.DAY_OF_YEAR)) {
                                    return -1;
                                }
                                return 1;
                            }
                            return 0;
                        }
                        if (firstCal.get(Calendar.YEAR) < secondCal.get(Calendar.YEAR)) {
                            return -1;
                        }
                        return 1;
                    }
                });
                // group the sorted entries into one list per day
                days = new ArrayList();
                // Starts with the first entry's day and opens a new inner list each time year or
                // day of year changes; entries on days 3, 3 and 4 give [[a, b], [c]].
                ArrayList current = new ArrayList();
                current.add(lectures.get(0));
                firstCal.setTime(((Lecture) lectures.get(0)).getBeginDate());
                int year = firstCal.get(Calendar.YEAR);
                int dayOfYear = firstCal.get(Calendar.DAY_OF_YEAR);
                for (int index = 1; index < lectures.size(); index++) {
                    firstCal.setTime(((Lecture) lectures.get(index)).getBeginDate());
                    if (year != firstCal.get(Calendar.YEAR) || dayOfYear != firstCal.get(Calendar.DAY_OF_YEAR)) {
                        days.add(current);
                        current = new ArrayList();
                        year = firstCal.get(Calendar.YEAR);
                        dayOfYear = firstCal.get(Calendar.DAY_OF_YEAR);
                    }
                    current.add(lectures.get(index));
                }
                // The last open list is added here, because the loop adds a list only when the day
                // changes.
                days.add(current);
            }
        }

        @Override
        public boolean isAllDay(int position) {
            return false;
        }

        @Override
        public Pair getColumn(int position) {
            // Category colors, when enabled and available for the day's entries, take precedence
            // over the palette; the second pair value is true only for the palette fallback.
            if (EyeGuideCFApp.getInstance().isCategoryColorsEnabled()) {
                int[] colors = Lecture.dominantColors(getEntries(position));
                if (colors != null) {
                    return new Pair(colors, false);
                }
            }
            return new Pair(new int[] {DAY_COLORS[position % DAY_COLORS.length]}, true);
        }

        @Override
        public List getEntries(int position) {
            return (List) days.get(position);
        }

        @Override
        public String getTitle(int position) {
            // The column title is the formatted begin date of the day's first entry; grouping
            // guarantees every day list has one.
            return AppUtils.formatDayAndDate(((Lecture)((ArrayList) days.get(position)).get(0)).getBeginDate(), false);
        }

        @Override
        public int getColumnCount() {
            ArrayList entries = days;
            return entries == null ? 0 : entries.size();
        }
    }
}

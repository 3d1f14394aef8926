package app.browse;

import android.net.Uri;

import app.agenda.Lecture;
import app.entity.Theme;
import app.filter.FilterState;
import app.model.Repository;
import app.sorting.DateSectionComparator;
import app.sorting.LoadFlag;
import app.sorting.RelativeDateComparator;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.Date;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;

/**
 * The lectures of a theme day by day: the list offers a tab for each day and shows the lectures of the chosen
 * day, or those running now and next ({@link LoadFlag#NOW_NEXT}), searchable by title.
 */
public class EventsByDateList extends ExpandableList implements DataObserver {

    private final List<Date> dayKeys = new ArrayList<>();
    private Date selectedDay;
    private String searchText;

    /**
     * @param dateFilter the day shown first (yyyy-MM-dd), or another value for all days
     */
    public EventsByDateList(Theme theme, String[] ids, Uri uri, ViewCallback callback, String dateFilter) {
        super(theme, ids, uri, callback);
        try {
            // The day is read as yyyy-MM-dd at midnight in the default time zone. A null filter
            // throws NullPointerException here, and like an unparsable value it leaves selectedDay
            // null, which shows all days.
            selectedDay = new SimpleDateFormat("yyyy-MM-dd", Locale.US).parse(dateFilter);
        } catch (ParseException | NullPointerException e) {
            selectedDay = null;
        }
    }

    /** The days that have lectures, in order. */
    public List getDayKeys() {
        return dayKeys;
    }

    public void selectDay(int index) {
        // An index outside the tabs selects no single day, so all days are shown.
        selectedDay = index >= 0 && index < dayKeys.size() ? dayKeys.get(index) : null;
    }

    /** Text the titles of the lectures are searched for. */
    public void setFilterText2(String text) {
        searchText = text;
    }

    public void setMode(LoadFlag mode) {
        sortMode = mode;
    }

    @Override
    protected ItemLoader loadData(FilterState filter, LoadFlag sortMode, String alphaFilter) throws Exception {
        // Without a filter the list uses its own query. Otherwise the filter supplies the lecture
        // query.
        Repository source = FilterState.isEmptyFilter(filter) ? createQuery() : filter.getQuery(Lecture.class);
        // NOW_NEXT orders by how close a lecture is to now. Every other mode is sectioned by date.
        return new ItemLoader(false).addSortedSource(source, sortMode, ItemLoader.MODE_SECTIONED, this,
                sortMode == LoadFlag.NOW_NEXT ? new RelativeDateComparator() : new DateSectionComparator(true));
    }

    @Override
    public LoadFlag[] getSortOrders() {
        return new LoadFlag[]{LoadFlag.CUSTOM, LoadFlag.NOW_NEXT};
    }

    private static Date dayOf(Date date) {
        Calendar calendar = Calendar.getInstance();
        calendar.setTime(date);
        calendar.set(Calendar.HOUR_OF_DAY, 0);
        calendar.set(Calendar.MINUTE, 0);
        calendar.set(Calendar.SECOND, 0);
        calendar.set(Calendar.MILLISECOND, 0);
        return calendar.getTime();
    }

    // collects the days of all lectures, then keeps those of the chosen day that match the search text
    @Override
    public void onItemsLoaded(Repository repository, List items) {
        // The tabs are rebuilt from every loaded lecture before the day and search filters run.
        // This way a search that empties a day does not remove that day's tab.
        dayKeys.clear();
        for (Object o : items) {
            Date begin = ((Lecture) o).getBeginDate();
            // Lectures without a begin date add no tab.
            if (begin != null && !dayKeys.contains(dayOf(begin))) {
                dayKeys.add(dayOf(begin));
            }
        }
        Collections.sort(dayKeys);
        for (Iterator it = items.iterator(); it.hasNext(); ) {
            Lecture lecture = (Lecture) it.next();
            // In NOW_NEXT mode the chosen day is ignored. Once a day is chosen, lectures without a
            // begin date drop out.
            boolean onDay = sortMode == LoadFlag.NOW_NEXT || selectedDay == null
                    || (lecture.getBeginDate() != null && dayOf(lecture.getBeginDate()).equals(dayOf(selectedDay)));
            // The search is a case-insensitive substring match in the default locale. A lecture
            // without a title survives only when there is no search text.
            boolean found = searchText == null || searchText.isEmpty() || (lecture.getTitle() != null
                    && lecture.getTitle().toLowerCase(Locale.getDefault()).contains(searchText.toLowerCase(Locale.getDefault())));
            if (!onDay || !found) {
                // Items are removed from the list that was passed in, so the loader goes on with
                // only the kept lectures.
                it.remove();
            }
        }
    }

    @Override
    public void onCacheLoaded(List groups) {
    }

    @Override
    public void onPostLoad(List groups) {
    }
}

package app.agenda;

import app.model.ViewMode;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.Iterator;
import java.util.List;

/**
 * The lectures of a query that start later ({@link FilterMode#MODE_UPCOMING}), or those of one day, in the order of
 * their start.
 */
public class FilteredTalkProvider {

    public enum FilterMode {
        /** The lectures of the day, or all if no day is given. */
        MODE_NONE,
        /** The lectures that have not started yet; the listener is told when the next one starts. */
        MODE_UPCOMING
    }

    /** Told the start of the next lecture. */
    public interface TalkFilterListener {
        void onNextStart(Date start);
    }

    private final Date day;
    private final FilterMode mode;
    private final LectureQuery query;
    private final TalkFilterListener listener;

    public FilteredTalkProvider(Date day, FilterMode mode, LectureQuery query, TalkFilterListener listener) {
        this.day = day;
        this.mode = mode;
        this.query = query;
        this.listener = listener;
    }

    private static boolean sameDay(Date d1, Date d2) {
        Calendar c1 = Calendar.getInstance();
        c1.setTime(d1);
        Calendar c2 = Calendar.getInstance();
        c2.setTime(d2);
        return c1.get(Calendar.YEAR) == c2.get(Calendar.YEAR) && c1.get(Calendar.DAY_OF_YEAR) == c2.get(Calendar.DAY_OF_YEAR);
    }

    public ArrayList<Lecture> getTalks(ViewMode viewMode) {
        ArrayList<Lecture> talks = new ArrayList<>();
        for (Object o : (List) query.load(viewMode)) {
            if (o instanceof Lecture && ((Lecture) o).getBeginDate() != null) {
                talks.add((Lecture) o);
            }
        }
        Date now = new Date();
        for (Iterator<Lecture> it = talks.iterator(); it.hasNext(); ) {
            Date begin = it.next().getBeginDate();
            boolean keep = mode == FilterMode.MODE_UPCOMING ? begin.after(now) : day == null || sameDay(begin, day);
            if (!keep) {
                it.remove();
            }
        }
        Collections.sort(talks, new Comparator<Lecture>() {
            @Override
            public int compare(Lecture l1, Lecture l2) {
                return l1.getBeginDate().compareTo(l2.getBeginDate());
            }
        });
        if (listener != null && !talks.isEmpty()) {
            listener.onNextStart(talks.get(0).getBeginDate());
        }
        return talks;
    }
}

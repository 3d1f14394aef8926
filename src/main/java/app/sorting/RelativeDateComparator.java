/*
 * Orders lectures by begin date, breaking ties by caption compared ignoring case, and labels each
 * lecture with a status string used for grouping. The label is the "now" string if the current
 * time is past the start and either before the end or the start equals the end, or the "upcoming"
 * string if the lecture has not started. Otherwise it is a single space. Title, key and label all
 * return the same value, so the three always agree.
 */
package app.sorting;

import app.agenda.Lecture;
import app.model.Item;

import de.teldatix.android.eyeguidecf.EyeGuideCFApp;
import de.teldatix.android.eyeguidecf.R;

import java.util.Date;
import java.util.List;

public class RelativeDateComparator implements SortKeyProvider {

    private String getRelativeStatus(List items, Item item) {
        String result =" ";
        // Null lists and lists of fewer than two items give every item the blank label, so no
        // split into sections appears.
        if (items!=null && items.size()>1) {
            Lecture lecture = (Lecture) item;
            Date now =  new Date(System.currentTimeMillis());
            Date start = lecture.getBeginDate();
            Date end = lecture.getEndDate();
            boolean isOneDayEvent = start.equals(end);
            if (now.after(start)) {
                // With start equal to end, a started lecture stays "now" indefinitely: start and
                // end at 10:00 with now at 11:00 still gives "now", while ended lectures fall back
                // to the blank.
                if (now.before(end) || isOneDayEvent) {
                    result = EyeGuideCFApp.getInstance().getString(R.string.status_now);
                }
            } else {
                result = EyeGuideCFApp.getInstance().getString(R.string.status_upcoming);
            }
        }
        return result;
    }


    @Override
    public int compare(Object o1, Object o2) {
        return compareItems((Item) o1, (Item) o2);
    }

    public int compareItems(Item o1, Item o2) {
        Lecture lecture1 = (Lecture) o1;
        Lecture lecture2 = (Lecture) o2;
        if (lecture1.getBeginDate().before(lecture2.getBeginDate())){
            return -1;
        }
        if (lecture1.getBeginDate().after(lecture2.getBeginDate())){
            return 1;
        }
        // Equal begin dates fall through to a caption comparison.
        return lecture1.getCaption().compareToIgnoreCase(lecture2.getCaption());

    }

    @Override
    public String sectionTitle(List items, Item item) {
        return getRelativeStatus(items, item);
    }

    @Override
    public String sectionKey(List items, Item item) {
        return getRelativeStatus(items, item);
    }

    @Override
    public String sectionLabel(List items, Item item) {
        return getRelativeStatus(items, item);
    }

}

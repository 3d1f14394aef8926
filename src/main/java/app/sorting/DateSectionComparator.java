/*
 * Orders lectures and derives their list-section headers in one of two modes fixed at
 * construction: by time of day, ignoring the date, or by the full begin date, with ties broken by
 * case-insensitive caption. In time-of-day mode, all-day lectures share one localized header, and
 * other lectures are grouped by hour under the HH:mm text of the first lecture found earlier in
 * the list with the same hour. In date mode the title is a formatted day and date, while the key
 * and label are a short day-month string. Every item passed in must be a Lecture, or the casts
 * throw.
 */
package app.sorting;

import app.agenda.Lecture;
import app.model.Item;
import app.util.AppUtils;

import de.teldatix.android.eyeguidecf.EyeGuideCFApp;
import de.teldatix.android.eyeguidecf.R;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.List;

public final class DateSectionComparator implements SortKeyProvider {
    final boolean useTimeOfDay;
    /**
     * The trailing dot is added only when the separator itself is a dot: separator "." gives
     * pattern "d.M." (5 March → "5.3."), separator "/" gives "d/M" ("5/3").
     */
    private static final SimpleDateFormat dayMonthFormat = new SimpleDateFormat("d" + AppUtils.getDefaultDateSeparator() + 'M' + (".".equals(AppUtils.getDefaultDateSeparator()) ? "." : "") );
    private static final SimpleDateFormat timeFormat = new SimpleDateFormat("HH" + AppUtils.getTimeSeparator() + "mm");

    public DateSectionComparator(boolean useTimeOfDay) {
        this.useTimeOfDay = useTimeOfDay;
    }

    /**
     * Scans items in list order up to currentItem, compared by identity, for the first lecture
     * whose hour (the first two characters of HH:mm) matches. If it finds one, it returns that
     * lecture's full time, so 09:15 and 09:40 both get "09:15"; otherwise it returns the lecture's
     * own time. If currentItem is not in the list, the whole list is scanned.
     */
    private String findGroupLabel(List items, Lecture currentItem) {
        String labelTime = timeFormat.format(currentItem.getBeginDate());
        String labelKey = labelTime.substring(0, 2);
        for (int i = 0; i < items.size(); i++) {
            Lecture lecture = (Lecture) items.get(i);
            if (lecture == currentItem){
                break;
            }
            String time = timeFormat.format(lecture.getBeginDate());
            if (time.substring(0, 2).equals(labelKey)){
                labelTime=time;
                break;
            }
        }
        return labelTime;
    }


    @Override
    public int compare(Object o1, Object o2) {
        return compareItems((Item) o1, (Item) o2);
    }

    public int compareItems(Item o1, Item o2) {
        Lecture lecture1 = (Lecture) o1;
        Lecture lecture2 = (Lecture) o2;
        if (useTimeOfDay){
            Calendar calendar1 = Calendar.getInstance();
            calendar1.setTime(lecture1.getBeginDate());
            Calendar calendar2 = Calendar.getInstance();
            calendar2.setTime(lecture2.getBeginDate());
            // Seconds since midnight, so the date is ignored and lectures from different days
            // interleave; for example 09:15:30 gives 9*3600+15*60+30 = 33330.
            long seconds1 = calendar1.get(Calendar.HOUR_OF_DAY) * 3600 + calendar1.get(Calendar.MINUTE) * 60 + calendar1.get(Calendar.SECOND);
            long seconds2 = calendar2.get(Calendar.HOUR_OF_DAY) * 3600 + calendar2.get(Calendar.MINUTE) * 60 + calendar2.get(Calendar.SECOND);
            if (seconds1 < seconds2){
                return -1;
            }
            if (seconds1 > seconds2){
                return 1;
            }
            // Equal times fall back to the caption so the order is stable and deterministic.
            return lecture1.getCaption().compareToIgnoreCase(lecture2.getCaption());
        }
        if (lecture1.getBeginDate().before(lecture2.getBeginDate())){
            return -1;
        }
        if (lecture1.getBeginDate().after(lecture2.getBeginDate())){
            return 1;
        }
        return lecture1.getCaption().compareToIgnoreCase(lecture2.getCaption());

    }

    @Override
    public String sectionTitle(List items, Item item) {
        Lecture lecture = (Lecture) item;
        if (useTimeOfDay){
            // All-day lectures form one section no matter their begin time.
            if (lecture.isAllDay()){
                return EyeGuideCFApp.getInstance().getString(R.string.all_day);
            }
            return findGroupLabel(items,lecture);
        }
        return AppUtils.formatDayAndDate(lecture.getBeginDate(), true);
    }

    @Override
    public String sectionKey(List items, Item item) {
        Lecture lecture = (Lecture) item;
        if (useTimeOfDay){
            if (lecture.isAllDay()){
                return EyeGuideCFApp.getInstance().getString(R.string.all_day);
            }
            return findGroupLabel(items,lecture);
        }
        // Key and label share the short day-month form, so lectures on the same calendar day fall
        // into one section.
        return dayMonthFormat.format(lecture.getBeginDate());
    }

    @Override
    public String sectionLabel(List items, Item item) {
        Lecture lecture = (Lecture) item;
        if (useTimeOfDay){
            if (lecture.isAllDay()){
                // The label for all-day lectures is a dash, while their title and key use the
                // localized all-day text.
                return "-";
            }
            return findGroupLabel(items,lecture);
        }
        return dayMonthFormat.format(lecture.getBeginDate());
    }

}

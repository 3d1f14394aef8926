package app.sorting;

import android.text.TextUtils;

import java.util.Comparator;

/**
 * Orders hall names naturally ("Halle 2" before "Halle 10"); names without a number (open-air sites) and empty
 * names come last.
 */
public class HallComparator implements Comparator<String> {

    private final SortingComparator natural = new SortingComparator();

    @Override
    public int compare(String hall1, String hall2) {
        boolean empty1 = TextUtils.isEmpty(hall1);
        boolean empty2 = TextUtils.isEmpty(hall2);
        if (empty1 || empty2) {
            return empty1 == empty2 ? 0 : (empty1 ? 1 : -1);
        }
        boolean numbered1 = hall1.matches(".*\\d.*");
        boolean numbered2 = hall2.matches(".*\\d.*");
        if (numbered1 != numbered2) {
            return numbered1 ? -1 : 1;
        }
        return natural.compare(hall1, hall2);
    }
}

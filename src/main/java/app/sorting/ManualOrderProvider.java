package app.sorting;

import java.util.Comparator;

/**
 * The order the user gave the favourites: the favourites queries read them in their stored order (FAVOURITES
 * S_ORDER), which this stable order keeps.
 */
public class ManualOrderProvider implements Comparator {

    @Override
    public int compare(Object o1, Object o2) {
        return 0;
    }
}

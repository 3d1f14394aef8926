package app.badge;

import app.favourites.BaseRecord;

/**
 * A count shown on a tab badge: the open and the completed (read) entries.
 */
public class CountEntry extends BaseRecord {

    public CountEntry(Integer count, Integer complCount) {
        super(count, complCount, null);
    }
}

package app.sorting;

import app.model.Item;

import java.util.List;

/**
 * Sorts by sort key, keys that don't start with a letter first or last, without sections.
 */
public class FlagSortOrder implements SortKeyProvider {

    private final SortComparator order;

    public FlagSortOrder(boolean numericsFirst) {
        this.order = new SortComparator(numericsFirst);
    }

    @Override
    public int compare(Object o1, Object o2) {
        return order.compare(o1, o2);
    }

    @Override
    public String sectionKey(List items, Item item) {
        return null;
    }

    @Override
    public String sectionTitle(List items, Item item) {
        return null;
    }

    @Override
    public String sectionLabel(List items, Item item) {
        return null;
    }
}

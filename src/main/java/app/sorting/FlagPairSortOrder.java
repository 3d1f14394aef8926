package app.sorting;

import app.model.Item;

import java.util.List;

/**
 * Sorts by sort key, keys that don't start with a letter first or last, and sections by the first letter if asked.
 */
public class FlagPairSortOrder implements SortKeyProvider {

    private final SortComparator order;
    private final boolean sectioned;

    public FlagPairSortOrder(boolean numericsFirst, boolean sectioned) {
        this.order = new SortComparator(numericsFirst);
        this.sectioned = sectioned;
    }

    @Override
    public int compare(Object o1, Object o2) {
        return order.compare(o1, o2);
    }

    @Override
    public String sectionKey(List items, Item item) {
        return sectioned ? SortComparator.initialOf(SortComparator.sortKeyOf(item)) : null;
    }

    @Override
    public String sectionTitle(List items, Item item) {
        return sectionKey(items, item);
    }

    @Override
    public String sectionLabel(List items, Item item) {
        return sectionKey(items, item);
    }
}

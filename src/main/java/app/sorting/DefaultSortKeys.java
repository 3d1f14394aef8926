package app.sorting;

import app.model.Item;

import java.util.List;

/**
 * Sorts by the sort key of the items and sections them by its first letter.
 */
public class DefaultSortKeys implements SortKeyProvider {

    private final SortComparator order = new SortComparator(true);

    @Override
    public int compare(Object o1, Object o2) {
        return order.compare(o1, o2);
    }

    @Override
    public String sectionKey(List items, Item item) {
        return SortComparator.initialOf(SortComparator.sortKeyOf(item));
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

package app.sorting;

import app.model.Item;

import java.util.List;

/**
 * Sorts by the sort key of the items as the content gives it (e.g. products in the order of their dates), without
 * sections.
 */
public class SortKeyComparator implements SortKeyProvider {

    private final SortingComparator natural = new SortingComparator();

    @Override
    public int compare(Object o1, Object o2) {
        return natural.compare(SortComparator.sortKeyOf((Item) o1), SortComparator.sortKeyOf((Item) o2));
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

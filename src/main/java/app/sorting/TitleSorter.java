/*
 * Orders items by trimmed title in natural order and groups them under the upper-case first
 * letter, with "#" for titles that don't start with a letter.
 */
package app.sorting;

import app.model.Item;

import java.util.List;

/**
 * Sorts by title and sections by its first letter.
 */
public class TitleSorter implements SortKeyProvider {

    private final SortingComparator natural = new SortingComparator();

    private static String titleOf(Object item) {
        String title = ((Item) item).getTitle();
        // A null title counts as empty, so it sorts first and falls under "#".
        return title != null ? title.trim() : "";
    }

    @Override
    public int compare(Object o1, Object o2) {
        return natural.compare(titleOf(o1), titleOf(o2));
    }

    @Override
    public String sectionKey(List items, Item item) {
        return SortComparator.initialOf(titleOf(item));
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

package app.sorting;

import app.model.Item;

import java.util.Comparator;
import java.util.List;

/**
 * Orders the items of a list and names the sections they fall into. Items next to each other with the same
 * section key share one section; a null key puts no header.
 */
public interface SortKeyProvider extends Comparator {

    /** Key of the section of {@code item}; {@code items} is the sorted list it belongs to. */
    String sectionKey(List items, Item item);

    /** Title shown in the header of the section that starts with {@code item}. */
    String sectionTitle(List items, Item item);

    /** Short label of the section in the fast-scroll index. */
    String sectionLabel(List items, Item item);
}

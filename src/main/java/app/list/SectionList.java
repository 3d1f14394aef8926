package app.list;

/**
 * A list of entries (items and section headers) as a list view shows them.
 */
public interface SectionList {

    int getCount();

    Object getItem(int position);
}

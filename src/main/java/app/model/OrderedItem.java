package app.model;

/**
 * An item whose place in the user's order of favourites is saved.
 */
public interface OrderedItem {

    String getKey();

    Class getType();
}

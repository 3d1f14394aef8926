package app.browse;

/**
 * A page whose items can show counts (e.g. free places of lectures), which the list then keeps up to date.
 */
public interface Highlightable {

    boolean hasCounts();
}

package app.exhibit;

import java.util.List;

/**
 * Represents a source of related items.
 */
public interface HasRelatedItems {

    /**
     * Returns the related items of this entry.
     */
    public List getRelatedItems();
}

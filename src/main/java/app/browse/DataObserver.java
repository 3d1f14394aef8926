package app.browse;

import app.model.Repository;

import java.util.List;

/**
 * Told by an {@link ItemLoader} about the items it loads.
 */
public interface DataObserver {

    /** The items of one source were loaded from {@code repository}, before they are sorted. */
    void onItemsLoaded(Repository repository, List items);

    /** The list was built again from the groups already loaded (one {@link DataGroup} per source). */
    void onCacheLoaded(List groups);

    /** All sources were loaded and sorted; {@code groups} holds one {@link DataGroup} per source. */
    void onPostLoad(List groups);
}

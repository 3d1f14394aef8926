package app.oauth;

/**
 * Listener for changes of the favourites: a favourite state changed, the favourites sort changed, a sync finished.
 */
public interface RequestCallback {

    void onResponse(String id, Class entityClass, Integer state);

    void onFinish();

    default void onSortChanged() {
    }
}

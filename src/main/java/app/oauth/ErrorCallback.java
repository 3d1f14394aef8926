package app.oauth;

/**
 * Result of a favourites sync: completed, or failed with an exception or an HTTP status code.
 */
public interface ErrorCallback {

    void onError(Exception e, int errorCode);

    void onCompleted();
}

package app.net;

public interface ResponseCallback {
    /**
     * Receives the body of an HTTP 200 response, or "" if there was none.
     */
    void onResponse(String response);

    /**
     * Is called if there are any exceptions during HTTP request.
     */
    void onError(Exception e);

    /**
     * code is the non-200 status, and message is readable text for display.
     */
    void onHttpError(int code, String message);
}

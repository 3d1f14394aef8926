package app.util;

import java.net.URL;

/**
 * The outcome of an HTTP fetch: the status code, the requested URL and the URL the response came from.
 */
public class HttpResult {

    private final int statusCode;
    private final URL requestUrl;
    private final URL responseUrl;

    public HttpResult(int statusCode, URL requestUrl, URL responseUrl) {
        this.statusCode = statusCode;
        this.requestUrl = requestUrl;
        this.responseUrl = responseUrl;
    }

    public int getStatusCode() {
        return statusCode;
    }

    // The request was diverted to another host (e.g. the login page of a hotspot)
    public boolean isCancelled() {
        return requestUrl != null && responseUrl != null && !requestUrl.getHost().equalsIgnoreCase(responseUrl.getHost());
    }

    public boolean hasError() {
        return statusCode < 200 || statusCode >= 300 || isCancelled();
    }
}

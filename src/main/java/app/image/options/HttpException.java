/*
 * IOException that carries an HTTP status code, with -1 when none is known.
 */
package app.image.options;

import java.io.IOException;

public final class HttpException extends IOException {
    private final int statusCode;

    /**
     * The message is built from the code; for example, 404 gives "Http request failed with status
     * code: 404".
     */
    public HttpException(int statusCode) {
        this("Http request failed with status code: " + statusCode, statusCode);
    }

    public HttpException(String message) {
        this(message, -1);
    }

    public HttpException(String message, int statusCode) {
        this(message, statusCode, (Throwable)null);
    }

    public HttpException(String message, int statusCode, Throwable cause) {
        super(message, cause);
        this.statusCode = statusCode;
    }
}

package app.connection;

import java.io.IOException;

/**
 * Signals that a request failed on the network; AppLog counts it among the network errors.
 */
public class NetworkException extends IOException {
}

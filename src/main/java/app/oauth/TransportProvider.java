package app.oauth;

/**
 * Creates a transport for the given options, or returns null if it can't; found through ServiceLoader.
 */
public interface TransportProvider {

    HttpTransport create(TransportOptions options);
}

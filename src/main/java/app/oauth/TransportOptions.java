package app.oauth;

import com.github.scribejava.core.httpclient.HttpClientConfig;

/**
 * Options a transport is created with (ScribeJava's HttpClientConfig).
 */
public interface TransportOptions extends HttpClientConfig {
}

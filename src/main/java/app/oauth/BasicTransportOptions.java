package app.oauth;

import com.github.scribejava.core.httpclient.jdk.JDKHttpClientConfig;

/**
 * Options of the HttpURLConnection transport (ScribeJava's JDKHttpClientConfig).
 */
public class BasicTransportOptions extends JDKHttpClientConfig implements TransportOptions {

    public static BasicTransportOptions defaults() {
        return new BasicTransportOptions();
    }
}

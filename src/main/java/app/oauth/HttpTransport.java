package app.oauth;

import com.github.scribejava.core.model.Verb;

import java.io.File;
import java.io.IOException;
import java.util.Map;

/**
 * Sends an HTTP request with a string, byte or file body and returns the response.
 */
public interface HttpTransport extends AutoCloseable {

    HttpResponse executeWithString(String userAgent, Map<String, String> headers, Verb verb, String url, String body)
            throws IOException;

    HttpResponse executeWithBytes(String userAgent, Map<String, String> headers, Verb verb, String url, byte[] body)
            throws IOException;

    HttpResponse executeWithFile(String userAgent, Map<String, String> headers, Verb verb, String url, File body)
            throws IOException;

    @Override
    void close();
}

/*
 * Runs synchronous HTTP requests through ScribeJava's JDK client and hands back an HttpResponse
 * with the body already read. The string, byte and file variants share the same steps. Each calls
 * the inherited execute, converts its checked exceptions into IOException types, and passes the
 * result to read. read copies the response and then closes it.
 */
package app.oauth;

import com.github.scribejava.core.httpclient.jdk.JDKHttpClient;
import com.github.scribejava.core.model.Response;
import com.github.scribejava.core.model.Verb;

import java.io.File;
import java.io.IOException;
import java.io.InterruptedIOException;
import java.util.Map;
import java.util.concurrent.ExecutionException;

/**
 * The default transport: ScribeJava's HttpURLConnection client.
 */
public class BasicTransport extends JDKHttpClient implements HttpTransport {

    public BasicTransport(BasicTransportOptions options) {
        super(options);
    }

    @Override
    public HttpResponse executeWithString(String userAgent, Map<String, String> headers, Verb verb, String url,
            String body) throws IOException {
        // Callers only see IOException: an interrupted wait becomes InterruptedIOException, and a
        // failed execution is rethrown with its cause.
        try {
            return read(execute(userAgent, headers, verb, url, body));
        } catch (InterruptedException e) {
            throw new InterruptedIOException(e.getMessage());
        } catch (ExecutionException e) {
            // Unwraps the ExecutionException so the real failure becomes the IOException's cause.
            throw new IOException(e.getCause());
        }
    }

    @Override
    public HttpResponse executeWithBytes(String userAgent, Map<String, String> headers, Verb verb, String url,
            byte[] body) throws IOException {
        try {
            return read(execute(userAgent, headers, verb, url, body));
        } catch (InterruptedException e) {
            throw new InterruptedIOException(e.getMessage());
        } catch (ExecutionException e) {
            throw new IOException(e.getCause());
        }
    }

    @Override
    public HttpResponse executeWithFile(String userAgent, Map<String, String> headers, Verb verb, String url,
            File body) throws IOException {
        try {
            return read(execute(userAgent, headers, verb, url, body));
        } catch (InterruptedException e) {
            throw new InterruptedIOException(e.getMessage());
        } catch (ExecutionException e) {
            throw new IOException(e.getCause());
        }
    }

    /**
     * Copies code, message, headers and body into a new HttpResponse. The finally block closes the
     * ScribeJava response even when reading the body throws, which releases the connection.
     */
    private static HttpResponse read(Response response) throws IOException {
        try {
            return new HttpResponse(response.getCode(), response.getMessage(), response.getHeaders(), response.getBody());
        } finally {
            response.close();
        }
    }
}

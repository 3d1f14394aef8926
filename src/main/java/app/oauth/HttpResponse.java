package app.oauth;

import com.github.scribejava.core.model.Response;

import java.util.Map;

/**
 * An HTTP response with its body read (ScribeJava's Response).
 */
public class HttpResponse extends Response {

    public HttpResponse(int code, String message, Map<String, String> headers, String body) {
        super(code, message, headers, body);
    }
}

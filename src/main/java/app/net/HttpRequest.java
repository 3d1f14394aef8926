package app.net;

import com.github.scribejava.core.model.OAuthRequest;

/**
 * An OAuth request (ScribeJava's OAuthRequest): method, URL, headers, parameters and payload.
 */
public class HttpRequest extends OAuthRequest {

    public HttpRequest(HttpMethod method, String url) {
        super(method.toVerb(), url);
    }

    public byte[] getBytePayload() {
        return getByteArrayPayload();
    }

    public void setContent(byte[] content) {
        setPayload(content);
    }
}

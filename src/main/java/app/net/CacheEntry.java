package app.net;

import java.io.IOException;

import okhttp3.Request;
import okio.Buffer;

/**
 * A request and, once it has run, its response. Its text (method, URL and body) is the key of the cache.
 */
public class CacheEntry {

    private final String key;
    private final long time;
    private String response;

    public CacheEntry(Request request, long time) {
        String body = "";
        if (request.body() != null) {
            try {
                Buffer buffer = new Buffer();
                request.body().writeTo(buffer);
                body = buffer.readUtf8();
            } catch (IOException e) {
                body = Integer.toString(System.identityHashCode(request.body()));
            }
        }
        this.key = request.method() + " " + request.url() + " " + body;
        this.time = time;
    }

    public long getTime() {
        return time;
    }

    public String getResponse() {
        return response;
    }

    public void setResponse(String response) {
        this.response = response;
    }

    @Override
    public String toString() {
        return key;
    }
}

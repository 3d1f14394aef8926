package app.net;

import com.github.scribejava.core.model.Verb;

/**
 * HTTP method of an OAuth request; maps to ScribeJava's Verb.
 */
public enum HttpMethod {
    GET, POST;

    public Verb toVerb() {
        return Verb.valueOf(name());
    }
}

package app.http;

import app.oauth.HttpTransport;
import app.oauth.TransportOptions;

/**
 * The client side of an OAuth 2 login: client id and secret, redirect URI, scope, user agent and, optionally, the
 * transport (or the options to create one) that the token requests go through.
 */
public class OAuthConfig {

    private final String clientId;
    private final String clientSecret;
    private final String redirectUri;
    private final String scope;
    private final String userAgent;
    private final TransportOptions transportOptions;
    private final HttpTransport transport;

    public OAuthConfig(String clientId, String clientSecret, String redirectUri, String scope, String userAgent,
            TransportOptions transportOptions, HttpTransport transport) {
        this.clientId = clientId;
        this.clientSecret = clientSecret;
        this.redirectUri = redirectUri;
        this.scope = scope;
        this.userAgent = userAgent;
        this.transportOptions = transportOptions;
        this.transport = transport;
    }

    public String getClientId() {
        return clientId;
    }

    public String getClientSecret() {
        return clientSecret;
    }

    public String getRedirectUri() {
        return redirectUri;
    }

    public String getScope() {
        return scope;
    }

    public String getUserAgent() {
        return userAgent;
    }

    public TransportOptions getTransportOptions() {
        return transportOptions;
    }

    public HttpTransport getTransport() {
        return transport;
    }
}

/*
 * Turns the URL configuration into two login configurations and the endpoint URLs needed by
 * OAuthConfig and SalesforceOAuth, which read them through the package-private getters. init must
 * run first: until it does, every getter returns null. Each init call reads the configuration
 * again and replaces all the fields.
 */
package app.oauth;

import app.http.OAuthConfig;
import app.util.PropertyListMap;

import de.teldatix.android.eyeguidecf.EyeGuideCFApp;

/**
 * Holds the OAuth logins the app offers, read from urlconfig.plist at start: the app's own favourites-sync login
 * (oauth_url, oauth_token_url, oauth_client_id, oauth_client_secret, oauth_scope) and the matchmaking OpenID login
 * through Salesforce (salesforce_url, salesforce_client_id, salesforce_scope).
 */
public final class OAuthManager {

    /**
     * Redirect URIs passed into the two login configurations.
     */
    static final String CALLBACK_URL = "https://auth.example/callback/oauth2.cfm";
    static final String OPENID_CALLBACK_URL = "https://auth-host.example/callback/oauth2.cfm";

    private static OAuthManager instance;

    private OAuthConfig config;
    private OAuthConfig salesforceConfig;
    private String authorizationUrl;
    private String tokenUrl;
    private String salesforceUrl;

    public static synchronized OAuthManager getInstance() {
        if (instance == null) {
            instance = new OAuthManager();
        }
        return instance;
    }

    public void init() {
        EyeGuideCFApp app = EyeGuideCFApp.getInstance();
        PropertyListMap urls = app.getUrlConfig();
        String userAgent = app.appNameBase;
        // A missing key yields an empty string, not null.
        authorizationUrl = urls.getString("oauth_url", "");
        tokenUrl = urls.getString("oauth_token_url", "");
        // The secret and the scope go through emptyToNull, so an unset value is passed as null. A
        // missing client id stays empty.
        config = new OAuthConfig(urls.getString("oauth_client_id", ""), emptyToNull(urls.getString("oauth_client_secret", "")),
                CALLBACK_URL, emptyToNull(urls.getString("oauth_scope", "")), userAgent, null, null);
        // The OpenID login has its own base URL with a default. Its token and authorize endpoints
        // are appended to it in SalesforceOAuth.
        salesforceUrl = urls.getString("salesforce_url", "https://login.salesforce.com");
        // No secret is passed. Unlike oauth_scope, an empty scope here is not turned into null.
        salesforceConfig = new OAuthConfig(urls.getString("salesforce_client_id", ""), null, OPENID_CALLBACK_URL,
                urls.getString("salesforce_scope", "openid email"), userAgent, null, null);
    }

    /**
     * Examples: "" and null both give null; "read" stays "read".
     */
    private static String emptyToNull(String value) {
        return value == null || value.isEmpty() ? null : value;
    }

    OAuthConfig getConfig() {
        return config;
    }

    OAuthConfig getSalesforceConfig() {
        return salesforceConfig;
    }

    String getAuthorizationUrl() {
        return authorizationUrl;
    }

    String getTokenUrl() {
        return tokenUrl;
    }

    String getSalesforceUrl() {
        return salesforceUrl;
    }
}

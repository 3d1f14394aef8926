/*
 * Supplies the OpenID server's token and authorize endpoints and its login configuration, all
 * taken from OAuthManager, so OAuthManager.init has to have run.
 */
package app.oauth;

import app.http.OAuthConfig;

/**
 * Salesforce as OAuth 2 / OpenID server of the matchmaking login ("mm_openid").
 */
public final class SalesforceOAuth extends OAuthBase {

    private static final SalesforceOAuth INSTANCE = new SalesforceOAuth();

    private SalesforceOAuth() {
    }

    public static SalesforceOAuth getInstance() {
        return INSTANCE;
    }

    public static OAuthConfig getDefaultConfig() {
        return OAuthManager.getInstance().getSalesforceConfig();
    }

    @Override
    public String getTokenEndpoint() {
        // Both endpoints are built on each call from the base URL read at init.
        return OAuthManager.getInstance().getSalesforceUrl() + "/services/oauth2/token";
    }

    @Override
    protected String getAuthorizationEndpoint() {
        return OAuthManager.getInstance().getSalesforceUrl() + "/services/oauth2/authorize";
    }
}

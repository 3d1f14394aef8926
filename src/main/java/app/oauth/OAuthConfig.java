package app.oauth;

import de.teldatix.android.eyeguidecf.Config;

/**
 * The app's own OAuth login for the favourites sync: its authorization server, its client settings and the sync
 * URL that is called with the token.
 */
public final class OAuthConfig {

    private static final OAuthBase SERVER = new OAuthBase() {
        @Override
        public String getTokenEndpoint() {
            return OAuthManager.getInstance().getTokenUrl();
        }

        @Override
        protected String getAuthorizationEndpoint() {
            return OAuthManager.getInstance().getAuthorizationUrl();
        }
    };

    private OAuthConfig() {
    }

    public static OAuthBase getInstance() {
        return SERVER;
    }

    public static app.http.OAuthConfig defaultConfig() {
        return OAuthManager.getInstance().getConfig();
    }

    /** The favourites sync URL that the sync with an access token is posted to. */
    public static String getTokenEndpoint() {
        return Config.baseUrl;
    }
}

/*
 * Builds a ScribeJava OAuth2AccessToken from a token endpoint's JSON body, keeping the body itself
 * as the raw response.
 */
package app.net;

import com.github.scribejava.core.model.OAuth2AccessToken;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * An OAuth 2 access token (ScribeJava's OAuth2AccessToken), read from the JSON answer of a token endpoint.
 */
public class AccessToken extends OAuth2AccessToken {

    public AccessToken(String accessToken, String tokenType, Integer expiresIn, String refreshToken, String scope,
            String rawResponse) {
        super(accessToken, tokenType, expiresIn, refreshToken, scope, rawResponse);
    }

    public static AccessToken fromJson(String body) throws JSONException {
        JSONObject json = new JSONObject(body);
        // expires_in is optional and stays null when absent; a missing access_token makes
        // getString throw JSONException, while the other fields fall back to null.
        Integer expiresIn = json.has("expires_in") ? json.getInt("expires_in") : null;
        return new AccessToken(json.getString("access_token"), json.optString("token_type", null), expiresIn,
                json.optString("refresh_token", null), json.optString("scope", null), body);
    }
}

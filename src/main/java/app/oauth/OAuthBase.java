package app.oauth;

import app.http.AuthorizationCodeTokenRequest;
import app.http.OAuthConfig;
import app.net.AccessToken;
import app.net.HttpMethod;
import app.net.HttpRequest;

import com.github.scribejava.core.exceptions.OAuthException;
import com.github.scribejava.core.extractors.TokenExtractor;
import com.github.scribejava.core.model.OAuth2AccessToken;
import com.github.scribejava.core.model.ParameterList;
import com.github.scribejava.core.oauth2.bearersignature.BearerSignatureAuthorizationRequestHeaderField;

import org.json.JSONException;

import java.util.Map;

/**
 * An OAuth 2 authorization server (in the manner of ScribeJava's DefaultApi20): its endpoints, how its token answer
 * is read and how a token is put on a request.
 */
public abstract class OAuthBase {

    /** Puts an access token on a request. */
    public interface CredentialHandler {
        void apply(AccessToken token, HttpRequest request);
    }

    public abstract String getTokenEndpoint();

    protected abstract String getAuthorizationEndpoint();

    public HttpMethod getTokenVerb() {
        return HttpMethod.POST;
    }

    public TokenExtractor<OAuth2AccessToken> getTokenExtractor() {
        return response -> {
            String body = response.getBody();
            if (response.getCode() != 200) {
                throw new OAuthException("token request failed with " + response.getCode() + ": " + body);
            }
            try {
                return AccessToken.fromJson(body);
            } catch (JSONException e) {
                throw new OAuthException("malformed token response: " + body, e);
            }
        };
    }

    public CredentialHandler getCredentialHandler() {
        return (token, request) -> BearerSignatureAuthorizationRequestHeaderField.instance()
                .signRequest(token.getAccessToken(), request);
    }

    // The login page's URL; state and nonce are left empty for the login page to fill in
    public String buildUrl(OAuthConfig config, Map<String, String> extraParameters) {
        ParameterList parameters = extraParameters == null ? new ParameterList() : new ParameterList(extraParameters);
        parameters.add("response_type", "code");
        parameters.add("client_id", config.getClientId());
        parameters.add("redirect_uri", config.getRedirectUri());
        if (config.getScope() != null) {
            parameters.add("scope", config.getScope());
        }
        parameters.add("state", "");
        parameters.add("nonce", "");
        return parameters.appendTo(getAuthorizationEndpoint());
    }

    public AuthorizationCodeTokenRequest createTokenRequest(OAuthConfig config) {
        return new AuthorizationCodeTokenRequest(this, config);
    }
}

/*
 * Performs the OAuth 2.0 authorization-code exchange against the server described by an OAuthBase.
 * exchangeCode builds a request to that server's token endpoint with client_id, code, redirect_uri
 * and grant_type, plus the secret and scope when configured. It sends the request through the
 * inherited transport and turns the response into an AccessToken with the server's extractor.
 * storeCredential then attaches a token to a request through the server's credential handler.
 */
package app.http;

import app.oauth.OAuthBase;
import app.net.AccessToken;
import app.net.HttpRequest;
import app.http.OAuthConfig;

import java.io.IOException;
import java.util.concurrent.ExecutionException;
import java.util.Map;

public class AuthorizationCodeTokenRequest extends TokenRequestExecutor {

  private final OAuthBase authorizationServer;

  public AuthorizationCodeTokenRequest(OAuthBase authorizationServer, OAuthConfig config) {
    super(config);
    this.authorizationServer = authorizationServer;
  }

  /**
   * Sends nothing: returns the URL the server builds from the config and extraParameters.
   */
  public String fetchRawResponse(Map<String, String> extraParameters) {
    return authorizationServer.buildUrl(getConfig(), extraParameters);
  }

  protected AccessToken executeRequest(HttpRequest httpRequest) throws IOException {
    return (AccessToken) authorizationServer.getTokenExtractor().extract(execute(httpRequest));
  }

  public void storeCredential(AccessToken response, HttpRequest httpRequest) {
    authorizationServer.getCredentialHandler().apply(response, httpRequest);
  }

  protected HttpRequest buildTokenRequest(String code) {

    HttpRequest request = new HttpRequest(authorizationServer.getTokenVerb(), authorizationServer.getTokenEndpoint());
    OAuthConfig config = getConfig();

    request.addParameter("client_id", config.getClientId());

    String clientSecret = config.getClientSecret();
    // client_secret and scope are sent only when configured; a null value leaves the parameter out
    // entirely.
    if (clientSecret != null) {
      request.addParameter("client_secret", clientSecret);
    }

    request.addParameter("code", code);
    request.addParameter("redirect_uri", config.getRedirectUri());

    String scopes = config.getScope();
    if (scopes != null) {
      request.addParameter("scope", scopes);
    }

    request.addParameter("grant_type", "authorization_code");
    return request;
  }

  public final AccessToken exchangeCode(String code) throws IOException, InterruptedException, ExecutionException {
    HttpRequest request = buildTokenRequest(code);
    return executeRequest(request);
  }

  public final String getRawTokenResponse() {
    return fetchRawResponse(null);
  }
}

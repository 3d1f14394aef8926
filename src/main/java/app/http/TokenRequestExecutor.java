/*
 * Picks one HTTP transport at construction and sends every request through it, always passing the
 * configured user agent. Subclasses such as AuthorizationCodeTokenRequest build HttpRequest
 * objects and call execute. The executor owns whichever transport it picked, and close shuts it
 * down.
 */
package app.http;

import app.net.HttpRequest;
import app.oauth.HttpResponse;
import app.http.OAuthConfig;
import app.oauth.HttpTransport;
import app.oauth.TransportOptions;
import app.oauth.TransportProvider;
import app.oauth.BasicTransport;
import app.oauth.BasicTransportOptions;

import java.io.File;
import java.io.IOException;
import java.util.ServiceLoader;

/**
 * Sends HTTP requests for an OAuth configuration through a configured or discovered transport.
 */
public abstract class TokenRequestExecutor implements AutoCloseable {

  private final OAuthConfig config;
  private final HttpTransport transport;

  public TokenRequestExecutor(OAuthConfig config) {

    this.config = config;
    // When both a transport and options are configured, the transport is used and the options are
    // ignored.
    TransportOptions transportOptions = config.getTransportOptions();
    HttpTransport customTransport = config.getTransport();

    // Configured transport first, then one created from the options, else the default one
    if (transportOptions == null && customTransport == null) {
      this.transport = new BasicTransport(BasicTransportOptions.defaults());
    } else if (customTransport == null) {
      HttpTransport created = createTransport(transportOptions);
      this.transport = created != null ? created : new BasicTransport(BasicTransportOptions.defaults());
    } else {
      this.transport = customTransport;
    }
  }

  // Returns the first transport a registered provider creates for the options, or null
  private static HttpTransport createTransport(TransportOptions transportOptions) {

    // A new ServiceLoader is created on each call, and the first non-null transport in discovery
    // order is used.
    ServiceLoader<TransportProvider> loader = ServiceLoader.load(TransportProvider.class);
    for (TransportProvider provider : loader) {
      HttpTransport transport = provider.create(transportOptions);
      if (transport != null) {
        return transport;
      }
    }

    return null;
  }

  public HttpResponse execute(HttpRequest httpRequest) throws IOException {

    // A file payload takes precedence over a string payload; when neither is set, the byte-payload
    // method is used.
    File body = httpRequest.getFilePayload();
    if (body != null){
      return transport.executeWithFile(config.getUserAgent(), httpRequest.getHeaders(), httpRequest.getVerb(), httpRequest.getUrl(), body);
    } else if (httpRequest.getStringPayload() != null){
      return transport.executeWithString(config.getUserAgent(), httpRequest.getHeaders(), httpRequest.getVerb(), httpRequest.getUrl(), httpRequest.getStringPayload());
    } else {
      return transport.executeWithBytes(config.getUserAgent(), httpRequest.getHeaders(), httpRequest.getVerb(), httpRequest.getUrl(), httpRequest.getBytePayload());
    }
  }

  @Override
  public void close() {
    // Closes the transport even when it came from the config, so a transport shared with other
    // code is closed for it too.
    transport.close();
  }

  public OAuthConfig getConfig() {
    return config;
  }
}

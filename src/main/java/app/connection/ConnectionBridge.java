/*
 * Declares abstract hooks over okhttp3 internals: opening and acquiring pooled connections and
 * releasing them, applying a connection spec to an SSL socket, reaching a pool's route database,
 * adding headers leniently, recording a call failure, comparing addresses, reading a response
 * builder's code and checking reuse eligibility. It holds no logic itself; a concrete subclass
 * stored in defaultInstance supplies all of it.
 */
package app.connection;

import okhttp3.Address;
import okhttp3.Call;
import okhttp3.ConnectionPool;
import okhttp3.ConnectionSpec;
import okhttp3.Headers;
import okhttp3.Response;
import okhttp3.Route;

import okhttp3.internal.connection.RealCall;
import okhttp3.internal.connection.RealConnection;
import okhttp3.internal.connection.RouteDatabase;

import java.io.IOException;
import java.net.Socket;

import javax.net.ssl.SSLSocket;

public abstract class ConnectionBridge {
  /**
   * Public, mutable and null until some code assigns a subclass, so any call made through it
   * before then throws a NullPointerException.
   */
  public static ConnectionBridge defaultInstance;

  public abstract Socket openSocket(ConnectionPool request, Address address, RealCall callContext);

  public abstract RealConnection acquireConnection(ConnectionPool request, Address impl, RealCall callContext,
                                               Route route);

  public abstract void releaseConnection(ConnectionPool request, RealConnection connection);

  public abstract void applyConnectionSpec(ConnectionSpec specs, SSLSocket sslSocket, boolean isFallback);

  public abstract RouteDatabase getRouteDatabase(ConnectionPool connectionPool);

  public abstract void addLenient(Headers.Builder builder, String line);

  public abstract void addLenientPair(Headers.Builder builder, String fieldName, String value);

  public abstract IOException recordFailure(Call e, IOException toThrow);

  public abstract boolean equalsAddress(Address a, Address b);

  public abstract int getCode(Response.Builder responseBuilder);

  public abstract boolean isEligibleForReuse(ConnectionPool realConnection, RealConnection connection);
}

package app.connection;

import network.ErrorCode;
import network.Address;
import network.ConnectionOptions;
import network.ConnectionRequest;
import network.ConnectionSpec;
import network.Failure;
import network.Headers;

import transport.CallContext;
import transport.Connection;
import transport.RouteDatabase;

import java.io.IOException;
import java.net.Socket;

import javax.net.ssl.SSLSocket;

public abstract class ConnectionBridge {
  public static ConnectionBridge defaultInstance;

  public abstract Socket openSocket(ConnectionRequest request, Address address, CallContext callContext);

  public abstract Connection acquireConnection(ConnectionRequest request, Address impl, CallContext callContext,
                                               ConnectionOptions route);

  public abstract void releaseConnection(ConnectionRequest request, Connection connection);

  public abstract void applyConnectionSpec(ConnectionSpec specs, SSLSocket sslSocket, boolean isFallback);

  public abstract RouteDatabase getRouteDatabase(ConnectionRequest connectionPool);

  public abstract void addLenient(Headers.Builder builder, String line);

  public abstract void addLenientPair(Headers.Builder builder, String fieldName, String value);

  public abstract IOException recordFailure(Failure e, IOException toThrow);

  public abstract boolean equalsAddress(Address a, Address b);

  public abstract int getCode(ErrorCode.Builder responseBuilder);

  public abstract boolean isEligibleForReuse(ConnectionRequest realConnection, Connection connection);
}

/*
 * Builds and runs HTTP(S) requests with java.net.HttpURLConnection, and fills credential and code
 * values into URL strings first. Every request goes through openConnection, which sets Basic
 * authorization from the URL's user info, timeouts, no caching and, in some cases, its own TLS
 * checks. GET helpers and POST helpers then hand the connection to readResponse. readResponse
 * copies the response body, or the error body, into a caller's stream and returns the status code.
 * Each public request method disconnects its connection in a finally block, so connections are
 * never reused across calls.
 */
package app.util;

import android.net.Uri;
import android.os.Build;
import android.util.Base64;

import app.featureconfig.AppLog;

import de.teldatix.android.eyeguidecf.EyeGuideCFApp;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URI;
import java.net.URL;
import java.net.URLEncoder;
import java.nio.charset.Charset;
import java.security.GeneralSecurityException;
import java.security.KeyStore;
import java.security.SecureRandom;
import java.security.cert.CertificateException;
import java.util.Map;

import javax.net.ssl.HostnameVerifier;
import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLSession;
import javax.net.ssl.TrustManager;
import javax.net.ssl.TrustManagerFactory;
import javax.net.ssl.X509TrustManager;

/**
 * Stateless holder of static helpers; abstract only so that it is not instantiated.
 */
public abstract class HttpUtils {
    public static String appendCodeParameter(String str, String code) {
        Uri parse = Uri.parse(str);
        Uri.Builder buildUpon = parse.buildUpon();
        buildUpon.appendQueryParameter("code", code);
        return buildUpon.build().toString();
    }

    /**
     * Both values are form-encoded, so a space becomes "+" and "@" becomes "%40". Every occurrence
     * of each placeholder is replaced. If encoding throws, the error is logged and any value not
     * yet encoded is inserted raw; the password is encoded before the username.
     */
    public static String replaceCredentials(String url, String username, String password) {
        String usernameParam = username;
        String passwordParam = password;
        try {
            passwordParam = URLEncoder.encode(password, "UTF-8");
            usernameParam = URLEncoder.encode(username, "UTF-8");
        } catch (Exception e) {
            AppLog.logUnknownThrowable(e);
        }
        return url.replace("$(USERNAME)", usernameParam).replace("$(PASSWORD)", passwordParam);
    }

    /**
     * Returns the status code and streams the body into outputStream; the caller owns and
     * disconnects the connection.
     */
    private static int readResponse(HttpURLConnection httpURLConnection, OutputStream outputStream, PermissionCallback progressCallback) throws IOException {
        int responseCode;
        try {
            // When getResponseCode throws, it is asked again. A 401 is then kept and its body
            // read, while any other failure rethrows the first exception.
            responseCode = httpURLConnection.getResponseCode();
        } catch (IOException e) {
            responseCode = httpURLConnection.getResponseCode();
            if (responseCode != HttpURLConnection.HTTP_UNAUTHORIZED) {
                throw e;
            }
        }
        // This is -1 when the server sends no length, and the callback receives it as given.
        int contentLength = httpURLConnection.getContentLength();
        if (progressCallback != null) {
            // The callback always gets 1 first, then bytes read so far, then the total. With a
            // 2500-byte body read in full 1024-byte chunks, it receives (1,0,2500), (1,1024,2500),
            // (1,2048,2500) and (1,2500,2500).
            progressCallback.accept(1, 0, contentLength);
        }
        byte[] bytes = new byte[1024];
        InputStream inputStream = null;
        try {
            inputStream = httpURLConnection.getInputStream();
        } catch (IOException e2) {
            // For 4xx and 5xx responses getInputStream throws, so the error body is copied
            // instead. This stream may be null, and then nothing is written.
            inputStream = httpURLConnection.getErrorStream();
        }
        if (inputStream == null) {
            AppLog.logInfo("response code was " + responseCode);
            return responseCode;
        }
        int i = 0;
        try {
            while (true) {
                int read = inputStream.read(bytes);
                if (read == -1) {
                    return responseCode;
                }
                outputStream.write(bytes, 0, read);
                if (progressCallback != null) {
                    i += read;
                    progressCallback.accept(1, i, contentLength);
                }
            }
        } finally {
            inputStream.close();
        }
    }

    /**
     * GET that follows redirects and reports no progress.
     */
    public static HttpResult fetchToStream(String urlStr, OutputStream outputStream) throws IOException {
        return fetchToStreamWithProgress(urlStr, outputStream, null, true);
    }

    public static HttpResult fetchToStreamWithProgress(String urlStr, OutputStream outputStream, PermissionCallback progressCallback, boolean followRedirects) throws IOException {
        return fetchToStreamFull(urlStr, outputStream, progressCallback, followRedirects, null);
    }

    /**
     * Caller headers are set after openConnection, so a caller's "Authorization" header replaces
     * the one built from user info.
     */
    public static HttpResult fetchToStreamFull(String urlStr, OutputStream outputStream, PermissionCallback progressCallback, boolean followRedirects, Map<String, String> headers) throws IOException {
        HttpURLConnection httpURLConnection = openDefaultConnection(urlStr);
        try {
            // The URL is captured before the request, so HttpResult carries both the requested and
            // the final URL, which differ after a followed redirect.
            URL currentUrlStr = httpURLConnection.getURL();
            if (headers != null) {
                for (Map.Entry<String, String> entry : headers.entrySet()) {
                    httpURLConnection.setRequestProperty(entry.getKey(), entry.getValue());
                }
            }
            httpURLConnection.setInstanceFollowRedirects(followRedirects);
            int responseCode = readResponse(httpURLConnection, outputStream, progressCallback);
            return new HttpResult(responseCode, currentUrlStr, httpURLConnection.getURL());
        } finally {
            httpURLConnection.disconnect();
        }
    }

    public static HttpResult fetchToBuffer(String urlStr, StringBuffer data, boolean followRedirects) throws IOException {
        return fetchToBufferWithHeaders(urlStr, data, followRedirects, null);
    }

    public static HttpResult fetchToBufferWithHeaders(String urlStr, StringBuffer data, boolean followRedirects, Map<String, String> headers) throws IOException {
        ByteArrayOutputStream outputStream = new ByteArrayOutputStream(1024);
        HttpResult ret = fetchToStreamFull(urlStr, outputStream, null, followRedirects, headers);
        // The body is always decoded as UTF-8, whatever charset the response declares.
        data.append(new String(outputStream.toByteArray(), "UTF-8"));
        return ret;
    }

    /**
     * True only when both placeholders appear; one alone returns false.
     */
    public static boolean hasCredentialPlaceholders(String urlStr) {
        return urlStr.indexOf("$(USERNAME)") >= 0 && urlStr.indexOf("$(PASSWORD)") >= 0;
    }

    private static HttpURLConnection openConnection(String urlWithCredentials) throws IOException {
        URL url = new URL(urlWithCredentials);
        HttpURLConnection httpURLConnection = (HttpURLConnection) url.openConnection();
        // URI.create throws IllegalArgumentException for strings that URL accepted but that are
        // not valid URIs. getUserInfo returns the decoded "user:pass" part.
        URI parsedUrl = URI.create(urlWithCredentials);
        String userInfo = parsedUrl.getUserInfo();
        if (userInfo != null) {
            // The user info is Base64-encoded in the platform default charset with NO_WRAP, so the
            // header stays on one line.
            httpURLConnection.setRequestProperty("Authorization", "Basic " + new String(Base64.encode(userInfo.getBytes(), Base64.NO_WRAP)));
        }
        // Both the connect timeout and the read timeout are 5 seconds, in milliseconds.
        httpURLConnection.setConnectTimeout(5000);
        httpURLConnection.setReadTimeout(5000);
        httpURLConnection.setUseCaches(false);

        if (httpURLConnection instanceof HttpsURLConnection) {
            // Known hosts on old Android versions, or certificate checking disabled in the app configuration:
            // the connection gets its own trust manager and host name verifier, which check as the platform does
            if ((Build.VERSION.SDK_INT < Build.VERSION_CODES.M) && (parsedUrl.getHost().equals("i.vendor.example") || parsedUrl.getHost().equals("apps.vendor.example") || parsedUrl.getHost().equals("apps2.vendor.example")) || !EyeGuideCFApp.getInstance().isSslCertificateCheckEnabled()) {

                HttpsURLConnection sslConnection = (HttpsURLConnection) httpURLConnection;
                TrustManager[] trustAllCerts = new TrustManager[]{new X509TrustManager() {
                    // With an empty issuer list, the server is not given a set of accepted client
                    // certificate authorities.
                    public java.security.cert.X509Certificate[] getAcceptedIssuers() {
                        return new java.security.cert.X509Certificate[0];
                    }

                    public void checkClientTrusted(
                            java.security.cert.X509Certificate[] certs, String authType) {
                    }

                    public void checkServerTrusted(
                            java.security.cert.X509Certificate[] certs, String authType) throws CertificateException {
                        try {
                            // Initialising with a null KeyStore loads the platform's default
                            // trusted certificates. The first manager is taken as the X.509 one.
                            TrustManagerFactory factory = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm());
                            factory.init((KeyStore) null);
                            ((X509TrustManager) factory.getTrustManagers()[0]).checkServerTrusted(certs, authType);
                        } catch (GeneralSecurityException e) {
                            // Other security exceptions are wrapped so that the method only throws
                            // CertificateException.
                            throw e instanceof CertificateException ? (CertificateException) e : new CertificateException(e);
                        }
                    }
                }};

                try {
                    SSLContext sslContext = SSLContext.getInstance("TLS");
                    sslContext.init(null, trustAllCerts, new SecureRandom());
                    sslConnection.setSSLSocketFactory(sslContext.getSocketFactory());
                    sslConnection.setHostnameVerifier(new HostnameVerifier() {
                        @Override
                        public boolean verify(String hostname, SSLSession session) {
                            return HttpsURLConnection.getDefaultHostnameVerifier().verify(hostname, session);
                        }
                    });
                } catch (Exception e) {
                    // If building the context fails, the trace is printed and the connection keeps
                    // its default socket factory and verifier.
                    e.printStackTrace();
                }
            }
        }
        return httpURLConnection;
    }

    private static HttpURLConnection openDefaultConnection(String urlWithCredentials) throws IOException {
        return openConnection(urlWithCredentials);
    }

    /**
     * setDoOutput must be set before the request starts, so that getOutputStream can be used
     * later.
     */
    private static HttpURLConnection openPostConnection(String urlWithCredentials) throws IOException {
        HttpURLConnection httpURLConnection = openConnection(urlWithCredentials);
        httpURLConnection.setRequestMethod("POST");
        httpURLConnection.setDoOutput(true);
        return httpURLConnection;
    }

    /**
     * Returns the status code and appends the body, decoded as UTF-8, to response. A null
     * contentType leaves the header unset.
     */
    public static int postBytes(String urlWithCredentials, byte[] bytes, String contentType, StringBuffer response) throws IOException {
        HttpURLConnection httpURLConnection = openPostConnection(urlWithCredentials);
        try {
            if (contentType != null) {
                httpURLConnection.setRequestProperty("Content-Type", contentType);
            }
            // A fixed length sends the body unbuffered with a Content-Length header, so the bytes
            // written must match bytes.length exactly.
            httpURLConnection.setFixedLengthStreamingMode(bytes.length);
            httpURLConnection.getOutputStream().write(bytes);
            ByteArrayOutputStream outputStream = new ByteArrayOutputStream(1024);
            int responseCode = readResponse(httpURLConnection, outputStream, null);
            response.append(new String(outputStream.toByteArray(), "UTF-8"));
            return responseCode;
        } finally {
            httpURLConnection.disconnect();
        }
    }

    public static int postString(String urlWithCredentials, String message, String contentType, StringBuffer response) throws IOException {
        // The message is always sent as UTF-8 bytes.
        return postBytes(urlWithCredentials, message.getBytes(Charset.forName("UTF-8")), contentType, response);
    }

}

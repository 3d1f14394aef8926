/*
 * Runs one OkHttp request on an AsyncTask and delivers the outcome to a ResponseCallback on the
 * main thread. The constructor stamps a User-Agent header, and executeRequest returns the body
 * String on HTTP 200, the status code as an Integer on any other status, or the thrown Exception.
 * onPostExecute dispatches on that type to onResponse, onHttpError or onError. When requested, a
 * progress dialog is shown in onPreExecute and dismissed after delivery or cancellation.
 */
package app.net;

import android.app.ProgressDialog;
import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.AsyncTask;

import de.teldatix.android.eyeguidecf.EyeGuideCFApp;
import de.teldatix.android.eyeguidecf.R;
import app.featureconfig.AppLog;

import java.lang.ref.WeakReference;
import java.util.concurrent.TimeUnit;

import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;
import okhttp3.ResponseBody;

public class HttpRequestTask extends AsyncTask {

    /**
     * Held weakly so a pending task does not keep the context alive.
     */
    private WeakReference contextRef;
    private Request request;
    private ResponseCallback callback;
    private ProgressDialog progressDialog;
    private boolean showProgress;

    public HttpRequestTask(final Context context,
                           final boolean showProgress,
                           final Request request,
                           final ResponseCallback callback) {

        // The version name comes from the package info, and "unknown" is used if the package
        // cannot be found.
        String packageName = EyeGuideCFApp.getInstance().getPackageName();
        PackageInfo info;
        String versionName;
        try {
            PackageManager manager = EyeGuideCFApp.getInstance().getPackageManager();
            String name = packageName;
            info = manager.getPackageInfo(name, 0);
            versionName = info.versionName;
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
            versionName = "unknown";
        }

        contextRef = new WeakReference(context);
        this.showProgress = showProgress;
        // The header is the application's base name, a slash and the version name, so a failed
        // lookup gives "<base name>/unknown".
        this.request = request
                .newBuilder()
                .addHeader("User-Agent", EyeGuideCFApp.getInstance().appNameBase + "/" + versionName)
                .build();
        this.callback = callback;
    }

    /**
     * Static so it can run without a task; each call builds a new client with 15-second connect,
     * read and write timeouts.
     */
    public static Object executeRequest(Request request) {
        OkHttpClient.Builder clientBuilder = new OkHttpClient.Builder()
                .connectTimeout(15, TimeUnit.SECONDS)
                .readTimeout(15, TimeUnit.SECONDS)
                .writeTimeout(15, TimeUnit.SECONDS);

        // With redirects off, a 301 or 302 comes back as an Integer status instead of being
        // followed.
        clientBuilder.followRedirects(false);

        OkHttpClient client = clientBuilder.build();
        Object response;

        try {
            AppLog.logInfo("request: " + request.url().toString());

            Response okResponse = client.newCall(request).execute();
            ResponseBody body = okResponse.body();
            // The body is read fully even on non-200 statuses, where it is then discarded; a
            // missing body becomes an empty string.
            String strBody = body != null ? body.string() : "";

            if (okResponse.code() == 200) {
                response = strBody;
            } else {
                response = okResponse.code();
            }
        } catch (Exception e) {
            response = e;
        }

        return response;
    }

    protected Object runRequest(final String... params) {

        // A task that is already cancelled returns null without touching the network.
        if (isCancelled()) {
            AppLog.logInfo("is already cancelled");
            return null;
        }

        return executeRequest(request);
    }

    @Override
    protected Object doInBackground(Object[] objects) {
        // The AsyncTask parameters are ignored; runRequest is called with none.
        return runRequest();
    }

    @Override
    protected void onCancelled(Object obj) {
        // Dismissal is wrapped because the dialog's window may already be gone.
        if (progressDialog != null) {
            try {
                progressDialog.dismiss();
            } catch (Exception ignore) {
                // do nothing
            }
        }
    }

    @Override
    protected void onPostExecute(Object response) {

        if (response instanceof String) {
            callback.onResponse((String) response);
        } else if (response instanceof Integer) {
            // The message is the invalidHttpResponse string formatted with the status code.
            callback.onHttpError((Integer) response, EyeGuideCFApp.getInstance().getApplicationContext().getString(R.string.invalidHttpResponse, response));
        } else {
            // Anything that is neither a String nor an Integer is treated as the Exception from
            // executeRequest.
            AppLog.logThrowable(HttpRequestTask.class, (Exception) response);
            callback.onError((Exception) response);
        }

        if (progressDialog != null) {
            try {
                progressDialog.dismiss();
            } catch (Exception ignore) {
                // do nothing
            }
        }
    }

    @Override
    protected void onPreExecute() {
        // The dialog is indeterminate, has an empty title and uses the doLoad text.
        if (contextRef != null && showProgress) {
            progressDialog = ProgressDialog.show((Context) contextRef.get(),
                    "",
                    ((Context) contextRef.get()).getString(R.string.doLoad), true);
        }

        super.onPreExecute();
    }
}

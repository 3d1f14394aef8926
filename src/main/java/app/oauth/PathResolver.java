/*
 * Fetches a voucher asynchronously from the configured service URL and reports the answer or a
 * failure through the callback.
 */
package app.oauth;

import app.net.HttpRequestTask;
import app.net.ResponseCallback;

import android.content.Context;
import android.text.TextUtils;

import de.teldatix.android.eyeguidecf.EyeGuideCFApp;

import okhttp3.Request;

/**
 * Requests a voucher from the voucher service (urlconfig voucher_url); the answer is JSON with "barcode" or
 * "error".
 */
public class PathResolver {

    public void resolve(Context context, ResponseCallback callback) {
        String url = EyeGuideCFApp.getInstance().getUrlConfig().getString("voucher_url", "");
        // With no URL configured, the callback fails at once and no request is made.
        if (TextUtils.isEmpty(url)) {
            callback.onError(new IllegalStateException("voucher_url is not configured"));
            return;
        }
        // Substitutes the app name into the URL template before building the GET request.
        url = url.replace("$(APP_NAME_BASE)", EyeGuideCFApp.getInstance().appNameBase);
        Request request = new Request.Builder().url(url).get().build();
        new HttpRequestTask(context, false, request, callback).execute();
    }
}

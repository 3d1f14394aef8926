package app.oauth;

import app.exception.ModelException;
import app.featureconfig.AppLog;
import app.net.HttpRequestTask;
import app.ticket.TicketStore;

import android.net.Uri;
import android.text.TextUtils;

import de.teldatix.android.eyeguidecf.EyeGuideCFApp;
import de.teldatix.android.eyeguidecf.R;

import okhttp3.Request;

/**
 * Fetches the tickets of a user from the ticket service (urlconfig ticket_url) with the code of an OAuth login.
 * The callback is called on a background thread.
 */
public final class RemoteRequester {

    public interface Callback {

        void onModel(TicketStore model);

        // an error message of the service
        void onResponse(String message);

        // a string resource describing the failure
        void onHttpError(int resourceId);
    }

    private RemoteRequester() {
    }

    public static void fetch(final String code, final Callback callback) {
        new Thread(() -> {
            String url = EyeGuideCFApp.getInstance().getUrlConfig().getString("ticket_url", "");
            if (TextUtils.isEmpty(url)) {
                callback.onHttpError(R.string.ticketServiceFailure);
                return;
            }
            url = url.replace("$(APP_NAME_BASE)", EyeGuideCFApp.getInstance().appNameBase);
            String fullUrl = Uri.parse(url).buildUpon().appendQueryParameter("code", code).build().toString();
            Object result = HttpRequestTask.executeRequest(new Request.Builder().url(fullUrl).get().build());
            if (result instanceof String) {
                try {
                    callback.onModel(TicketStore.parse((String) result));
                } catch (ModelException e) {
                    callback.onResponse(e.getMessage());
                }
            } else {
                AppLog.logInfo("ticket request failed: " + result);
                callback.onHttpError(R.string.ticketServiceFailure);
            }
        }).start();
    }
}

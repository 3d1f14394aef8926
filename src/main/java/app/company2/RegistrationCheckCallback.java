/*
 * Handles the registration check's response, a JSON array whose first object's "registered" field
 * sets reservationActive. Only the exact string "true" counts as registered; a missing field
 * becomes an empty string, which means false. An empty array changes nothing, and failures of any
 * kind are only logged without touching the screen.
 */
package app.company2;

import android.text.TextUtils;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import app.featureconfig.AppLog;

class RegistrationCheckCallback extends EventDetailFragment.ErrorCallback {
    final EventDetailFragment outer;

    RegistrationCheckCallback(EventDetailFragment outer) {
        outer.super();
        this.outer = outer;
    }

    @Override
    public void onResponse(String message) {
        AppLog.logInfo(message);
        try {
            // Stops if the fragment is detached, because the updates below need its activity and
            // views.
            if (!outer.isAdded() || outer.getActivity() == null) {
                return;
            }

            final JSONArray json = new JSONArray(message);
            if (json.length() > 0) {
                final JSONObject obj = json.getJSONObject(0);
                final String registered = obj.optString("registered");
                outer.reservationActive = registered.equals("true");
                outer.updateReservationText();
                // Only reached when the array has at least one element.
                outer.setLoadingVisible(true);
            }
        } catch (JSONException e) {
            AppLog.logUnknownThrowable(e);
        }
    }

    @Override
    public void onError(Exception e) {
        AppLog.logThrowable(EventDetailFragment.class, e);
    }

    @Override
    public void onHttpError(int code, String message) {
        if (!TextUtils.isEmpty(message)) {
            AppLog.logError(message);
        }
    }
}

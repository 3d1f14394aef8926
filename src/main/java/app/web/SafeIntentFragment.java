/*
 * Wraps activity starts so that failures end in a toast instead of an exception. A null intent, or
 * a true result from IntentFactory.showRestrictedToast, starts nothing.
 */
package app.web;

import app.util.IntentFactory;

import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.widget.Toast;

import de.teldatix.android.eyeguidecf.R;

import app.featureconfig.AppLog;

public class SafeIntentFragment extends PermissionFragment {
    /**
     * Starts an activity and shows a toast in case of failure.
     */
    public void startIntentSafely(Intent intent) {
        try {
            if (intent != null && !IntentFactory.showRestrictedToast()) {
                startActivity(intent);
            }
        } catch (Exception e) {
            // A missing target activity is only shown to the user; any other exception is also
            // logged.
            if (e instanceof ActivityNotFoundException == false) {
                AppLog.logSourceError(getClass(), e);
            }
            // Without a context, as after detaching, the failure stays silent.
            if (getContext() != null) {
                Toast.makeText(getContext(),
                        getContext().getString(R.string.error_intent_failed),
                        Toast.LENGTH_LONG).show();
            }
        }
    }

    /**
     * resultCode is passed on as the request code that comes back with the result.
     */
    public void startIntentForResultSafely(Intent intent, int resultCode) {
        try {
            if (intent != null && !IntentFactory.showRestrictedToast()) {
                startActivityForResult(intent, resultCode);
            }
        } catch (Exception e) {
            if (e instanceof ActivityNotFoundException == false) {
                AppLog.logSourceError(getClass(), e);
            }
            if (getContext() != null) {
                Toast.makeText(getContext(),
                        getContext().getString(R.string.error_intent_failed),
                        Toast.LENGTH_LONG).show();
            }
        }
    }
}

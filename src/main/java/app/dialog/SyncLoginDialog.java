/*
 * Checks the entered credentials and starts a favourite sync through SyncManager, then reacts to
 * its ErrorCallback result. Clicking the positive button validates the input, saves or clears the
 * stored credentials, locks the buttons and shows progress while the sync runs. onCompleted
 * confirms success with a toast and closes the dialog; onError maps the HTTP code to a message and
 * restores the input form so the user can retry. In email mode, set by the no-password-placeholder
 * feature flag, only a valid email is required.
 */
package app.dialog;

import app.featureconfig.AppLog;
import app.featureconfig.FeatureConfig;
import app.oauth.ErrorCallback;
import app.oauth.SyncManager;
import app.util.StringUtils;
import app.util.AppUtils;

import android.app.AlertDialog;
import android.view.View;
import android.widget.Toast;

import de.teldatix.android.eyeguidecf.R;

import java.net.HttpURLConnection;

/**
 * a dialog that queries credentials for favorite synchronisation via password.
 * <p>
 * call {@link #newInstance()} to obtain an instance of this dialog.
 */
public class SyncLoginDialog extends SyncCredentialsDialog implements ErrorCallback {

    public static SyncLoginDialog newInstance() {
        return new SyncLoginDialog();
    }

    @Override
    public void onCompleted() {
        // Shown before dismissing, since the owner activity is needed for the toast context.
        Toast.makeText(dialog.getOwnerActivity(), R.string.sync_task_completed, Toast.LENGTH_SHORT).show();
        dialog.dismiss();
    }

    @Override
    public void onError(Exception exception, int httpCode) {
        // Email mode changes the meaning of 401, 404 and 409 and shows those messages inline
        // rather than as toasts.
        boolean syncByEmail = FeatureConfig.hasNoPasswordPlaceholder();
        boolean showToast = true;
        int textRes = R.string.toast_sync_error_credentials;
        // Example: a 404 in email mode shows the unknown-mail message inside the form, while a 404
        // in password mode toasts the retry message.
        switch (httpCode) {
            case HttpURLConnection.HTTP_UNAVAILABLE: // error 503 - server unavailable
                textRes = R.string.account_failed_retry;
                break;
            case HttpURLConnection.HTTP_UNAUTHORIZED: // error 401 - unauthorized
                if (syncByEmail) {
                    textRes = R.string.err_sync_unauthorized;
                    showToast = false;
                } else {
                    textRes = R.string.toast_account_error_wrong_credentials;
                }
                break;
            case HttpURLConnection.HTTP_NO_CONTENT: // error 204 - no content
                textRes = R.string.err_sync_no_content;
                showToast = false;
                break;
            case HttpURLConnection.HTTP_NOT_FOUND: // error 404 - not found
                if (syncByEmail) {
                    textRes = R.string.err_sync_unknown_mail;
                    showToast = false;
                } else {
                    textRes = R.string.account_failed_retry;
                }
                break;
            default:
                // 409 has a distinct message only in email mode; every other unlisted code falls
                // back to the generic credentials error.
                if (syncByEmail && httpCode==HttpURLConnection.HTTP_CONFLICT){
                    textRes = R.string.err_sync_no_email_for_user;
                } else {
                    textRes = R.string.toast_sync_error_credentials;
                }
                // Only unlisted codes are logged: the exception when present, otherwise the code
                // if it is nonzero.
                if (exception != null) {
                    AppLog.logThrowable(SyncLoginDialog.class, exception);
                } else if (httpCode!=0) {
                    AppLog.logError("received HTTP code " + httpCode + " during sync (user '" + inputView.getUser() + "').");
                }
        }
        // Inline messages keep the error beside the fields, while toasts vanish after a short
        // time.
        if (showToast) {
            Toast.makeText(dialog.getOwnerActivity(), textRes, Toast.LENGTH_SHORT).show();
        } else {
            inputView.setMessage(textRes);
        }
        // Reverses the locking done before the sync call, so the form is usable again after any
        // error.
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).setEnabled(true);
        dialog.getButton(AlertDialog.BUTTON_NEGATIVE).setEnabled(true);
        progressView.setVisibility(View.INVISIBLE);
        inputView.setVisibility(View.VISIBLE);

    }

    @Override
    public void onClick(View view) {
        // Compares against the dialog's own buttons because both were routed to this single
        // listener in onShow.
        if (view.equals(dialog.getButton(AlertDialog.BUTTON_NEGATIVE))) {
            dialog.cancel();
        } else if (view.equals(dialog.getButton(AlertDialog.BUTTON_POSITIVE))) {
            String user = inputView.getUser();
            String pass = inputView.getPass();
            boolean syncByEmail = FeatureConfig.hasNoPasswordPlaceholder();
            // Email mode always stores the entry; otherwise storage follows the remember checkbox.
            boolean store = inputView.isRemembered() || syncByEmail;

            if (syncByEmail) {
                // Only in email mode is the user trimmed, so surrounding spaces do not fail the
                // email check; null is left unchanged.
                user = (user == null) ? user : user.trim();
                if (StringUtils.isEmpty(user)) {
                    Toast.makeText(getActivity(), R.string.err_sync_empty_mail, Toast.LENGTH_SHORT).show();
                } else if (!AppUtils.isValidEmail(user)) {
                    Toast.makeText(getActivity(), R.string.err_sync_invalid_mail, Toast.LENGTH_SHORT).show();
                } else {
                    if (store) {
                        saveCredentials(user, pass);
                    } else {
                        clearCredentials();
                    }

                    // Buttons are disabled and the form hidden before the sync starts, so the
                    // request cannot be sent twice; onError or onCompleted ends this state.
                    dialog.getButton(AlertDialog.BUTTON_POSITIVE).setEnabled(false);
                    dialog.getButton(AlertDialog.BUTTON_NEGATIVE).setEnabled(false);
                    inputView.setVisibility(View.INVISIBLE);
                    progressView.setVisibility(View.VISIBLE);
                    SyncManager.getInstance().syncWithData(user, pass, this);
                }
            } else {
                // Password mode needs both fields; rejected input shows a toast and leaves the
                // dialog open and unlocked.
                if (StringUtils.isEmpty(user) || StringUtils.isEmpty(pass)) {
                    Toast.makeText(getActivity(), R.string.account_failed_because_missing_credentials, Toast.LENGTH_SHORT).show();
                } else {
                    if (store) {
                        saveCredentials(user, pass);
                    } else {
                        clearCredentials();
                    }
                    dialog.getButton(AlertDialog.BUTTON_POSITIVE).setEnabled(false);
                    dialog.getButton(AlertDialog.BUTTON_NEGATIVE).setEnabled(false);
                    inputView.setVisibility(View.INVISIBLE);
                    progressView.setVisibility(View.VISIBLE);
                    SyncManager.getInstance().syncWithData(user, pass, this);


                }
            }
        }


    }


}

/*
 * Extends SyncLoginDialog to report the outcome of a request to an ErrorCallback. Completion, and
 * any error whose status is not 401, are forwarded to the callback and close the dialog; an error
 * also shows a short toast. A 401 goes to the parent class's onError instead. The callback must be
 * set before either result arrives.
 */
package app.dialog;

import android.app.Dialog;
import android.os.Bundle;
import android.widget.Toast;

import app.oauth.ErrorCallback;

import de.teldatix.android.eyeguidecf.EyeGuideCFApp;
import de.teldatix.android.eyeguidecf.R;

public class RequestErrorDialog extends SyncLoginDialog {

    ErrorCallback callback;

    public void setCallback(ErrorCallback callback) {
        this.callback = callback;
    }

    @Override
    public void onCompleted(){
        callback.onCompleted();
        dialog.dismiss();
    }

    @Override
    public void onError(Exception e, int statusCode) {
        if (statusCode != 401){
            callback.onError(e, statusCode);
            Toast.makeText(EyeGuideCFApp.getInstance().getApplicationContext(), R.string.exhibitor_loading_failed, Toast.LENGTH_SHORT).show();
            dialog.dismiss();
        } else {
            super.onError(e, statusCode);
        }
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        Dialog parent = super.onCreateDialog(savedInstanceState);
        dialog.setMessage(getString(R.string.exhibitor_loading_failed_warning));
        return parent;
    }
}

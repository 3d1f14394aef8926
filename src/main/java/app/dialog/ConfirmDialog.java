/*
 * Asks the user to confirm, with a yes button and a cancel button, and reports the choice to a
 * ConfirmListener as a boolean. The positive button reports true and the negative button reports
 * false. Closing the dialog with the back key or a touch outside reports nothing, because no
 * cancel listener is set.
 */
package app.dialog;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;

import androidx.fragment.app.DialogFragment;

import de.teldatix.android.eyeguidecf.R;

public class ConfirmDialog extends DialogFragment {

    public interface ConfirmListener {
        void onResult(boolean accepted);
    }

    private final ConfirmListener listener;

    /**
     * Leaves the listener null, so both buttons just close the dialog without reporting.
     */
    public ConfirmDialog() {
        this.listener = null;
    }

    public ConfirmDialog(ConfirmListener listener) {
        this.listener = listener;
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        AlertDialog.Builder builder = new AlertDialog.Builder(getContext());
        builder.setTitle(R.string.confirmation_title);
        builder.setMessage(R.string.confirmation_message);
        builder.setPositiveButton(de.teldatix.android.eyeguidecf.R.string.dialog_button_yes, (dialog, which) -> onPositiveClick(dialog, which));
        // Cancelable, so the user can close the dialog without either result callback firing.
        builder.setCancelable(true);
        builder.setNegativeButton(de.teldatix.android.eyeguidecf.R.string.dialog_button_cancel, (dialog, which) -> onNegativeClick(dialog, which));
        return builder.create();
    }

    private void onPositiveClick(DialogInterface dialog, int which) {
        if (listener != null) {
            listener.onResult(true);
        }
    }

    private void onNegativeClick(DialogInterface dialog, int which) {
        if (listener != null) {
            listener.onResult(false);
        }
    }

}

/*
 * Shows one message, taken from a string resource, with a single OK button, and tells an optional
 * MessageListener when OK is pressed. The back key and touches outside cannot close the dialog, so
 * OK is the only way out. The message id survives recreation through the saved instance state.
 */
package app.dialog;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;

import androidx.fragment.app.DialogFragment;

import de.teldatix.android.eyeguidecf.R;

public class MessageDialog extends DialogFragment {

    public interface MessageListener {
        void onConfirmed();
    }

    private int messageResId;
    private MessageListener listener;

    /**
     * Must be called before the dialog is created. A later change is not applied to a dialog that
     * has already been built.
     */
    public void setMessageResId(int messageResId) {
        this.messageResId = messageResId;
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        // After recreation the id is read back from the saved bundle. If the key is missing, the
        // current field value is kept.
        if (savedInstanceState != null) {
            messageResId = savedInstanceState.getInt("messageResId", messageResId);
        }
        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
        builder.setCancelable(false)
                .setMessage(messageResId)
                .setPositiveButton(R.string.dialog_button_ok, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                if(listener != null) {
                    listener.onConfirmed();
                }
            }
        });
        Dialog dialog = builder.create();
        dialog.setCanceledOnTouchOutside(false);
        return dialog;
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // Stores the id under the same key that onCreateDialog reads back.
        outState.putInt("messageResId", messageResId);
    }

    public void setListener(MessageListener listener) {
        this.listener = listener;
    }
}

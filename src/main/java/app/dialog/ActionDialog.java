/*
 * Shows a custom dialog with up to three buttons and reports to an ActionListener which button was
 * pressed, or that the dialog was cancelled. Callers set the listener, the third-button flag and
 * the optional executor before the dialog is created, because onCreateDialog reads the flag only
 * once. Each click first dismisses the dialog and then notifies the listener. The notification
 * runs on the executor when one is set, or directly on the click thread otherwise.
 */
package app.dialog;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.view.View;

import androidx.fragment.app.DialogFragment;

import java.util.concurrent.Executor;

import de.teldatix.android.eyeguidecf.R;

public class ActionDialog extends DialogFragment {

    private boolean thirdVisible;
    private ActionListener listener;
    private Executor executor;

    /**
     * Gets one callback per interaction: onCancel for the back key or a touch outside, or one of
     * the three button callbacks.
     */
    public interface ActionListener {
        void onCancel();
        void onFirst();
        void onSecond();
        void onThird();
    }

    public void setListener(ActionListener listener) {
        this.listener = listener;
    }

    public void setThirdVisible(boolean thirdVisible) {
        this.thirdVisible = thirdVisible;
    }

    public void setExecutor(Executor executor) {
        this.executor = executor;
    }

    /**
     * Runs only when the dialog is cancelled by the back key or a touch outside. The button
     * handlers close the dialog with dismiss, which does not come through here.
     */
    @Override
    public void onCancel(DialogInterface dialog) {
        super.onCancel(dialog);
        if(listener != null) {
            listener.onCancel();
        }
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
        View view = this.requireActivity().getLayoutInflater().inflate(R.layout.action_dialog, null);
        View firstButton = view.findViewById(R.id.buttonFirst);
        View secondButton = view.findViewById(R.id.buttonSecond);
        View thirdButton = view.findViewById(R.id.buttonThird);
        // When the flag is false, the third button keeps the visibility the layout gives it.
        if(thirdVisible) {
            thirdButton.setVisibility(View.VISIBLE);
        }
        builder.setView(view);
        Dialog answer = builder.create();
        firstButton.setOnClickListener(btn -> onFirstClick(btn));
        secondButton.setOnClickListener(btn -> onSecondClick(btn));
        thirdButton.setOnClickListener(btn -> onThirdClick(btn));
        answer.setCanceledOnTouchOutside(true);
        return answer;
    }

    /**
     * Dismisses before notifying, so the listener runs with the dialog already closing. With no
     * listener set, the click only closes the dialog.
     */
    private void onFirstClick(View btn) {
        dismiss();
        if (listener != null) {
            if (executor != null) {
                executor.execute(() -> notifyFirst());
            } else {
                listener.onFirst();
            }
        }
    }

    /**
     * Runs on the executor's thread when an executor is set, so listener code here must not assume
     * the main thread.
     */
    private void notifyFirst() {
        listener.onFirst();
    }

    private void onSecondClick(View view) {
        dismiss();
        if (listener != null) {
            if (executor != null) {
                executor.execute(() -> notifySecond());
            } else {
                listener.onSecond();
            }
        }
    }

    private void notifySecond() {
        listener.onSecond();
    }

    private void onThirdClick(View view) {
        dismiss();
        if (listener != null) {
            if (executor != null) {
                executor.execute(() -> notifyThird());
            } else {
                listener.onThird();
            }
        }
    }

    private void notifyThird() {
        listener.onThird();
    }
}

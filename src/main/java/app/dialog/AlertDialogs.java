/*
 * Holds only static helpers. The dialogs are created but not shown, so the caller decides when to
 * call show.
 */
package app.dialog;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;

/**
 * Builds the app's two-button alert dialogs from string resources.
 */
public abstract class AlertDialogs {

    /**
     * The four ids are string resources. A null listener leaves its button doing nothing beyond
     * closing the dialog.
     */
    public static AlertDialog createAlertFromIds(Context context, int titleId, int messageId, int positiveId, int negativeId,
                                                 DialogInterface.OnClickListener onPositive,
                                                 DialogInterface.OnClickListener onNegative) {
        return new AlertDialog.Builder(context)
                .setTitle(titleId)
                .setMessage(messageId)
                .setPositiveButton(positiveId, onPositive)
                .setNegativeButton(negativeId, onNegative)
                .create();
    }

    public static AlertDialog createAlertFromResources(Context context, int titleId, int messageId, int positiveId, int negativeId,
                                                       DialogInterface.OnClickListener onPositive,
                                                       DialogInterface.OnClickListener onNegative,
                                                       DialogInterface.OnDismissListener onDismiss) {
        // Builds on createAlertFromIds and adds a dismiss listener. That listener runs whenever
        // the dialog closes, after either button and also when it is cancelled.
        AlertDialog dialog = createAlertFromIds(context, titleId, messageId, positiveId, negativeId, onPositive, onNegative);
        dialog.setOnDismissListener(onDismiss);
        return dialog;
    }
}

/*
 * Shows a non-cancelable notice about favourite synchronisation before credentials are asked for.
 * Confirming dismisses it and opens SyncLoginDialog in the hosting activity's fragment manager,
 * while cancelling only dismisses it. The message is taken from the web tours configuration when
 * set, otherwise from a string resource formatted with the base URL's host.
 */
package app.dialog;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.net.Uri;
import android.os.Bundle;
import android.text.TextUtils;

import androidx.fragment.app.DialogFragment;

import de.teldatix.android.eyeguidecf.Config;
import de.teldatix.android.eyeguidecf.EyeGuideCFApp;
import de.teldatix.android.eyeguidecf.R;

/**
 * a dialog that informs the user about the favourite synchronisation
 * before the credentials are queried.
 */
public class FavSyncInfoDialog extends DialogFragment {

    public static FavSyncInfoDialog newInstance() {
        return new FavSyncInfoDialog();
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        // Use the Builder class for convenient dialog construction
        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
        // Configured override text; when it is null or empty, the built-in message is used instead
        // (see below).
        String syncText = EyeGuideCFApp.getInstance().getWebToursConfig().getValue("favouriteSyncText");
        // Not cancelable, so the back key and outside taps do not close it; the user must pick one
        // of the two buttons.
        builder.setCancelable(false)
                .setNegativeButton(R.string.btn_cancel, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialogInterface, int which) {
                        dialogInterface.dismiss();
                    }
                })
                .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialogInterface, int which) {
                        dialogInterface.dismiss();
                        // The login dialog goes to the activity's fragment manager rather than
                        // this fragment's, because this dialog is already dismissing.
                        SyncLoginDialog.newInstance().show(FavSyncInfoDialog.this.getActivity().getSupportFragmentManager(), "passworddialog");
                    }
                });
        if (TextUtils.isEmpty(syncText)) {
            // Only the host part of the base URL is shown, so a URL with a path or query still
            // yields just the host name.
            Uri syncUri = Uri.parse(Config.baseUrl);
            String message = EyeGuideCFApp.getInstance().getString(R.string.favoritesync_info_dialog);
            // The resource string is expected to hold one format placeholder, which receives the
            // host.
            builder.setMessage(String.format(message, syncUri.getHost()));
        } else {
            builder.setMessage(syncText);
        }
        return builder.create();
    }
}

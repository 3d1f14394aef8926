/*
 * Base dialog for entering favourite-sync credentials, with stored values prefilled from shared
 * preferences. onCreateDialog loads the stored user and password, builds an AlertDialog around the
 * login layout and, once it is shown, routes both buttons to onClick. The click handler here does
 * nothing, so a subclass supplies the behaviour; the save and clear helpers rely on prefs having
 * been set by loadCredentials first.
 */
package app.dialog;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;

import androidx.fragment.app.DialogFragment;

import app.featureconfig.FeatureConfig;

import de.teldatix.android.eyeguidecf.EyeGuideCFApp;
import de.teldatix.android.eyeguidecf.R;
import de.teldatix.android.eyeguidecf.guide2015.view.UserPassInputView;

public class SyncCredentialsDialog extends DialogFragment implements View.OnClickListener {

    protected AlertDialog dialog;
    protected View progressView;
    protected UserPassInputView inputView;
    /**
     * Assigned in loadCredentials; saveCredentials and clearCredentials use it and need that call
     * to have happened.
     */
    SharedPreferences prefs;
    String user;
    String pass;

    protected void loadCredentials() {
        prefs = EyeGuideCFApp.getInstance().getPrefs();
        // Missing keys yield empty strings, so the input fields are never filled with null.
        user = prefs.getString("favsynchuser", "");
        pass = prefs.getString("favsynchpass", "");
    }

    protected void clearCredentials() {
        // Removing both keys together keeps the user and password entries consistent; apply writes
        // asynchronously.
        SharedPreferences.Editor editor = prefs.edit();
        editor.remove("favsynchuser");
        editor.remove("favsynchpass");
        editor.apply();
    }

    protected void saveCredentials(String user, String pass) {
        SharedPreferences.Editor editor = prefs.edit();
        editor.putString("favsynchuser", user);
        editor.putString("favsynchpass", pass);
        editor.apply();
    }

    /**
     * Deliberately empty; subclasses override it to handle the positive and negative buttons.
     */
    @Override
    public void onClick(View view) {

    }

    /**
     * initializes views
     *
     * @param savedInstanceState as used in DialogFragment
     * @return the prepared dialog.
     */
    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        LayoutInflater inflater = (LayoutInflater) getActivity().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        loadCredentials();
        View root = inflater.inflate(R.layout.route_sync_login_dialog, null);
        progressView = root.findViewById(R.id.dialog_login_progress);
        inputView = root.findViewById(R.id.dialog_user_pass);
        inputView.fillFields(user, pass, true);
        // With this feature flag set, the input view is reset after filling it with the stored
        // values.
        if (FeatureConfig.hasNoPasswordPlaceholder()) {
            inputView.reset();
        }

        // Null button listeners are replaced in onShow, because builder listeners would close the
        // dialog on every click, even when input is rejected.
        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity()).setCancelable(false).setTitle(R.string.account_info).setView(root)
                .setPositiveButton(R.string.btn_commit, null)
                .setNegativeButton(R.string.btn_cancel, null);
        dialog = builder.create();
        dialog.setOnShowListener(new DialogInterface.OnShowListener() {

            @Override
            public void onShow(DialogInterface dialogInterface) {
                // Button views exist only once the dialog is shown, so the listeners are attached
                // here; routing them to onClick keeps the dialog open until the subclass closes
                // it.
                SyncCredentialsDialog.this.dialog.getButton(AlertDialog.BUTTON_POSITIVE).setOnClickListener(SyncCredentialsDialog.this);
                SyncCredentialsDialog.this.dialog.getButton(AlertDialog.BUTTON_NEGATIVE).setOnClickListener(SyncCredentialsDialog.this);
            }
        });
        return dialog;
    }
}

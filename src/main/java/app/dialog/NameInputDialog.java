/*
 * Asks for a first and last name and passes both, trimmed, to a NameInputListener. The fields are
 * prefilled from the stored "reservationFirstName" and "reservationLastName" preferences. The OK
 * button and the keyboard's done action both check the fields. They close the dialog only when
 * both names are non-empty, and they write the names back to the preferences first. The keyboard's
 * next action on the first field checks that field and moves focus on. Cancel reports onCancelled;
 * no other way of closing the dialog reports anything.
 */
package app.dialog;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.KeyEvent;
import android.view.View;
import android.view.WindowManager;
import android.view.inputmethod.EditorInfo;
import android.widget.TextView;

import androidx.fragment.app.DialogFragment;

import com.google.android.material.textfield.TextInputEditText;

import de.teldatix.android.eyeguidecf.EyeGuideCFApp;
import de.teldatix.android.eyeguidecf.R;

public class NameInputDialog extends DialogFragment {

    public interface NameInputListener {
        void onNamesEntered(String firstName, String lastName);
        void onCancelled();
    }

    private final NameInputListener listener;

    /**
     * With no listener, valid names are still saved to the preferences, but no one is told.
     */
    public NameInputDialog() {
        this.listener = null;
    }

    public NameInputDialog(NameInputListener listener) {
        this.listener = listener;
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        AlertDialog.Builder builder = new AlertDialog.Builder(getContext());
        View view = getActivity().getLayoutInflater().inflate(R.layout.name_input_dialog, null);

        String firstName = EyeGuideCFApp.getInstance().getStringPref("reservationFirstName");
        String lastName = EyeGuideCFApp.getInstance().getStringPref("reservationLastName");

        TextInputEditText editTextFirstName = view.findViewById(R.id.editTextFirstName);
        TextInputEditText editTextLastName = view.findViewById(R.id.editTextLastName);

        editTextFirstName.setText(firstName);
        // Selects the prefilled first name so that typing replaces it.
        editTextFirstName.selectAll();
        editTextLastName.setText(lastName);

        builder.setView(view);
        // This handler applies only until the dialog is shown, because the show listener below
        // replaces the button's click handler.
        builder.setPositiveButton(R.string.dialog_button_ok, (dialog, which) -> submitNames(editTextFirstName, editTextLastName, dialog, which));
        builder.setNegativeButton(de.teldatix.android.eyeguidecf.R.string.dialog_button_cancel, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                if (listener != null) {
                    listener.onCancelled();
                }
            }
        });
        AlertDialog dialog = builder.create();
        // Setting the button's click handler after show replaces AlertDialog's default handling,
        // which would close the dialog on every press. The dialog therefore stays open when a
        // check fails, and submitNames decides when to dismiss it.
        dialog.setOnShowListener(d -> dialog.getButton(AlertDialog.BUTTON_POSITIVE).setOnClickListener(
                b -> submitNames(editTextFirstName, editTextLastName, dialog, AlertDialog.BUTTON_POSITIVE)));

        editTextFirstName.setOnEditorActionListener((v, actionId, event) -> onFirstFieldAction(editTextFirstName, editTextLastName, v, actionId, event));
        editTextLastName.setOnEditorActionListener((v, actionId, event) -> onLastFieldAction(editTextFirstName, editTextLastName, dialog, v, actionId, event));

        // Asks for the soft keyboard to be shown when the dialog window appears.
        dialog.getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_VISIBLE);
        return dialog;
    }

    /**
     * Acts only on IME_ACTION_DONE and returns true to consume it. Any other action returns false
     * and falls through to the default handling.
     */
    private boolean onLastFieldAction(TextInputEditText firstName, TextInputEditText lastName, AlertDialog dialog, TextView v, int actionId, KeyEvent event) {
        if (actionId == EditorInfo.IME_ACTION_DONE){
            String firstNameStr = firstName.getText().toString().trim();
            String lastNameStr = lastName.getText().toString().trim();

            // Only the last-name field is marked here. If the last name is present but the first
            // is empty, neither branch runs and the dialog simply stays open.
            if (TextUtils.isEmpty(lastNameStr)){
                lastName.setError(getString(de.teldatix.android.eyeguidecf.R.string.compulsory_field_missing));
            } else if (!TextUtils.isEmpty(firstNameStr) && !TextUtils.isEmpty(lastNameStr)) {
                lastName.setError(null);
                EyeGuideCFApp.getInstance().setStringPref("reservationFirstName", firstNameStr);
                EyeGuideCFApp.getInstance().setStringPref("reservationLastName", lastNameStr);
                dialog.dismiss();
                if (listener != null) {
                    listener.onNamesEntered(firstNameStr, lastNameStr);
                }
            }
            return true;
        }
        return false;
    }

    /**
     * Acts only on IME_ACTION_NEXT and consumes it. An empty first name gets an error and keeps
     * focus; a non-empty one has its error cleared and passes focus to the last-name field.
     */
    private boolean onFirstFieldAction(TextInputEditText firstName, TextInputEditText lastName, TextView v, int actionId, KeyEvent event) {
        if (actionId == EditorInfo.IME_ACTION_NEXT){
            if (TextUtils.isEmpty(firstName.getText().toString().trim())){
                firstName.setError(getString(de.teldatix.android.eyeguidecf.R.string.compulsory_field_missing));
            } else {
                firstName.setError(null);
                lastName.requestFocus();
            }
            return true;
        }
        return false;
    }

    /**
     * Checks each field on its own, so both errors can show at once. Errors are cleared only when
     * both checks pass. Example: first name "  " and last name "Smith". The first name trims to
     * "", so that field gets an error, and any old error on the last-name field stays until a
     * valid submit.
     */
    private void submitNames(TextInputEditText editTextFirstName, TextInputEditText editTextLastName, DialogInterface dialog, int which) {
        String firstName = editTextFirstName.getText().toString().trim();
        String lastName = editTextLastName.getText().toString().trim();
        if (TextUtils.isEmpty(firstName)){
            editTextFirstName.setError(getString(de.teldatix.android.eyeguidecf.R.string.compulsory_field_missing));
        }
        if (TextUtils.isEmpty(lastName)){
            editTextLastName.setError(getString(de.teldatix.android.eyeguidecf.R.string.compulsory_field_missing));
        }
        if (!TextUtils.isEmpty(firstName) && !TextUtils.isEmpty(lastName)) {
            // Saves the names before dismissing and notifying, so the next dialog opens prefilled
            // with them.
            EyeGuideCFApp.getInstance().setStringPref("reservationFirstName", firstName);
            EyeGuideCFApp.getInstance().setStringPref("reservationLastName", lastName);
            editTextFirstName.setError(null);
            editTextLastName.setError(null);
            dialog.dismiss();
            if (listener != null) {
                listener.onNamesEntered(firstName, lastName);
            }
        }
    }
}

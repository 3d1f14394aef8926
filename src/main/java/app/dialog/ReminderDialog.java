/*
 * Shows an amount picker and a unit picker side by side, both seeded from SyncManager's stored
 * reminder settings. Both values are written back only when OK is pressed.
 */
package app.dialog;

import android.app.Activity;
import android.app.AlertDialog;
import android.view.Gravity;
import android.widget.LinearLayout;
import android.widget.NumberPicker;

import app.favourites.ReminderType;
import app.oauth.SyncManager;

import de.teldatix.android.eyeguidecf.R;

/**
 * Lets the user choose when the talk reminders come: at the start, or a number of minutes, hours or days before.
 */
public class ReminderDialog extends AlertDialog {

    public ReminderDialog(Activity activity) {
        super(activity);
        final NumberPicker amountPicker = new NumberPicker(activity);
        amountPicker.setMinValue(1);
        amountPicker.setMaxValue(99);
        // Clamps the stored amount into the picker's range, so 0 shows as 1 and 150 as 99.
        amountPicker.setValue(Math.max(1, Math.min(99, SyncManager.getInstance().getReminderAmount())));

        final NumberPicker typePicker = new NumberPicker(activity);
        String[] labels = activity.getResources().getStringArray(R.array.settings_before_start_plural);
        typePicker.setMinValue(0);
        // The range is set before the labels so it has exactly as many steps as there are labels.
        // Picker index i stands for the ReminderType with ordinal i, and a stored ordinal past the
        // last label shows as the last one.
        typePicker.setMaxValue(labels.length - 1);
        typePicker.setDisplayedValues(labels);
        typePicker.setValue(Math.min(labels.length - 1, SyncManager.getInstance().getReminderType().ordinal()));
        // The enabled state is set once here because the listener below fires only on later
        // changes.
        amountPicker.setEnabled(typePicker.getValue() != ReminderType.AT_START.ordinal());
        typePicker.setOnValueChangedListener((picker, oldValue, newValue) ->
                amountPicker.setEnabled(newValue != ReminderType.AT_START.ordinal()));

        LinearLayout layout = new LinearLayout(activity);
        layout.setOrientation(LinearLayout.HORIZONTAL);
        layout.setGravity(Gravity.CENTER);
        layout.addView(amountPicker);
        layout.addView(typePicker);
        setView(layout);

        // The amount is saved even when the type is at start, where its picker is disabled.
        setButton(BUTTON_POSITIVE, activity.getString(android.R.string.ok), (dialog, which) ->
                SyncManager.getInstance().setReminderSettings(ReminderType.fromOrdinal(typePicker.getValue()), amountPicker.getValue()));
        setButton(BUTTON_NEGATIVE, activity.getString(android.R.string.cancel), (dialog, which) -> dialog.dismiss());
    }
}

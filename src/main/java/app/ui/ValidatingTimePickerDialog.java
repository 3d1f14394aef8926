/*
 * Time picker dialog that, from API 26 on, keeps the dialog open when OK is pressed until the
 * picker accepts the typed input. The constructor reads the superclass's private picker field by
 * reflection. After the superclass builds the dialog, show replaces the OK button handler. That
 * handler validates the input, then routes through onClick to report the picker's current hour and
 * minute to the stored listener, clears focus and dismisses.
 */
package app.ui;

import android.app.TimePickerDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Build;
import android.view.View;
import android.widget.Button;
import android.widget.TimePicker;

import app.featureconfig.AppLog;

import java.lang.reflect.Field;

public class ValidatingTimePickerDialog extends TimePickerDialog implements DialogInterface.OnClickListener, TimePicker.OnTimeChangedListener  {

    private OnTimeSetListener onTimeSetListener;
    private TimePicker timePicker;

    public ValidatingTimePickerDialog(Context context,int theme,int hourOfDay, int minute, boolean is24HourView) {
        this(context, theme, null, hourOfDay, minute, is24HourView);
    }

    public ValidatingTimePickerDialog(Context context, int theme,  OnTimeSetListener listener, int hourOfDay, int minute, boolean is24HourView) {
        super(context,theme, listener, hourOfDay, minute, is24HourView);

        // Kept locally because the overridden onClick calls this listener, and
        // setOnTimeSetListener can swap it later.
        this.onTimeSetListener = listener;


        try {
            // Looked up by its private field name; if the lookup or the access fails, the
            // exception is caught below.
            Field delegateField = TimePickerDialog.class.getDeclaredField("mTimePicker");
            delegateField.setAccessible(true);
            Object mTimePicker = delegateField.get(this);
            if (mTimePicker instanceof  TimePicker){
                timePicker = (TimePicker) mTimePicker;
            }
        } catch (Exception ex) {
            // The failure is only logged, and timePicker stays null.
            AppLog.logDebug(ex.getMessage());
        }

    }

    public void setOnTimeSetListener(OnTimeSetListener listener){
        this.onTimeSetListener =listener;
    }

    @Override
    public void onClick(DialogInterface dialog, int which) {
        switch (which) {
            case BUTTON_POSITIVE:
                if (onTimeSetListener != null) {
                    onTimeSetListener.onTimeSet(timePicker, timePicker.getCurrentHour(), timePicker.getCurrentMinute());
                }
                break;
            case BUTTON_NEGATIVE:
                cancel();
                break;
        }
    }


    @Override
    public void show() {
        super.show();
        // The button exists only after super.show() has built the dialog. Replacing its listener
        // also drops the default dismiss-on-click, so dismissal happens only at the end of this
        // handler.
        Button btnOk = getButton(BUTTON_POSITIVE);
        btnOk.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                // validateInput is only available from API 26, so older versions skip the check
                // and accept the value as shown.
                if (Build.VERSION.SDK_INT>= Build.VERSION_CODES.O){
                    if (!timePicker.validateInput()) {
                        return;
                    }
                }

                ValidatingTimePickerDialog.this.onClick(ValidatingTimePickerDialog.this, BUTTON_POSITIVE);
                timePicker.clearFocus();
                dismiss();
            }
        });
    }
}

/*
 * lists a contact's time slots in a single-choice dialog and books the chosen one through
 * AppointmentApi, telling the opener's listener on success. selectedSlot is the shared state: set
 * to the first slot when the dialog is built, replaced on each list tap and read when confirm is
 * pressed. Leaving without booking, by the cancel button or by back or outside touch, asks the
 * server to clear unused slots. An instance rebuilt by the system has no slots and removes itself
 * before any dialog is built.
 */
package matchmaking;

import api.AppointmentApi;

import app.contacts.Contact;
import app.contacts.TimeRange;

import app.net.ResponseCallback;

import app.util.ApiHelper;

import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;

import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.DialogFragment;

import de.teldatix.android.eyeguidecf.R;

import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.List;

public class SlotPickerDialog extends DialogFragment {

    public interface OnBookedListener {

        void onSuccess();
    }

    /**
     * raw list: each element is cast to TimeRange where it is read.
     */
    private List slots;
    private Contact slotManager;
    private TimeRange selectedSlot;
    private OnBookedListener listener;

    public SlotPickerDialog() {
        // made again by the system (rotation, restore) without the slots, which only its opener has: see onCreate
    }

    public SlotPickerDialog(List slots, Contact slotManager, OnBookedListener listener) {

        this.slots = slots;
        this.slotManager = slotManager;
        this.listener = listener;
    }

    /**
     * the reply, success or failure, is not acted on.
     */
    private void refreshSlots() {
        AppointmentApi.clearUnusedSlots(getContext(), slotManager, new ResponseCallback() {

            @Override
            public void onResponse(String responseString) {
            }

            @Override
            public void onError(Exception e) {
            }

            @Override
            public void onHttpError(int code, String responseData) {
            }
        });
    }

    private void onSlotSelected(DialogInterface dialog, int which) {

        // which is the row position: it matches the slot index because the rows are built in slot
        // order.
        selectedSlot = (TimeRange)slots.get(which);
    }

    private void onConfirmClicked(DialogInterface dialog, int which) {

        bookSlot(selectedSlot);
    }

    /**
     * the negative button dismisses without going through onCancel, so the refresh is called here
     * too.
     */
    private void onCancelClicked(DialogInterface dialog, int which) {

        refreshSlots();
    }

    private void bookSlot(TimeRange slot) {

        // the answer comes after the dialog has closed: its errors are shown in the screen's context
        final Context context = getContext();
        AppointmentApi.sendAppointmentRequest(context, slotManager, slot, new ResponseCallback() {

            @Override
            public void onResponse(String responseString) {
                listener.onSuccess();
            }

            @Override
            public void onError(Exception e) {
                ApiHelper.showDefaultError(context);
            }

            @Override
            public void onHttpError(int code, String responseData) {
                // the raw response body is shown as the message.
                ApiHelper.showErrorMessage(context, responseData);
            }
        });
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // with showsDialog false, onCreateDialog is not used, so slots.size() is never reached on
        // null.
        if (slots == null) {
            setShowsDialog(false);
            dismissAllowingStateLoss();
        }
    }

    @Override
    public void onCancel(DialogInterface dialog) {

        super.onCancel(dialog);
        refreshSlots();
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {

        final String[] items = new String[slots.size()];
        DateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd");
        DateFormat timeFormat = new SimpleDateFormat("HH:mm");

        // slots must not be empty, or get(0) throws. This matches the preselected row 0, so
        // confirming without a tap books the first slot.
        selectedSlot = (TimeRange)slots.get(0);

        for(int i = 0; i < slots.size(); i++) {
            // one row per slot: a start at 09:00 and an end at 10:30 give the start date, then
            // "09:00 - 10:30". The end shows no date of its own.
            items[i] = dateFormat.format(((TimeRange) slots.get(i)).getStart().getTime()) + " " +
                timeFormat.format(((TimeRange) slots.get(i)).getStart().getTime()) + " - " +
                timeFormat.format(((TimeRange) slots.get(i)).getEnd().getTime());
        }
        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
        builder.setTitle("Pick slot")
            .setSingleChoiceItems(items, 0, (dialog, which) -> onSlotSelected(dialog, which))
            .setPositiveButton(R.string.button_confirm, (dialog, which) -> onConfirmClicked(dialog, which))
            .setNegativeButton(R.string.button_cancel, (dialog, which) -> onCancelClicked(dialog, which));
        return builder.create();
    }
}

/*
 * Lets the user pick one appointment time slot from a list of radio buttons. Before the dialog is
 * created, the caller sets a SlotList of TimeSlot entries and the listeners. populateSlots builds
 * one button per slot, and checking a button records that slot's start and end and enables
 * confirm. Confirm dismisses the dialog and passes the recorded pair to SlotListener, while cancel
 * only dismisses. Every dismissal reaches SlotDismissListener.
 */
package matchmaking;

import app.util.AppUtils;
import app.util.DisplayUtils;

import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.CompoundButton;
import android.widget.LinearLayout;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.TextView;

import androidx.fragment.app.DialogFragment;

import de.teldatix.android.eyeguidecf.R;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.List;
import java.util.Locale;

public class TimeSlotDialog extends DialogFragment {

    /**
     * Immutable start, end and optional label for one offered slot; the two-argument constructor
     * leaves the label null.
     */
    static public class TimeSlot {
        private final Date start;
        private final Date end;
        private final String label;

        public TimeSlot(Date start, Date end, String label) {
            this.start = start;
            this.end = end;
            this.label = label;
        }

        public TimeSlot(Date start, Date end) {
            this.start = start;
            this.end = end;
            this.label = null;
        }
    }

    static public class SlotList {
        /**
         * Untyped list; populateSlots casts each element to TimeSlot, so any other element fails
         * with ClassCastException.
         */
        private final List slots;

        public SlotList(List slots) {
            this.slots = slots;
        }

        public List getSlots() {
            return slots;
        }
    }

    public interface SlotListener {
        void onSlotSelected(Date[] slot);
    }

    public interface SlotDismissListener {
        void onDismiss();
    }

    private SlotListener listener;
    private SlotDismissListener dismissListener;
    private SlotList slots;

    /**
     * Start and end of the checked slot; null until a button is checked.
     */
    private Date[] selected;

    /**
     * Weekday name in the device locale and default time zone, shared by all instances.
     */
    private static final SimpleDateFormat dayFormat = new SimpleDateFormat("EEEE", Locale.getDefault());

    private void populateSlots(View view) {
        View cancelBn = view.findViewById(R.id.slots_cancel);
        Button confirmBn = (Button) view.findViewById(R.id.slots_confirm);
        RadioGroup slotList = (RadioGroup) view.findViewById(R.id.slots);
        // A null or empty list leaves the group empty but still wires both buttons.
        if (slots != null && !slots.getSlots().isEmpty()) {
            for (int i = 0; i < slots.slots.size(); i++) {
                final TimeSlot slot = (TimeSlot) slots.getSlots().get(i);
                RadioButton btn = new RadioButton(getContext());
                // Each button is 48 dp tall with 8 dp above and below, converted to pixels for the
                // current screen density.
                LinearLayout.LayoutParams rprms = new LinearLayout.LayoutParams(
                        LinearLayout.LayoutParams.MATCH_PARENT, DisplayUtils.dpToPx(48));
                int margin = DisplayUtils.dpToPx(8);
                rprms.setMargins(0, margin, 0, margin);
                btn.setLayoutParams(rprms);
                // Example: a Monday slot reads "Monday, " plus the formatted start date and time,
                // two spaces, "- " and the end time. A non-empty label goes on its own line above
                // that text.
                String label = dayFormat.format(slot.start) + ", "
                        + AppUtils.formatDateTimeSimple(slot.start)
                        + "  - "
                        + AppUtils.formatTime(slot.end);
                if (!TextUtils.isEmpty(slot.label)) {
                    label = slot.label + "\n" + label;
                }
                btn.setText(label);
                btn.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
                    @Override
                    public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                        // Only checking reacts. When the radio group unchecks the previous button,
                        // that callback arrives with false and is ignored.
                        if (isChecked) {
                            selected = new Date[]{slot.start, slot.end};
                            confirmBn.setEnabled(true);
                        }
                    }
                });
                // The note is added right before the last slot's button, because children are
                // appended to the group in call order.
                if (i == slots.slots.size() - 1) {
                    TextView footer = new TextView(getContext());
                    footer.setText(R.string.appointment_slot_note);
                    slotList.addView(footer);
                }
                slotList.addView(btn);
            }
        }
        cancelBn.setOnClickListener(v -> onCancelClick(v));
        confirmBn.setOnClickListener(v -> onConfirmClick(v));
    }

    private void onCancelClick(View v) {
        Dialog dialog = getDialog();
        dialog.dismiss();
    }

    private void onConfirmClick(View v) {
        Dialog dialog = getDialog();
        dialog.dismiss();
        // Passes selected as it stands: the pair from the last checked button, or null.
        if (listener != null) {
            listener.onSlotSelected(selected);
        }
    }

    public void setSlots(SlotList slots) {
        this.slots = slots;
    }

    public void setDismissListener(SlotDismissListener dismissListener) {
        this.dismissListener = dismissListener;
    }

    public void setListener (SlotListener listener) {
        this.listener = listener;
    }

    @Override
    public void onDismiss(DialogInterface dialog) {
        super.onDismiss(dialog);
        if (dismissListener != null) {
            dismissListener.onDismiss();
        }
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        LayoutInflater layoutInflater = (LayoutInflater) getActivity().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        View view = layoutInflater.inflate(R.layout.slot_picker_dialog, null);
        populateSlots(view);
        Dialog dialog = new Dialog(getContext());
        dialog.setContentView(view);
        return dialog;
    }

}

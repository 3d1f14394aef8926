/*
 * Shows a native form for an appointment request. The partner comes from the link's item id among
 * the current user's contacts, or else from the appointment named by appointmentId. The visitor
 * picks a day and then one of that day's future half-hour slots, confirms it, and sends it.
 * Sending calls changeAppointment when an appointment with a remote id was found, and
 * suggestAppointment otherwise. A 409 answer is treated as an overlap and offers to resend with
 * the overlap allowed. The chosen day is kept across recreation through the saved instance state.
 */
package matchmaking;

import android.app.AlertDialog;
import android.app.DatePickerDialog;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.List;

import api.ApiBase;
import api.AppointmentApi;
import app.contacts.Appointment;
import app.contacts.Contact;
import app.contacts.UserProfile;
import app.model.AssignmentRepository;
import app.net.ResponseCallback;
import app.util.ApiHelper;
import app.util.AppUtils;
import app.util.DeepLinkRouter;
import app.web.BaseWebFragment;
import de.teldatix.android.eyeguidecf.R;

/**
 * Asks a matched participant (id) for an appointment, or proposes another time for one (appointmentId): subject, room
 * and note, a day, a half-hour slot of it (TimeSlotDialog), confirmed in the DateRangeDialog and sent with
 * AppointmentApi.suggestAppointment (or changeAppointment). If the time overlaps another appointment the visitor may
 * send it anyway.
 */
public class AppointmentRequestFragment extends BaseWebFragment {

    private static final int FIRST_HOUR = 8;
    private static final int LAST_HOUR = 19;
    private static final long SLOT_MILLIS = 30 * 60 * 1000;

    private Contact partner;
    private String appointmentId;
    private EditText subjectField;
    private EditText roomField;
    private EditText noteField;
    private Button dayButton;
    private final Calendar day = Calendar.getInstance();

    @Override
    protected View createWebView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_appointment_request, container, false);
        UserProfile currentUser = ApiBase.getCurrentUser(getContext());
        String partnerId = DeepLinkRouter.getItemId(uri);
        // Without a logged-in user or an item id in the link, the partner stays null at this
        // point.
        partner = currentUser != null && partnerId != null ? currentUser.findContactById(partnerId) : null;
        // another time for an appointment (AppointmentFragment: the visitor's own id and the appointment's): the
        // partner is its other participant, the server knows it by its remote id
        Appointment appointment = uri.getQueryParameter("appointmentId") != null
                ? AssignmentRepository.findAppointment(uri.getQueryParameter("appointmentId")) : null;
        if (appointment != null) {
            // The server knows the appointment by its remote id. If that id is empty, send falls
            // back to suggesting a new appointment to the partner.
            appointmentId = appointment.getRemoteId();
            if (partner == null && !appointment.getParticipants().isEmpty()) {
                // The first participant becomes the partner only when the link's item id did not
                // resolve to a contact.
                partner = (Contact) appointment.getParticipants().get(0);
            }
        }

        ((TextView) view.findViewById(R.id.appointment_partner)).setText(partner != null ? partner.getDisplayName() : "");
        subjectField = view.findViewById(R.id.appointment_subject);
        roomField = view.findViewById(R.id.appointment_room);
        noteField = view.findViewById(R.id.appointment_note);
        dayButton = view.findViewById(R.id.appointment_day);
        dayButton.setOnClickListener(v -> pickDay());
        view.findViewById(R.id.appointment_slot).setOnClickListener(v -> pickSlot());
        // Restores the day picked before recreation. Otherwise the day is today with the current
        // time of day, which buildSlots overwrites anyway.
        if (savedInstanceState != null && savedInstanceState.containsKey("day")) {
            day.setTimeInMillis(savedInstanceState.getLong("day"));
        }
        showDay();
        if (title == null) {
            title = getString(R.string.appointment_request_title);
        }
        // Without a partner the form still shows, but pickSlot returns at once, so this error is
        // the only feedback.
        if (partner == null) {
            ApiHelper.showErrorFromResource(getContext(), R.string.please_login_again);
        }
        return view;
    }

    private void showDay() {
        dayButton.setText(AppUtils.formatLocalDate(day.getTime()));
    }

    private void pickDay() {
        new DatePickerDialog(requireContext(), (picker, year, month, dayOfMonth) -> {
            // Only the date fields change; the time of day is left as it was, since buildSlots
            // resets it.
            day.set(year, month, dayOfMonth);
            showDay();
        }, day.get(Calendar.YEAR), day.get(Calendar.MONTH), day.get(Calendar.DAY_OF_MONTH)).show();
    }

    /** The half-hour slots of the chosen day that have not begun. */
    private List buildSlots() {
        List slots = new ArrayList();
        // Cloned so that stepping through the slots leaves the chosen day unchanged.
        Calendar slot = (Calendar) day.clone();
        slot.set(Calendar.HOUR_OF_DAY, FIRST_HOUR);
        slot.set(Calendar.MINUTE, 0);
        slot.set(Calendar.SECOND, 0);
        slot.set(Calendar.MILLISECOND, 0);
        long now = System.currentTimeMillis();
        // The slots start at 8:00, 8:30 and so on up to 18:30, the last ending at 19:00. If it is
        // 10:10 on that day, the first slot offered is 10:30 to 11:00; a past day gives an empty
        // list.
        while (slot.get(Calendar.HOUR_OF_DAY) < LAST_HOUR) {
            Date start = slot.getTime();
            if (start.getTime() > now) {
                slots.add(new TimeSlotDialog.TimeSlot(start, new Date(start.getTime() + SLOT_MILLIS)));
            }
            // SLOT_MILLIS is 1,800,000, which fits an int, so the cast loses nothing.
            slot.add(Calendar.MILLISECOND, (int) SLOT_MILLIS);
        }
        return slots;
    }

    private void pickSlot() {
        if (partner == null) {
            return;
        }
        // A subject is required before any slot is offered; room and note may stay empty.
        if (TextUtils.isEmpty(subjectField.getText().toString().trim())) {
            subjectField.setError(getString(R.string.appointment_subject_missing));
            return;
        }
        List slots = buildSlots();
        if (slots.isEmpty()) {
            Toast.makeText(getContext(), R.string.toast_no_slots_available, Toast.LENGTH_SHORT).show();
            return;
        }
        TimeSlotDialog dialog = new TimeSlotDialog();
        dialog.setSlots(new TimeSlotDialog.SlotList(slots));
        dialog.setListener(this::confirmSlot);
        dialog.show(getParentFragmentManager(), "slots");
    }

    private void confirmSlot(final Date[] slot) {
        // A null array or a missing start ends the flow without any message.
        if (slot == null || slot[0] == null) {
            return;
        }
        DateRangeDialog dialog = new DateRangeDialog();
        dialog.setDates(slot);
        // The first send never allows an overlap; only the 409 question below resends with it
        // allowed.
        dialog.setConfirmListener(() -> send(slot, false));
        dialog.show(getParentFragmentManager(), "confirm");
    }

    private void send(final Date[] slot, final boolean allowOverlap) {
        final String subject = subjectField.getText().toString().trim();
        final String room = roomField.getText().toString().trim();
        final String note = noteField.getText().toString().trim();
        // the server's error answers (the overlap question among them) reach onHttpError
        ResponseCallback callback = new ApiHelper.ErrorCallback(getContext(), json -> {
            // The answer can arrive after the fragment has detached; then nothing is shown or
            // refreshed.
            if (getContext() == null) {
                return;
            }
            Toast.makeText(getContext(), R.string.appointment_request_sent, Toast.LENGTH_LONG).show();
            MatchmakingManager.getInstance().forceUserRefresh();
            listener.refreshScreen();
        }) {
            @Override
            public void onHttpError(int code, String message) {
                if (getContext() == null) {
                    return;
                }
                // A 409 counts as the overlap question only on the first attempt. A 409 after
                // sending anyway falls through to the message branch, so the question is never
                // asked twice.
                if (code == 409 && !allowOverlap) {
                    new AlertDialog.Builder(getContext())
                            .setMessage(R.string.appointment_overlap_question)
                            .setPositiveButton(R.string.appointment_send_anyway, (d, which) -> send(slot, true))
                            .setNegativeButton(android.R.string.cancel, null)
                            .show();
                } else if (!TextUtils.isEmpty(message)) {
                    ApiHelper.showErrorMessage(getContext(), message);
                } else {
                    ApiHelper.showDefaultError(getContext());
                }
            }
        };
        if (!TextUtils.isEmpty(appointmentId)) {
            AppointmentApi.changeAppointment(getContext(), appointmentId, subject, room, note, slot[0], slot[1], allowOverlap, callback);
        } else {
            AppointmentApi.suggestAppointment(getContext(), partner.getId(), subject, room, note, slot[0], slot[1], allowOverlap, callback);
        }
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // Stored in milliseconds; onCreate of the view reads it back under the same key.
        outState.putLong("day", day.getTimeInMillis());
    }

    @Override
    public void configureMenu(Menu menu) {
    }

    @Override
    public int getLayoutResId() {
        return 0;
    }

    @Override
    protected boolean shouldPreload() {
        return false;
    }

    @Override
    protected boolean isPreloadNeeded() {
        return false;
    }
}

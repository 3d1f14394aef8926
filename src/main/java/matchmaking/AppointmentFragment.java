/*
 * Shows one matchmaking appointment on top of the event detail screen and lets the user act on it.
 * loadEvent looks the appointment up in AssignmentRepository and refetches appointments
 * synchronously when it is missing. onPreload then either reports that it is gone or builds the
 * bottom button bar from its status and from who requested it. Confirm and cancel actions go
 * through a confirmation dialog and call AppointmentApi with the appointment's remote id. They end
 * in setStatus, which updates the local model and label, hides the button bar and asks
 * MatchmakingManager to refresh user data.
 */
package matchmaking;

import api.ApiBase;
import api.AppointmentApi;
import app.agenda.Lecture;
import app.company2.EventDetailFragment;
import app.contacts.Appointment;
import app.contacts.UserProfile;
import app.model.AssignmentRepository;
import app.featureconfig.AppLog;
import app.net.ResponseCallback;
import app.util.ApiHelper;
import app.util.AppUris;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.net.Uri;
import android.os.AsyncTask;
import android.view.View;
import android.widget.Button;

import de.teldatix.android.eyeguidecf.EyeGuideCFApp;
import de.teldatix.android.eyeguidecf.R;

import java.util.concurrent.ExecutionException;

import org.json.JSONException;
import org.json.JSONObject;

public class AppointmentFragment extends EventDetailFragment {
    /**
     * Casts the inherited event field, which works because loadEvent here returns an Appointment
     * or null.
     */
    private Appointment getAppointment() {
        return (Appointment) event;
    }

    @Override
    protected Lecture loadEvent(String eventId) {
        // Falls back to a network refresh only when the id is not yet in the repository.
        Appointment appointment = AssignmentRepository.findAppointment(eventId);
        if (appointment == null) {
            // try and refresh appointments
            Context context = EyeGuideCFApp.getInstance().getApplicationContext();
            UserProfile user = ApiBase.getCurrentUser(context);
            // The callback parses the body as JSON and hands it to
            // MatchmakingManager.applyUserData. The second lookup below can only succeed if
            // applying that data updates AssignmentRepository.
            AsyncTask<?, ?, ?> task = AppointmentApi.getAppointments(context, false,
                    new ResponseCallback() {

                        @Override
                        public void onResponse(String body) {
                            try {
                                JSONObject json = new JSONObject(body);
                                MatchmakingManager.getInstance().applyUserData(json);
                            } catch (JSONException e) {
                                AppLog.logUnknownThrowable(e);
                            }
                        }

                        @Override
                        public void onError(Exception e) {
                            if (e != null) {
                                AppLog.logThrowable(AppointmentFragment.class, e);
                            }
                        }

                        @Override
                        public void onHttpError(int sc, String msg) {
                            if (msg != null) {
                                AppLog.logError(msg);
                            }
                        }
                    }, user, false, true);
            try {
                // Blocks the calling thread until the fetch task finishes, so the retry below sees
                // its result. Failures and interruption are only logged, and the method goes on to
                // the second lookup.
                task.get();
            } catch (ExecutionException e) {
                AppLog.logUnknownThrowable(e);
            } catch (InterruptedException e) {
                AppLog.logUnknownThrowable(e);
            }
            // May still be null, which onPreload turns into the removed-company dialog.
            appointment = AssignmentRepository.findAppointment(eventId);
        }
        return appointment;
    }

    @Override
    protected void onPreload() {
        // A missing appointment stops the normal preload entirely, so super.onPreload and the
        // button setup are skipped.
        if (getAppointment() == null) {
            // The alertDialog field keeps repeated preloads from stacking several copies of the
            // dialog.
            if (alertDialog == null) {
                AlertDialog.Builder alertBuilder = new AlertDialog.Builder(getContext())
                        .setMessage(getString(R.string.company_removed))
                        .setNegativeButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int id) {
                                dialog.cancel();
                            }
                        })
                        .setCancelable(true);
                alertBuilder.setOnDismissListener(new DialogInterface.OnDismissListener() {

                    @Override
                    public void onDismiss(DialogInterface dialog) {
                        // Dismissal, whether by the OK button or by cancelling, asks the hosting
                        // listener to refresh the screen.
                        listener.refreshScreen();
                    }
                });
                alertDialog = alertBuilder.show();
            }
            return;
        }
        super.onPreload();

        // Read again after super.onPreload, and the null check below mirrors the early return
        // above.
        final Appointment event = getAppointment();
        if (event != null) {
            // Only requested and confirmed appointments get the bottom bar; any other status
            // leaves it as the layout defines it.
            if (event.getStatus() == Appointment.AppointmentStatus.MAStatusRequested ||
                    event.getStatus() == Appointment.AppointmentStatus.MAStatusConfirmed) {
                rootView.findViewById(R.id.buttonBarBottom).setVisibility(View.VISIBLE);
                View openBn = (Button) rootView.findViewById(R.id.detailsBn);
                // The details button is wired for both statuses. openDetails builds a link from
                // the current user's id and this appointment's id.
                openBn.setOnClickListener(v -> openDetails(event, v));
                if (event.getStatus() == Appointment.AppointmentStatus.MAStatusRequested) {
                    // A request made by the other side gets confirm, decline and a review button.
                    // A request made by this user only shows the pending slot info.
                    if (event.isRequestedByOther()) {
                        View confirmBn = (Button) rootView.findViewById(R.id.confirmBn);
                        View cancelBn = (Button) rootView.findViewById(R.id.declineBn);
                        confirmBn.setVisibility(View.VISIBLE);
                        cancelBn.setVisibility(View.VISIBLE);
                        openBn.setVisibility(View.VISIBLE);
                        ((Button) openBn).setText(R.string.appointments_review);
                        confirmBn.setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View v) {
                                showConfirmDialog(R.string.appointment_confirm, R.string.appointment_confirm_button, R.string.cancel, new DialogInterface.OnClickListener() {
                                    @Override
                                    public void onClick(DialogInterface dialog, int which) {
                                        setAppointmentConfirmed();
                                    }

                                    // The lambda given to ApiHelper.ErrorCallback receives the
                                    // JSON response and marks the appointment confirmed locally
                                    // through setStatus.
                                    private void setAppointmentConfirmed() {
                                        AppointmentApi.confirmAppointment(getContext(),
                                                getAppointment().getRemoteId(),
                                                new ApiHelper.ErrorCallback(getContext(), response -> confirmStatus(response)));
                                    }

                                    private void confirmStatus(JSONObject response) {
                                        AppointmentFragment.this.setStatus(Appointment.AppointmentStatus.MAStatusConfirmed);
                                    }
                                });
                            }
                        });
                        cancelBn.setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View v) {
                                showConfirmDialog(R.string.appointment_cancel_other, R.string.appointment_cancel_other_button, R.string.cancel, new DialogInterface.OnClickListener() {
                                    @Override
                                    public void onClick(DialogInterface dialog, int which) {
                                        setAppointmentDeclined();

                                    }

                                    // Declining an incoming request uses the same cancel endpoint
                                    // as cancelling a confirmed appointment, and it marks the
                                    // appointment cancelled locally.
                                    private void setAppointmentDeclined() {
                                        AppointmentApi.cancelAppointment(getContext(),
                                                getAppointment().getRemoteId(),
                                                new ApiHelper.ErrorCallback(getContext(), response -> cancelStatus(response)));
                                    }

                                    private void cancelStatus(JSONObject response) {
                                        AppointmentFragment.this.setStatus(Appointment.AppointmentStatus.MAStatusCancelled);
                                    }
                                });

                            }
                        });
                    } else {
                        rootView.findViewById(R.id.slotInfoPending).setVisibility(View.VISIBLE);
                    }
                } else {
                    // A confirmed appointment can only be cancelled, and the dialog's negative
                    // button keeps it instead.
                    View cancelBn = (Button) rootView.findViewById(R.id.cancelBn);
                    cancelBn.setVisibility(View.VISIBLE);
                    cancelBn.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            showConfirmDialog(R.string.appointment_cancel, R.string.appointment_cancel_button, R.string.cancel_keep, new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int which) {
                                    setAppointmentDeclined();

                                }

                                private void setAppointmentDeclined() {
                                    AppointmentApi.cancelAppointment(getContext(),
                                            getAppointment().getRemoteId(),
                                            new ApiHelper.ErrorCallback(getContext(), response -> cancelStatus(response)));
                                }

                                private void cancelStatus(JSONObject response) {
                                    AppointmentFragment.this.setStatus(Appointment.AppointmentStatus.MAStatusCancelled);
                                }

                            });

                        }
                    });
                    openBn.setVisibility(View.VISIBLE);
                }
            }
        }
    }

    /**
     * The link needs the current user's id, so a current user must be available here.
     */
    private void openDetails(Appointment appointment, View view) {
        Context context = EyeGuideCFApp.getInstance().getApplicationContext();
        UserProfile user = ApiBase.getCurrentUser(context);
        Uri uri = AppUris.appointmentIdUri(user.getId(), appointment.getId());
        getListener().onCallRequested(uri);
    }

    /**
     * The title argument is shown as the dialog message. Cancelling or pressing the negative
     * button just closes the dialog without calling the handler.
     */
    private void showConfirmDialog(int title, int button, int cancel, DialogInterface.OnClickListener handler) {
        new AlertDialog.Builder(getContext())
                .setMessage(getString(title))
                .setPositiveButton(button, handler)
                .setNegativeButton(cancel, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int id) {
                        dialog.cancel();
                    }
                })
                .setCancelable(true)
                .show();
    }

    @Override
    protected void preloadData() {
        super.preloadData();
        if (getAppointment() == null) return;
        // Participants are shown through the inherited speakers list; this is skipped when the
        // appointment could not be loaded.
        speakers = getAppointment().getParticipants();
    }

    /**
     * Runs after a successful confirm or cancel. It updates the model and relabels favButton from
     * the status label, which depends on whether the appointment was rescheduled. It then hides
     * the bottom bar so the action cannot be repeated and forces MatchmakingManager to reload user
     * data.
     */
    public void setStatus(Appointment.AppointmentStatus status) {
        getAppointment().setStatus(status);
        favButton.setText(getAppointment().getStatus().getLabel(getAppointment().isRescheduled()));
        rootView.findViewById(R.id.buttonBarBottom).setVisibility(View.GONE);
        MatchmakingManager.getInstance().forceUserRefresh();
    }
}

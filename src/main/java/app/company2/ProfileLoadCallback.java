/*
 * When the response arrives, the registration state for key is read from ReservationManager
 * instead of from the message. If none is stored, reservationActive keeps its value, and the
 * reservation text is refreshed in either case.
 */
package app.company2;

import app.reservation.RegistrationState;
import app.reservation.ReservationManager;

class ProfileLoadCallback extends EventDetailFragment.ErrorCallback {
    final EventDetailFragment outer;
    final String key;

    ProfileLoadCallback(EventDetailFragment outer, String key) {
        // ErrorCallback is an inner class of EventDetailFragment, so its constructor needs the
        // qualified outer.super() call.
        outer.super();
        this.outer = outer;
        this.key = key;
    }

    @Override
    public void onResponse(String message) {
        final RegistrationState registration = ReservationManager.getRegistration(key);
        if (registration != null) {
            outer.reservationActive = registration.isRegistered();
        }

        outer.updateReservationText();
    }

}

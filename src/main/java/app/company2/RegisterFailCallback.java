/*
 * Any response marks the reservation inactive, refreshes its text and shows the registration-error
 * toast.
 */
package app.company2;

import android.widget.Toast;

import de.teldatix.android.eyeguidecf.R;

class RegisterFailCallback extends EventDetailFragment.ErrorCallback {
    final EventDetailFragment outer;

    RegisterFailCallback(EventDetailFragment outer) {
        outer.super();
        this.outer = outer;
    }

    @Override
    public void onResponse(String message) {
        outer.reservationActive = false;
        outer.updateReservationText();
        Toast.makeText(outer.getActivity(), R.string.registerError, Toast.LENGTH_LONG).show();
    }
}

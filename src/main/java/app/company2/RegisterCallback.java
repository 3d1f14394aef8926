/*
 * When registration succeeds, the reservation is marked active, its text is refreshed and a
 * success toast is shown. On an HTTP error, the base handling runs first and then startReservation
 * is called again for the same key with false.
 */
package app.company2;

import android.widget.Toast;

import de.teldatix.android.eyeguidecf.R;

class RegisterCallback extends EventDetailFragment.ErrorCallback {
    final EventDetailFragment outer;
    final String key;

    RegisterCallback(EventDetailFragment outer, String key) {
        outer.super();
        this.outer = outer;
        this.key = key;
    }

    @Override
    public void onResponse(String message) {
        outer.reservationActive = true;
        outer.updateReservationText();
        Toast.makeText(outer.getActivity(), R.string.registerSuccess, Toast.LENGTH_LONG).show();
    }

    @Override
    public void onHttpError(int code, String message) {
        super.onHttpError(code, message);

        outer.startReservation(key, false);
    }

}

/*
 * Lists Appointment items, always with the CUSTOM load flag, filtered by the URI's confirmed
 * parameter, and maps each appointment to its detail URI.
 */
package app.browse;

import android.net.Uri;

import app.util.AppUris;
import app.contacts.Appointment;
import app.contacts.AppointmentQuery;
import app.model.Item;
import app.sorting.DateSectionComparator;
import app.sorting.LoadFlag;
import app.filter.FilterState;

public class ConfirmationFragment extends BaseController {
    public ConfirmationFragment(Uri listSpec, ViewCallback imageLoader) {
        super(listSpec, imageLoader, LoadFlag.CUSTOM);
    }

    @Override
    public Class getItemClass() {
        return Appointment.class;
    }

    @Override
    protected BaseLoader loadData(FilterState filter, LoadFlag orderBy, String queryText) throws Exception {
        BaseLoader sorter = new BaseLoader(false);
        // Requested-only is true exactly when the confirmed parameter is the string "0"; a missing
        // parameter or "1" gives false. Rows are grouped by date through DateSectionComparator
        // with ALT_SORT_MODE.
        sorter.configure(new AppointmentQuery().setRequestedOnly("0".equals(this.uri.getQueryParameter("confirmed"))), orderBy, BaseLoader.ALT_SORT_MODE, null, new DateSectionComparator(false));
        return sorter;
    }

    @Override
    public Uri getItemUri(Item item) {
        return item instanceof Appointment ? AppUris.appointmentsUri(item.getUuid()) : null;
    }
}

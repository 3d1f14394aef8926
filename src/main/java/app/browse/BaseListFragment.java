/*
 * Abstract list controller that hands its list URI and view callback up to BaseController and, on
 * load, records a list-view analytics event for the subclass's item class.
 */
package app.browse;

import android.net.Uri;

import app.util.AnalyticsTracker;
import app.sorting.LoadFlag;

abstract class BaseListFragment extends BaseController {
    protected BaseListFragment(Uri listSpec, ViewCallback imageLoader) {
        super(listSpec, imageLoader);
    }

    @Override
    public void load() {
        AnalyticsTracker.getInstance().trackListView(getItemClass());
    }

    public BaseListFragment(Uri listSpec, ViewCallback imageLoader, LoadFlag sortOder) {
        super(listSpec, imageLoader, sortOder);
    }
}

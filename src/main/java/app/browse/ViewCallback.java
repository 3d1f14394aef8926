/*
 * Callbacks a Page uses to report new data, errors and filter mode changes.
 */
package app.browse;

import app.web.BaseWebFragment;

public interface ViewCallback
{
    void onDataChanged();

    void onError(final Exception p0);

    void onModeChanged(final Page.SortMode p0);

    BaseWebFragment.EgcfFragmentListener getDisplayHost();
}

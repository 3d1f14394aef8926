/*
 * A Page with no content: each getter returns an empty string, null, false, -1 or NONE, and every
 * lifecycle, menu and filter method does nothing. Only two methods act: resetFilter tells the
 * callback to switch back to the DEFAULT mode and redraw, and getEmptyMessage returns the app's
 * empty-list text.
 */
package app.browse;

import android.net.Uri;
import android.view.Menu;

import de.teldatix.android.eyeguidecf.EyeGuideCFApp;
import de.teldatix.android.eyeguidecf.R;
import app.filter.FilterState;
import app.model.Item;
import app.list.SectionAdapter;
import app.sorting.LoadFlag;

final class NullPage implements Page {
    /**
     * Can be null; resetFilter checks for this before calling it.
     */
    ViewCallback callback;

    public NullPage(ViewCallback cb) {
        this.callback = cb;
    }

    @Override
    public Class getItemClass() {
        return null;
    }

    @Override
    public String getSearchHint() {
        return "";
    }

    @Override
    public void setSearchText(String query) {

    }

    @Override
    public int getSelectedIndex() {
        // -1 lies outside every valid list index.
        return -1;
    }

    @Override
    public void resetFilter() {
        if (callback != null) {
            // The mode goes back to DEFAULT before onDataChanged, so the redraw sees the default
            // mode.
            callback.onModeChanged(Page.SortMode.DEFAULT);
            callback.onDataChanged();
        }
    }

    @Override
    public String getQuery() {
        return "";
    }

    @Override
    public FilterState getFilterSpec() {
        return null;
    }

    @Override
    public SectionAdapter getSortHelper() {
        return null;
    }

    @Override
    public void onStart() {

    }

    @Override
    public void onStop() {

    }

    @Override
    public void onPause() {

    }

    @Override
    public String getSubtitle() {
        return "";
    }

    @Override
    public LoadFlag getSortOrder() {
        return LoadFlag.NONE;
    }

    @Override
    public LoadFlag getDefaultSortOrder() {
        return LoadFlag.NONE;
    }

    @Override
    public boolean isFilterEnabled() {
        return false;
    }

    @Override
    public boolean isMarked(String id) {
        return false;
    }

    @Override
    public String getTitle() {
        return "";
    }

    @Override
    public String getHeader() {
        return "";
    }

    @Override
    public String getCategory() {
        return "";
    }

    @Override
    public Uri getMenuUri(int menuId) {
        return null;
    }

    @Override
    public void refresh() {

    }

    @Override
    public boolean canLoadMore() {
        return false;
    }

    @Override
    public void applyFilter(FilterState filter) {

    }

    @Override
    public String getFooter() {
        return "";
    }

    @Override
    public LoadFlag[] getSortOrders() {
        // Returns one NONE entry rather than an empty array, so reading index 0 does not fail.
        return new LoadFlag[]{LoadFlag.NONE};
    }

    @Override
    public Uri getItemUri(Item item) {
        return null;
    }

    @Override
    public void load() {

    }

    @Override
    public String getEmptyMessage() {
        // Read from the app's string resources through the application instance.
        return EyeGuideCFApp.getInstance().getString(R.string.msg_empty);
    }

    @Override
    public void setFilterText(String filter) {

    }

    @Override
    public void createMenu(Menu menu) {

    }

    @Override
    public void onRefresh() {

    }
}

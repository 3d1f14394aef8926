/*
 * Contract for a browsable list page: its item class and texts, its search, filter and sort state,
 * its lifecycle hooks and menu, and the uri each item opens. NullPage implements it directly.
 */
package app.browse;

import android.net.Uri;
import android.view.Menu;

import app.filter.FilterState;
import app.model.Item;
import app.list.SectionAdapter;
import app.sorting.LoadFlag;

public interface Page {
    /**
     * NullPage.resetFilter sends DEFAULT through the callback when it resets.
     */
    enum SortMode {
        DEFAULT, ALPHA_FILTER
    }

    Class getItemClass();

    String getCategory();

    String getSearchHint();

    void setSearchText(String searchText);

    int getSelectedIndex();

    void resetFilter();

    String getQuery();

    FilterState getFilterSpec();

    SectionAdapter getSortHelper();

    void onStart();

    void onStop();

    void onPause();

    String getSubtitle();

    LoadFlag getSortOrder();

    LoadFlag getDefaultSortOrder();

    boolean isFilterEnabled();

    boolean isMarked(String s);

    String getTitle();

    String getHeader();

    Uri getMenuUri(int itemId);

    void refresh();

    boolean canLoadMore();

    void applyFilter(FilterState filterSpec);

    String getFooter();

    LoadFlag[] getSortOrders();

    /**
     * The implementations here return null when an item has no target.
     */
    Uri getItemUri(Item item);

    void load();

    String getEmptyMessage();

    void createMenu(Menu menu);

    void setFilterText(String text);

    void onRefresh();
}

/*
 * Base for favourites lists whose sort order is owned by SyncManager rather than by the user's
 * current choice. createSorter builds a loader that, for MANUAL order, uses a ManualOrderProvider
 * and a fixed sort mode, and refresh writes the rows' current display order back through
 * SyncManager. getSortOrders offers only the stored favourite sort. The menu gains a settings
 * entry whose URI opens the favourites settings, and saved extras carry no sort mode.
 */
package app.browse;

import android.net.Uri;
import android.view.Menu;
import android.view.MenuItem;

import app.util.AppUris;
import app.oauth.SyncManager;
import app.model.OrderedItem;
import app.model.Repository;
import app.sorting.LoadFlag;
import app.sorting.SortKeyProvider;
import app.sorting.ManualOrderProvider;
import app.list.SectionList;

import java.util.ArrayList;

import org.json.JSONException;
import org.json.JSONObject;

import de.teldatix.android.eyeguidecf.R;

public abstract class FavoritesFragment extends BaseController {
    protected BaseLoader createSorter(Repository repo, LoadFlag loadFlag, Integer sortMode, DataObserver observer, SortKeyProvider sortKeyProvider) throws Exception {
        BaseLoader sorter;
        if (loadFlag == LoadFlag.MANUAL) {
            sorter = new BaseLoader(false, new ManualOrderProvider());
        } else {
            sorter = new BaseLoader(false);
        }
        // With MANUAL the caller's sortMode is replaced by DEFAULT_SORT_MODE; for any other flag
        // it is passed through unchanged.
        sorter.configure(repo, loadFlag, loadFlag == LoadFlag.MANUAL ? BaseLoader.DEFAULT_SORT_MODE : sortMode, observer, sortKeyProvider);
        return sorter;
    }

    @Override
    protected void writeExtras(JSONObject jobject) throws JSONException {
        super.writeExtras(jobject);
        // Removes the sortMode key the superclass just wrote, so favourites never persist a sort
        // mode in their extras.
        jobject.remove("sortMode");
    }

    public FavoritesFragment(Uri listSpec, ViewCallback imageLoader, LoadFlag sortOder) {
        super(listSpec, imageLoader, sortOder);
    }

    public FavoritesFragment(Uri listSpec, ViewCallback imageLoader) {
        super(listSpec, imageLoader);
    }

    @Override
    public boolean isMarked(String menuId) {
        // Only the menu id "fav_sort_changed" is reported as marked.
        return "fav_sort_changed".equals(menuId);
    }

    @Override
    public Uri getMenuUri(int menuId) {
        if (menuId == R.id.action_app_settings) {
            return AppUris.settingsUri("fav");
        }
        return null;
    }

    @Override
    public void refresh() {
        // Collects every row of the section list in display order and hands the list to
        // SyncManager. Each row is cast to OrderedItem, so a row of any other type throws
        // ClassCastException.
        ArrayList order = new ArrayList<>();
        SectionList sections = getSortHelper();
        for (int i = 0; i < sections.getCount(); i++) {
            order.add((OrderedItem) sections.getItem(i));
        }
        SyncManager.getInstance().saveOrder(order);
    }

    @Override
    public LoadFlag[] getSortOrders() {
        // Exactly one sort order is offered: the favourite sort SyncManager holds for this item
        // class.
        return new LoadFlag[]{SyncManager.getInstance().getFavSort(getItemClass())};
    }

    @Override
    public void createMenu(Menu menu) {
        // The settings item is added only if absent, so repeated createMenu calls never duplicate
        // it.
        if (menu.findItem(R.id.action_app_settings) == null) {
            MenuItem itemSettings = menu.add(0, R.id.action_app_settings, 0, R.string.settings_title);
            // 2 is MenuItem.SHOW_AS_ACTION_ALWAYS, which keeps the item in the action bar.
            itemSettings.setShowAsAction(2);
            itemSettings.setIcon(R.drawable.ic_menu_settings);
            itemSettings.setVisible(true);
        }
    }
}

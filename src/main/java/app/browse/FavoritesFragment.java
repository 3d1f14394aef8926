package app.browse;

import android.net.Uri;
import android.view.Menu;
import android.view.MenuItem;

import app.util.AppUris;
import app.oauth.SyncManager;
import model.OrderedItem;
import app.model.Repository;
import app.sorting.LoadFlag;
import loader.BaseLoader;
import loader.DataObserver;
import loader.ItemLoader;
import loader.SortKeyProvider;
import ordering.ManualOrderProvider;
import sections.SectionList;

import java.util.ArrayList;

import org.json.JSONException;
import org.json.JSONObject;

public abstract class FavoritesFragment extends BaseController {
    protected BaseLoader createSorter(Repository repo, LoadFlag loadFlag, Integer sortMode, DataObserver observer, SortKeyProvider sortKeyProvider) throws Exception {
        ItemLoader sorter;
        if (loadFlag == LoadFlag.MANUAL) {
            sorter = new ItemLoader(false, new ManualOrderProvider());
        } else {
            sorter = new ItemLoader(false);
        }
        sorter.configure(repo, loadFlag, loadFlag == LoadFlag.MANUAL ? BaseLoader.DEFAULT_SORT_MODE : sortMode, observer, sortKeyProvider);
        return sorter;
    }

    @Override
    protected void writeExtras(JSONObject jobject) throws JSONException {
        super.writeExtras(jobject);
        jobject.remove("sortMode");
    }

    public FavoritesFragment(Uri listSpec, ImageLoader imageLoader, LoadFlag sortOder) {
        super(listSpec, imageLoader, sortOder);
    }

    public FavoritesFragment(Uri listSpec, ImageLoader imageLoader) {
        super(listSpec, imageLoader);
    }

    @Override
    public boolean isMarked(String menuId) {
        return "fav_sort_changed".equals(menuId);
    }

    @Override
    public Uri getMenuUri(int menuId) {
        if (menuId == 2131296450) {
            return AppUris.settingsUri("fav");
        }
        return null;
    }

    @Override
    public void refresh() {
        ArrayList order = new ArrayList<>();
        SectionList sections = getSortHelper();
        for (int i = 0; i < sections.getCount(); i++) {
            order.add((OrderedItem) sections.getItem(i));
        }
        SyncManager.getInstance().saveOrder(order);
    }

    @Override
    public LoadFlag[] getSortOrders() {
        return new LoadFlag[]{SyncManager.getInstance().getFavSort(getItemClass())};
    }

    @Override
    public void createMenu(Menu menu) {
        if (menu.findItem(2131296450) == null) {
            MenuItem itemSettings = menu.add(0, 2131296450, 0, 2131821445);
            itemSettings.setShowAsAction(2);
            itemSettings.setIcon(2131231172);
            itemSettings.setVisible(true);
        }
    }
}

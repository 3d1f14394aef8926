/*
 * Loads the items of a class given at construction from that class's assignment repository and
 * marks each loaded entity as expanded. loadData builds a DataLoader whose cache flag comes from
 * the constructor. With a sort key provider, the source is added sorted in flat mode; without one,
 * it is added as a plain source. The loader registers itself as the source's observer, which is
 * how onItemsLoaded receives the results.
 */
package app.browse;

import android.net.Uri;
import android.view.View;

import java.util.List;

import app.list.BaseItemHolder;
import app.list.ItemFactory;
import app.model.BaseEntity;
import app.model.Item;
import app.model.Repository;
import app.sorting.LoadFlag;
import app.sorting.SortKeyProvider;
import app.model.AssignmentRepository;
import app.filter.FilterState;

public class ClassListLoader extends BaseListFragment implements DataObserver, ItemFactory.ItemBoundListener {
    private SortKeyProvider comparator;
    private Class itemClass;
    private boolean useCache;

    @Override
    public void onCacheLoaded(List list) {
    }

    @Override
    public void onItemsLoaded(Repository repository, List list) {
        if (list != null) {
            for (int i = 0; i < list.size(); i++) {
                Item item = (Item) list.get(i);
                if (item instanceof BaseEntity) {
                    ((BaseEntity) item).setExpanded(true);
                }
            }
        }
    }

    @Override
    public void onPostLoad(List list) {
    }

    @Override
    public Class getItemClass() {
        return this.itemClass;
    }

    public ClassListLoader(Uri uri, ViewCallback viewCallback, Class cls, boolean z, LoadFlag loadFlag, SortKeyProvider sortKeyProvider) {
        super(uri, viewCallback, loadFlag);
        this.itemClass = cls;
        this.useCache = z;
        this.comparator = sortKeyProvider;
    }

    @Override
    public void onItemBound(BaseItemHolder baseItemHolder, View view, Item item) {
    }

    @Override
    public void load() {
    }

    @Override
    protected DataLoader loadData(FilterState filterState, LoadFlag loadFlag, String str) throws Exception {
        DataLoader dataLoader = new DataLoader(this.useCache);
        SortKeyProvider sortKeyProvider = this.comparator;
        // A null provider selects the unsorted addSource path, called with true and this loader as
        // observer.
        if (sortKeyProvider != null) {
            dataLoader.addSortedSource(AssignmentRepository.forClass(this.itemClass), loadFlag, ItemLoader.MODE_FLAT, this, sortKeyProvider);
        } else {
            dataLoader.addSource(AssignmentRepository.forClass(this.itemClass), loadFlag, true, this);
        }
        return dataLoader;
    }

    @Override
    public Uri getItemUri(Item item) {
        return null;
    }
}

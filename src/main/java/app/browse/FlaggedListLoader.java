/*
 * Shows Company items from the assignment repository through a CachingDataLoader built with the
 * flag given at construction. It offers no filter and no default filter, and load does nothing.
 * After the parent has handled each loaded list, every Company is expanded and gets flags 256 and
 * 4096 added when it does not already carry 256.
 */
package app.browse;

import android.net.Uri;

import java.util.List;

import app.company.Company;
import app.model.Item;
import app.model.Repository;
import app.sorting.LoadFlag;
import app.model.AssignmentRepository;
import app.filter.FilterState;

public class FlaggedListLoader extends StandFilterPage {
    private boolean flagged;

    public FlaggedListLoader(Uri uri, ViewCallback viewCallback, boolean z) {
        super(uri, viewCallback);
        this.flagged = z;
    }

    @Override
    public void onItemsLoaded(Repository repository, List list) {
        // The parent handling runs first, so the changes below are applied on top of it.
        super.onItemsLoaded(repository, list);
        if (list != null) {
            for (int i = 0; i < list.size(); i++) {
                Item item = (Item) list.get(i);
                if (item instanceof Company) {
                    Company company = (Company) item;
                    company.setExpanded(true);
                    // Only companies without 256 receive both flags. Companies that already carry
                    // 256 are left as they are, whether or not they have 4096.
                    if (!company.hasFlag(256)) {
                        company.addFlag(256);
                        company.addFlag(4096);
                    }
                }
            }
        }
    }

    @Override
    protected FilterState createDefaultFilter() {
        return null;
    }

    @Override
    protected DataLoader loadData(FilterState filterState, LoadFlag loadFlag, String str) throws Exception {
        // The source is unsorted, called with true and this loader as observer, so onItemsLoaded
        // above runs on its results.
        DataLoader cachingDataLoader = new CachingDataLoader(this.flagged);
        cachingDataLoader.addSource(AssignmentRepository.forClass(Company.class), loadFlag, true, this);
        return cachingDataLoader;
    }

    @Override
    public void load() {
    }

    @Override
    public boolean isFilterEnabled() {
        return false;
    }
}

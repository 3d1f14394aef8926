/*
 * Narrows the loaded items to one company before the base page shows them.
 */
package app.browse;

import android.net.Uri;

import app.model.Repository;
import app.product.ProductEntity;

import java.util.Iterator;
import java.util.List;

/**
 * The vehicles of one company.
 */
class CustomItemList extends ItemListPage {

    private final String companyId;

    public CustomItemList(String companyId, Uri uri, ViewCallback callback) {
        super(uri, callback);
        this.companyId = companyId;
    }

    @Override
    public void onItemsLoaded(Repository repository, List items) {
        // Removes entries in place through the iterator, so items must be a modifiable list of
        // ProductEntity. Items whose company id differs from the given one, including null ids,
        // are dropped.
        for (Iterator it = items.iterator(); it.hasNext(); ) {
            if (!companyId.equals(((ProductEntity) it.next()).getCompanyId())) {
                it.remove();
            }
        }
        // The base page receives only the filtered list.
        super.onItemsLoaded(repository, items);
    }
}

/*
 * Lists ProductEntity favourites from a ProductsQuery in sectioned mode under the stored favourite
 * order for ProductEntity and opens a tapped product through an exhibitor Uri.
 */
package app.browse;

import android.net.Uri;

import app.filter.FilterState;
import app.model.Item;
import app.oauth.SyncManager;
import app.product.ProductEntity;
import app.product.ProductsQuery;
import app.query.QueryResult;
import app.sorting.LoadFlag;
import app.util.AppUris;

class ProductsController extends FavoritesFragment {

	public ProductsController(Uri uri, ViewCallback listener) {
		super(uri, listener, SyncManager.getInstance().getFavSort(ProductEntity.class));
	}

	@Override
	public Class getItemClass() {
		return ProductEntity.class;
	}

	@Override
	protected QueryResult loadData(FilterState filters,
			LoadFlag sortOrder, String alphaFilter) throws Exception {

		// The sortOrder argument is ignored; the stored order is fetched anew at each load.
		return createSorter(new ProductsQuery(), SyncManager.getInstance()
						.getFavSort(ProductEntity.class),
				QueryResult.MODE_SECTIONED, null, null);
	}

	@Override
	public Uri getItemUri(Item item) {
		if (item instanceof ProductEntity) {
			// The Uri is built from getId rather than the getUuid most sibling controllers use.
			return AppUris.exhibitorIdUri(item.getId());
		}
		return null;
	}
}

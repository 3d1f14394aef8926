/*
 * Lists Company items for one hall. The hall code is read from the deep-link URI once, at
 * construction, and every load feeds it to a CompaniesByLicenseQuery. Each company links to its
 * event URI.
 */
package app.browse;

import android.net.Uri;

import app.util.AppUris;
import app.util.DeepLinkRouter;
import app.company.Company;
import app.company.CompaniesByLicenseQuery;
import app.featureconfig.FeatureConfig;
import app.model.Item;
import app.sorting.LoadFlag;
import app.filter.FilterState;

final class HallFragment extends BaseController {
    final String hallCode;

    public HallFragment(Uri listSpec, ViewCallback imageLoader) {
        super(listSpec, imageLoader);
        // hallCode is fixed for the life of this instance; later loads reuse it and never re-read
        // the URI.
        this.hallCode = DeepLinkRouter.getItemId(listSpec);
    }

    @Override
    public Class getItemClass() {
        return Company.class;
    }

    @Override
    protected ItemLoader loadData(FilterState filter, LoadFlag orderBy, String queryText) throws Exception {
        return new ItemLoader(false).configureQuery(new CompaniesByLicenseQuery(this.hallCode), orderBy, true);
    }

    @Override
    public LoadFlag[] getSortOrders() {
        // Country sorting is offered as a third option only while the feature flag is on;
        // otherwise only the default order and HALL_AND_S_ORDER are available.
        if (FeatureConfig.isSortByCountryEnabled()) {
            return new LoadFlag[]{FeatureConfig.DEFAULT_SORT_ORDER, LoadFlag.HALL_AND_S_ORDER, LoadFlag.COUNTRY};
        }
        return new LoadFlag[]{FeatureConfig.DEFAULT_SORT_ORDER, LoadFlag.HALL_AND_S_ORDER};
    }

    @Override
    public Uri getItemUri(Item item) {
        return item instanceof Company ? AppUris.eventUri(item.getUuid()) : null;
    }
}

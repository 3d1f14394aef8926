/*
 * Lists BrandEntity entries through ClassListLoader with FeatureConfig's default sort order and no
 * sorter of its own, each linking to the uri AppUris derives from it.
 */
package app.browse;

import android.net.Uri;

import app.brand.BrandEntity;
import app.featureconfig.FeatureConfig;
import app.model.Item;
import app.util.AppUris;

/**
 * All brands, in alphabetical order.
 */
class UriListLoader extends ClassListLoader {

    public UriListLoader(Uri uri, ViewCallback callback) {
        super(uri, callback, BrandEntity.class, true, FeatureConfig.DEFAULT_SORT_ORDER, null);
    }

    @Override
    public Uri getItemUri(Item item) {
        return AppUris.uriForEntry(item);
    }
}

/*
 * Lists Person entries through ClassListLoader with FeatureConfig's default sort order and no
 * sorter of its own; each entry links to its AppUris uri.
 */
package app.browse;

import android.net.Uri;

import app.featureconfig.FeatureConfig;
import app.model.Item;
import app.util.AppUris;

import contacts.Person;

/**
 * All persons, in alphabetical order.
 */
class SimpleList extends ClassListLoader {

    public SimpleList(Uri uri, ViewCallback callback) {
        super(uri, callback, Person.class, true, FeatureConfig.DEFAULT_SORT_ORDER, null);
    }

    @Override
    public Uri getItemUri(Item item) {
        return AppUris.uriForEntry(item);
    }
}

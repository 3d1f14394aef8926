/*
 * Lists Person entries from a PersonQuery in sectioned mode, using the stored favourite sort for
 * Person, and maps a tapped entry to a Uri chosen by its type.
 */
package app.browse;

import android.net.Uri;

import app.contacts.Contact;
import app.filter.FilterState;
import app.model.Item;
import app.oauth.SyncManager;
import contacts.Person;
import contacts.PersonQuery;
import app.query.QueryResult;
import app.sorting.LoadFlag;
import app.util.AppUris;

class PersonsController extends FavoritesFragment {

	public PersonsController(Uri uri, ViewCallback listener) {
		super(uri, listener);
	}

	@Override
	public Class getItemClass() {
		return Person.class;
	}

	@Override
	protected QueryResult loadData(FilterState filters,
			LoadFlag sortOrder, String alphaFilter) throws Exception {
		// Sort order is read from the stored favourite sort at each load, not from the sortOrder
		// argument.
		return createSorter(new PersonQuery(), SyncManager.getInstance()
						.getFavSort(Person.class), QueryResult.MODE_SECTIONED, null,
				null);
	}

	@Override
	public Uri getItemUri(Item item) {
		// The Contact check comes first, so an item that is both a Contact and a Person gets the
		// appointment Uri; other types give null.
		if (item instanceof Contact) {
			return AppUris.appointmentIdUri(item.getUuid());
		} else if (item instanceof Person) {
			return AppUris.personIdUri(item.getUuid());
		}

		return null;
	}
}

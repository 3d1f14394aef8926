/*
 * Runs the favourites query for companies over FIRMEN keyed by ID. LIST mode selects the list
 * columns and maps rows with loadListFields; any other mode selects the detail columns and maps
 * rows with loadDetails. Queries for a detail by id throw.
 */
package app.company;

import android.database.Cursor;

import app.db.SqlQuery;
import app.model.FavouriteQueryBuilder;
import app.model.Item;
import app.model.ViewMode;

public class CompanyQuery extends FavouriteQueryBuilder {

	@Override
	public Class getEntityClass() {
		return Company.class;
	}

	@Override
	protected Item mapRow(ViewMode mode, Cursor cursor) {
		return mode == ViewMode.LIST
			? new Company().loadListFields(cursor)
			: new Company().loadDetails(cursor);
	}

	@Override
	protected SqlQuery buildListQuery(ViewMode mode) {
		return buildFavouriteQuery(mode == ViewMode.LIST ? ItemFilter.LIST_COLUMNS : ItemFilter.DETAIL_COLUMNS, "FIRMEN", "ID").build();
	}

	@Override
	protected SqlQuery buildDetailQuery(ViewMode mode, String id) {
		throw new UnsupportedOperationException("Not supported yet.");
	}

}

/*
 * Selects the companies whose NAME equals the given name, with the columns chosen by the view
 * mode, ordered by S_ORDER.
 */
package app.company;

import app.db.CursorHelper;
import app.db.SqlBuilder;
import app.db.SqlQuery;
import app.model.ViewMode;

public class CompaniesByNameQuery extends ItemFilter {

	private final String name;

	public CompaniesByNameQuery(String name) {
		super((String) null, (String[]) null, (String[]) null);
		this.name = name;
	}

	@Override
	protected SqlQuery buildQuery(ViewMode mode) {
		// The name goes through columnEquals, so there is no count query and no subquery here,
		// unlike the license and theme queries.
		SqlBuilder sql = new SqlBuilder("select")
			.token(columnsFor(mode))
			.token("from")
			.token("FIRMEN")
			.token("where")
			.columnEquals("FIRMEN", "NAME", name)
			.token("order by")
			.token(CursorHelper.qualify("FIRMEN", "S_ORDER"));

		return sql.build();
	}
}

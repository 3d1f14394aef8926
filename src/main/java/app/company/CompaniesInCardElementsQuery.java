/*
 * Lists the favourite companies that have a stand on one of the given card elements, ordered by
 * S_ORDER. A company qualifies when its ID is in FAVOURITES with the company entity type and STATE
 * bit 4 set. It must also be in FIRMEN_STAENDE_REL for a stand that STAENDE_KARTENELEMENTE_REL
 * links to a listed card element. Rows are mapped with list fields only, and detail queries throw.
 */
package app.company;

import android.database.Cursor;

import java.util.Collections;
import java.util.List;

import app.db.SqlBuilder;
import app.db.SqlQuery;
import app.favourites.EntityType;
import app.model.CursorRepository;
import app.model.Item;
import app.model.ViewMode;

public class CompaniesInCardElementsQuery extends CursorRepository {

	private final List cardElementIds;

	public CompaniesInCardElementsQuery(String cardElementId) {
		// Wraps the single id in a one-element list, so both constructors feed the same IN list.
		this(Collections.singletonList(cardElementId));
	}

	public CompaniesInCardElementsQuery(List cardElementIds) {
		this.cardElementIds = cardElementIds;
	}

	@Override
	public Class getEntityClass() {
		return Company.class;
	}

	@Override
	protected Item mapRow(ViewMode mode, Cursor cursor) {
		return new Company().loadListFields(cursor);
	}

	@Override
	protected SqlQuery buildListQuery(ViewMode mode) {
		SqlBuilder sql = new SqlBuilder();

		sql.select().token("*").fromTable("FIRMEN").where()
			// company id in ...
			.token("ID").in().token("(").
				// favourite company id's
				selectExpr("ENTITY_ID").fromTable("FAVOURITES").
				where().
				whereEquals("ENTITY_TYPE", EntityType.COMPANY.toString()).and().token("(").
				bitMask("STATE", 4).token(")").
			token(")")

			.and().token("ID").in().token("(").
				selectExpr("FIRMA_ID").fromTable("FIRMEN_STAENDE_REL").
				where().
				token("STAND_ID").in().token("(").
					select().appendIdentifier("STAND_ID").fromTable("STAENDE_KARTENELEMENTE_REL").
					where().tokenIn("KARTENELEMENT_ID", cardElementIds).
				token(")").
			token(")")
		.orderByTerm("S_ORDER");

		return sql.build();
	}

	@Override
	protected SqlQuery buildDetailQuery(ViewMode mode, String id) {
		throw new UnsupportedOperationException("Not supported yet.");
	}
}

/*
 * Turns a search text into SQL over the catalog tables for one of thirteen entity types and maps
 * the resulting rows into list items. The constructor fixes the type and splits the text into
 * words. buildListQuery picks the type's query builder, and mapRow picks the matching row loader.
 * Every builder except the HTML page query filters through appendSearchClauses, and several also
 * OR in an id subquery from FavouriteNoteQueries. For companies, load replaces the single query
 * with up to three passes: ad-word matches marked pinned, optionally name matches marked hidden,
 * then general matches, each pass dropping ids already taken.
 */
package app.catalog;

import app.agenda.Lecture;
import app.agenda.LectureQuery;
import app.company.Company;
import app.company.ItemFilter;
import app.db.CursorHelper;
import app.db.Database;
import app.db.SqlBuilder;
import app.db.SqlQuery;
import app.db.query.Stand;
import app.entity.Theme;
import app.entity.ThemeQuery;
import app.favourites.FavouritesDb.FavouriteNoteQueries;
import app.featureconfig.FeatureConfig;
import app.model.CursorRepository;
import app.model.Item;
import app.model.ViewMode;
import app.vehicle.Vehicle;

import android.database.Cursor;

import de.teldatix.android.eyeguidecf.EyeGuideCFApp;

import java.util.ArrayList;
import java.util.List;

import app.product.ProductEntity;
import app.product.ProductQuery;

import app.brand.BrandEntity;
import app.brand.BrandQuery;

import app.bookmark.Bookmark;

import app.job.Job;
import app.job.JobQuery;

import app.group.Group;
import app.group.GroupQuery;

import app.image.ImageEntity;
import app.image.PoiTypeQuery;

import contacts.Person;
import contacts.PersonQuery;

import app.news.NewsQuery;
import app.news.NewsItem;

/**
 * Lists search results for catalog entities of the type given at construction.
 */
public class EntityListProvider extends CursorRepository {

	/**
	 * Fixed at construction to one of the accepted types; mapRow and buildListQuery both branch on
	 * it.
	 */
	final Class entityClass;
	/**
	 * The whole trimmed text; only appendWordClauses uses it, matching it as one list entry rather
	 * than word by word.
	 */
	final String searchText;

	/**
	 * Words AND-ed by appendSearchClauses and passed to the note subqueries; see the constructor
	 * for how they are split.
	 */
	final String[] searchWords;

	/**
	 * Initializes an entity list provider with type and search text. The text is trimmed and split into words.
	 */
	public EntityListProvider(Class entityClass, String text) {

		// Each accepted type also has a branch in mapRow and buildListQuery, so adding a type
		// means extending all three. The text must be non-null, since trim is called on it.
		if (!(
			Company.class.equals(entityClass)
			|| Lecture.class.equals(entityClass)
			|| Theme.class.equals(entityClass)
			|| ProductEntity.class.equals(entityClass)
			|| Vehicle.class.equals(entityClass)
			|| BrandEntity.class.equals(entityClass)
			|| Bookmark.class.equals(entityClass)
			|| Person.class.equals(entityClass)
			|| NewsItem.class.equals(entityClass)
			|| Job.class.equals(entityClass)
			|| ImageEntity.class.equals(entityClass)
			|| Group.class.equals(entityClass)
			|| Stand.class.equals(entityClass)
		)) {
			throw new RuntimeException("Unsupported entity type " + entityClass.toString());
		}

		this.entityClass = entityClass;
		this.searchText = text.trim();
		// Example: "  red  car\nblue " becomes "red car\nblue" and splits into red, car and blue.
		// An empty text gives one empty word, whose pattern is "%%". "a\n b" yields an empty
		// middle word, because the space after the newline survives as its own separator.
		this.searchWords = text.trim().replaceAll(" +", " ").split(" |\n");
	}

	/**
	 * Runs sqlQuery and appends each row whose id is not in compareList to result, so a firm is
	 * listed only by the first pass that finds it. The cast to Company limits this helper to the
	 * company passes in load. A null view mode, result or query makes it do nothing.
	 */
	private void appendEntities(ViewMode vm, SqlQuery sqlQuery, List result, List compareList, boolean pinned, boolean hidden) {

		if (vm != null && result != null && sqlQuery != null) {

			Cursor listCursor =
				Database.getInstance().rawQuery(
					sqlQuery.getSql(),
					sqlQuery.getArgs()
				);

			if (listCursor != null) {

				while (listCursor.moveToNext()) {

					Company row = (Company) mapRow(vm, listCursor);

					if (!containsEntity(row, compareList)) {

						// A leading space compares lower than letters and digits, so in a plain
						// string comparison pinned and hidden rows order ahead of ordinary ones.
						// For example, the caption "Acme" becomes " Acme".
						row.setSortOrder((pinned || hidden ? " " : "") + row.getCaption());

						if (pinned) {
							row.addFlag(4);
						}

						row.setPinned2(pinned);
						row.setHidden(hidden);

						result.add(row);
					}
				}

				listCursor.close();
			}
		}
	}

	/**
	 * Linear scan comparing ids with equals, so each call costs one pass over entities. A null
	 * entity or list yields false. Every element must be an Item with a non-null id.
	 */
	public static boolean containsEntity(Item entity, List entities) {

		if (entity != null && entities != null) {

			int num = entities.size();

			for (int i = 0; i < num; i++) {

				if (((Item) entities.get(i)).getId().equals(entity.getId())) {
					return true;
				}
			}
		}

		return false;
	}

	/**
	 * Returns the entities class this provider is initialized with.
	 */
	@Override
	public Class getEntityClass() {
		return entityClass;
	}

	@Override
	protected Item mapRow(ViewMode vm, Cursor cursor) {

		// Every type the constructor accepts has a branch here, so the final null is not reached
		// for a constructed provider. Company rows get trimSortOrder, but appendEntities then
		// overwrites the sort order with the caption.
		if (Company.class.equals(entityClass)) {
			return new Company()
				.loadListFields(cursor)
				.trimSortOrder()
			;
		}
		else if (Theme.class.equals(entityClass)) {
			return new Theme()
				.load(cursor);
		}
		else if (Lecture.class.equals(entityClass)) {
			return new Lecture()
				.loadListColumns(cursor);
		}
		else if (ProductEntity.class.equals(entityClass)) {
			return new ProductEntity()
				.loadFromCursor(cursor);
		}
		else if (Vehicle.class.equals(entityClass)) {
			return new Vehicle()
				.loadFromCursor(cursor);
		}
		else if (BrandEntity.class.equals(entityClass)) {
			return new BrandEntity()
				.loadFromCursor(cursor);
		}
		else if (Bookmark.class.equals(entityClass)) {
			return new Bookmark()
				.loadFromCursor(cursor);
		}
		else if (Person.class.equals(entityClass)) {
			return new Person()
				.loadBasicFromCursor(cursor);
		}
		else if (NewsItem.class.equals(entityClass)) {
			return new NewsItem()
				.loadFromCursor(cursor);
		}
		else if (Job.class.equals(entityClass)) {
			return new Job()
				.loadFromCursor(cursor);
		}
		else if (Group.class.equals(entityClass)) {
			return new Group()
				.loadFromCursor(cursor);
		}
		else if (ImageEntity.class.equals(entityClass)) {
			return new ImageEntity()
				.loadFromCursor(cursor);
		}
		else if (Stand.class.equals(entityClass)) {
			return new Stand()
				.reload(cursor);
		}

		return null;
	}

	/**
	 * Loads the list of entities for a given view mode.
	 */
	@Override
	public ArrayList load(ViewMode vm) {

		// Result order: ad-word matches (pinned), then, with top results enabled, name matches not
		// already among the ad-word matches (hidden), then the remaining general matches. Example:
		// ad words match A, names match A and B, the general query returns A, B and C; the result
		// is A pinned, B hidden, C.
		if (Company.class.equals(entityClass)) {

			boolean hasTopResults = FeatureConfig.isTopResultsEnabled();
			ArrayList rowsFirmNames = new ArrayList();
			ArrayList rowsFirmAds = new ArrayList();
			ArrayList rows = new ArrayList();

			// The ad-word pass has no compare list, so every row it returns is kept and pinned.
			appendEntities(vm, buildFirmAdWordsQuery(), rowsFirmAds, null, true, false);

			if (rowsFirmAds.size() > 0) {
				rows.addAll(rowsFirmAds);
			}

			if (hasTopResults) {
				// Passing rowsFirmAds as the compare list keeps firms that are already pinned out
				// of the hidden group.
				appendEntities(vm, buildFirmNamesQuery(), rowsFirmNames, rowsFirmAds, false, true);

				if (rowsFirmNames.size() > 0) {
					rows.addAll(rowsFirmNames);
				}
			}

			SqlQuery sqlQuery = buildFirmsQuery();

			Cursor listCursor =
				Database.getInstance().rawQuery(
					sqlQuery.getSql(),
					sqlQuery.getArgs()
				);

			if (listCursor != null) {

				while (listCursor.moveToNext()) {

					Item row = mapRow(vm, listCursor);

					// With top results off, rowsFirmNames stays empty, so only ad-word ids are
					// excluded here. General rows are added without the pinned or hidden settings.
					if (!containsEntity(row, rowsFirmNames) && !containsEntity(row, rowsFirmAds)) {
						rows.add(row);
					}
				}

				listCursor.close();
			}

			return rows;
		}

		return super.load(vm);
	}

	@Override
	protected SqlQuery buildListQuery(ViewMode vm) {

		// For companies this is the general query alone, without the ad-word and name passes that
		// load adds.
		if (Company.class.equals(entityClass)) {
			return buildFirmsQuery();
		}
		else if (Theme.class.equals(entityClass)) {
			return buildTopicsQuery();
		}
		else if (Lecture.class.equals(entityClass)) {
			return buildTalksQuery();
		}
		else if (ProductEntity.class.equals(entityClass)) {
			return buildProductsQuery();
		}
		else if (Vehicle.class.equals(entityClass)) {
			return buildVehiclesQuery();
		}
		else if (BrandEntity.class.equals(entityClass)) {
			return buildBrandsQuery();
		}
		else if (Bookmark.class.equals(entityClass)) {
			return buildHtmlPagesQuery();
		}
		else if (Person.class.equals(entityClass)) {
			return buildPersonsQuery();
		}
		else if (NewsItem.class.equals(entityClass)) {
			return buildPressQuery();
		}
		else if (Job.class.equals(entityClass)) {
			return buildJobsQuery();
		}
		else if (Group.class.equals(entityClass)) {
			return buildLicensesQuery();
		}
		else if (ImageEntity.class.equals(entityClass)) {
			return buildPoiTypesQuery();
		}
		else if (Stand.class.equals(entityClass)) {
			return buildBoothsQuery();
		}

		return null;
	}

	@Override
	protected SqlQuery buildDetailQuery(ViewMode vm, String id) {
		throw new UnsupportedOperationException("This provider does not supports single entities.");
	}

	/**
	 * Simple helper that appends search conditions to the SqlBuilder, that match
	 * whole entries of pipe-separated word lists in the given table's columns.
	 */
	SqlBuilder appendWordClauses(SqlBuilder builder, String table, String[] columns) {

		// Matches the whole text, not single words, as an entry of a pipe-separated list. The four
		// patterns cover the value alone and a first, last or middle entry. With text "boots",
		// "shoes|boots|bags" matches "%|boots|%", while "bootstraps" matches none of them. Columns
		// are OR-ed and the group is parenthesized, so it composes with the AND before it.
		builder.token("(");

		for (int i = 0; i < columns.length; i++) {
			builder.columnLike(table, columns[i], this.searchText).or();
			builder.columnLike(table, columns[i], this.searchText + "|%").or();
			builder.columnLike(table, columns[i], "%|" + this.searchText).or();
			builder.columnLike(table, columns[i], "%|" + this.searchText + "|%");

			if (i < columns.length - 1) {
				builder.or();
			}
		}

		builder.token(")");

		return builder;
	}

	/**
	 * Simple helper that appends search conditions to the SqlBuilder, that match
	 * substrings on the given table's columns.
	 */
	SqlBuilder appendSearchClauses(SqlBuilder builder, String table, String[] columns) {

		// Every word must occur as a substring in at least one column. Words become parenthesized
		// OR groups joined by AND: red and car over NAME and INFO give (NAME like %red% or INFO
		// like %red%) and (NAME like %car% or INFO like %car%). The whole is not wrapped, so
		// callers add parentheses before OR-ing anything after it, because AND binds tighter than
		// OR.
		for (int i = 0; i < this.searchWords.length; i++) {
			builder.token("(");
			for (int j = 0; j < columns.length; j++) {
				builder.columnLike(table, columns[j], "%" + this.searchWords[i] + "%");
				if (j < columns.length - 1) {
					builder.or();
				}
			}
			builder.token(")");

			if (i < this.searchWords.length - 1) {
				builder.and();
			}
		}

		return builder;
	}

	/**
	 * Brands matching every word across six columns, or whose id is in the FavouriteNoteQueries
	 * subquery, ordered by S_ORDER. The outer parentheses keep the word groups' ANDs apart from
	 * that OR.
	 */
	SqlQuery buildBrandsQuery() {
		SqlBuilder builder =
			new SqlBuilder()
				.selectExpr(BrandQuery.COLUMNS)
				.fromTable("MARKEN")
				.where()
				.token("(");

		appendSearchClauses(
			builder,
			"MARKEN",
			new String[] {
				"NAME",
				"LAND",
				"STADT",
				"FIRMA",
				"INFO",
				"S_ORDER"
			}
		).token(")");

		builder.or()
			.token(CursorHelper.qualify("MARKEN", "ID"))
			.in()
			.token("(");

		FavouriteNoteQueries.appendNoteTextFilter(builder, BrandEntity.class, searchWords)
			.token(")");

		builder.orderByColumn("MARKEN", "S_ORDER");

		return builder.build();
	}

	/**
	 * Ad-word mode: a whole-text entry match in ADWORDLISTE. load pins these results.
	 */
	SqlQuery buildFirmAdWordsQuery() {
		return buildFirmsQueryWith(false, true);
	}

	/**
	 * Builds the query for firm entities.
	 *
	 * @return SqlQuery The query.
	 */
	SqlQuery buildFirmsQuery() {
		return buildFirmsQueryWith(false, false);
	}

	/**
	 * Builds the query for firm entities.
	 *
	 * @param isNamesOnly   If true the query only searches for matching names.
	 * @param isAdWordsOnly If true the query only searches for matching ad words.
	 * @return SqlQuery The query.
	 */
	SqlQuery buildFirmsQueryWith(boolean isNamesOnly, boolean isAdWordsOnly) {

		// Opens two parentheses. The inner group keeps rows with PARENT_ID -1, a null PARENT_ID,
		// or FLAGS passing the bit-mask test with 2, and it closes at once. The outer group stays
		// open past the search clauses, so the final OR with the note subquery applies to
		// everything before it.
		SqlBuilder builder =
			new SqlBuilder()
				.selectExpr(ItemFilter.COMPANY_FILTER)
				.fromTable("FIRMEN")
				.where()
				.token("((").columnEquals("FIRMEN", "PARENT_ID", "-1").or().columnIs("FIRMEN", "PARENT_ID", "null").or().columnBitMask("FIRMEN", "FLAGS", 2)
				.token(")").and();

		// Resulting shape: ((parent test) and search [or PARENT_ID not -1 and INFO search]) or ID
		// in (note subquery). All three modes keep the note subquery, so a firm matched through it
		// is also returned by the ad-word and name queries.
		if (isNamesOnly) {
			appendSearchClauses(builder, "FIRMEN", new String[]{
					"NAME"
				}
			);
		} else if (isAdWordsOnly) {
			appendWordClauses(builder, "FIRMEN", new String[]{
					"ADWORDLISTE"
				}
			);
		} else {
			appendSearchClauses(builder, "FIRMEN", new String[] {
				"NAME",
				"S_ORDER",
				"STADT",
				"INFO",
				"PROFIL",
				"LAND",
				"SUCHWORTLISTE"
				}
			);
		}

		// General mode only. Because AND binds tighter than OR, this adds a separate branch: rows
		// whose PARENT_ID is not -1 and whose INFO contains every word, bypassing the parent test
		// of the first branch.
		if (!isNamesOnly && !isAdWordsOnly && FeatureConfig.isMerchandiseInfoSearchEnabled()) {
			builder.or().columnNotEquals("FIRMEN", "PARENT_ID", "-1")
				.and();
			appendSearchClauses(builder, "FIRMEN", new String[] {
					"INFO"
				}
			);
		}

		builder.token(")").or()
			.token(CursorHelper.qualify("FIRMEN", "ID"))
			.in()
			.token("(");

		FavouriteNoteQueries.appendNoteTextFilter(builder, Company.class, searchWords)
			.token(")");

		return builder.build();
	}

	/**
	 * Name-only mode: every word must occur in NAME. load marks these results hidden.
	 */
	SqlQuery buildFirmNamesQuery() {
		return buildFirmsQueryWith(true, false);
	}

	/**
	 * Matches pages through the word index instead of page text, selects every column and applies
	 * no ordering.
	 */
	SqlQuery buildHtmlPagesQuery() {

		SqlBuilder builder =
			new SqlBuilder()
				.selectExpr("*")
				.fromTable("HTMLPAGES")
				.where()
		;

		for (int i = 0; i < this.searchWords.length; i++) {

			// For each word, the page must be linked through HTMLPAGES_WORDLIST_REL to some
			// WORDLIST entry containing it, and the per-word conditions are AND-ed, so a page
			// needs such a link for every word. The closing "))" ends both nested subqueries of
			// that word.
			builder
				.token(CursorHelper.qualify("HTMLPAGES", Bookmark.PageColumns.ID))
				.in()
				.token("(").select().token(
					CursorHelper.qualify(
						"HTMLPAGES_WORDLIST_REL",
						"HTMLPAGE_ID"
					)
					)
					.fromTable("HTMLPAGES_WORDLIST_REL")
					.where()
					.token(
						CursorHelper.qualify(
							"HTMLPAGES_WORDLIST_REL",
							"WORDLIST_ID"
						)
					)
					.in()
					.token("(")
					.select()
					.token(
						CursorHelper.qualify(
							"WORDLIST",
							"ID"
						)
					)
					.fromTable("WORDLIST")
					.where()
					.columnLike("WORDLIST", "WORD", "%" + this.searchWords[i] + "%")
					.token("))");

			if (i < this.searchWords.length - 1) {
				builder.and();
			}
		}

		return builder.build();
	}

	/**
	 * Builds the query for jobs entities.
	 *
	 * @return SqlQuery The query.
	 */
	SqlQuery buildJobsQuery() {

		// Word search over three columns with no note subquery, ordered by S_ORDER.
		SqlBuilder builder =
			new SqlBuilder()
				.selectExpr(JobQuery.COLUMNS)
				.fromTable("JOBS")
				.where()
				.token("(");

		appendSearchClauses(
			builder,
			"JOBS",
			new String[] {
				"TITEL",
				"ORT",
				"INFO"
			}
		).token(")").orderByColumn("JOBS", "S_ORDER");

		return builder.build();
	}

	SqlQuery buildLicensesQuery() {

		// Every word must occur in NAME or INFO of LIZENZEN; ordered by S_ORDER.
		SqlBuilder builder =
			new SqlBuilder()
				.selectExpr(GroupQuery.COLUMNS)
				.fromTable("LIZENZEN")
				.where()
				.token("(");

		appendSearchClauses(
			builder,
			"LIZENZEN",
			new String[]{
				"NAME",
				"INFO"
			}
		)
			.token(")")
			.orderByColumn("LIZENZEN", "S_ORDER");

		return builder.build();
	}

	/**
	 * Builds the query for person entities.
	 *
	 * @return SqlQuery The query.
	 */
	SqlQuery buildPersonsQuery() {

		// Ordered by ANZEIGENAME rather than S_ORDER, and without a note subquery.
		SqlBuilder builder =
			new SqlBuilder()
				.selectExpr(PersonQuery.COLUMNS)
				.fromTable("PERSONEN")
				.where()
				.token("(");

		appendSearchClauses(
			builder,
			"PERSONEN",
			new String[] {
				"ANZEIGENAME",
				"FIRMA",
				"INFO",
				"STADT",
				"LAND"
			}
		).token(")").orderByColumn("PERSONEN", "ANZEIGENAME");

		return builder.build();
	}

	SqlQuery buildPoiTypesQuery() {

		// Besides the word search, keeps only types that occur in KARTENELEMENTE. The inner
		// selectExpr starts the subquery's select, and the GROUP BY makes it return each type
		// once.
		SqlBuilder builder =
			new SqlBuilder()
				.selectExpr(PoiTypeQuery.COLUMNS)
				.fromTable("POITYPEN")
				.where()
				.token("(");

		appendSearchClauses(
			builder,
			"POITYPEN",
			new String[] {
				"NAME",
				"SUCHWORTLISTE"
			}
		).token(")").and().token(
			CursorHelper.qualify(
				"POITYPEN",
				"TYPE"
			)
		).in().token("(")
			.selectExpr(
				CursorHelper.qualify(
					"KARTENELEMENTE",
					"TYPE"
				)
			)
			.fromTable("KARTENELEMENTE")
			.token(
				"GROUP BY " + CursorHelper.qualify(
				"KARTENELEMENTE",
				"TYPE"
			)
			)
			.token(")");

		return builder.build();
	}

	/**
	 * Builds the query for press entities.
	 *
	 * @return SqlQuery The query.
	 */
	SqlQuery buildPressQuery() {

		// Word search or note subquery, ordered by TITEL and then by DATUMZEIT for equal titles.
		SqlBuilder builder =
			new SqlBuilder()
				.selectExpr(NewsQuery.COLUMNS)
				.fromTable("PRESSEINFOS")
				.where()
				.token("(");

		appendSearchClauses(
			builder,
			"PRESSEINFOS",
			new String[] {
				"TITEL",
				"UNTERTITEL",
				"INFO",
				"BILDER_TEXTE"
			}
		).token(")").or()
			.token(CursorHelper.qualify("PRESSEINFOS", "ID"))
			.in()
			.token("(");

		FavouriteNoteQueries.appendNoteTextFilter(builder, NewsItem.class, searchWords)
			.token(")");

		builder.orderByColumns("PRESSEINFOS", new String[] {
				"TITEL",
				"DATUMZEIT"
			}
		);

		return builder.build();
	}

	/**
	 * Builds the query for product entities.
	 *
	 * @return SqlQuery The query.
	 */
	SqlQuery buildProductsQuery() {

		// Columns come from ProductQuery.columnsFor for PRODUKTE, as buildVehiclesQuery does for
		// FAHRZEUGE; matches are the word search or the note subquery, ordered by S_ORDER.
		SqlBuilder builder =
			new SqlBuilder()
				.selectExpr(ProductQuery.columnsFor("PRODUKTE"))
				.fromTable("PRODUKTE")
				.where()
				.token("(");

		appendSearchClauses(
			builder,
			"PRODUKTE",
			new String[]{
				"INFO",
				"UNTERTITEL",
				"INFO",
				"TITEL"
			}
		).token(")").or()
			.token(CursorHelper.qualify("PRODUKTE", "ID"))
			.in()
			.token("(");

		FavouriteNoteQueries.appendNoteTextFilter(builder, ProductEntity.class, searchWords)
			.token(")");

		builder.orderByColumn("PRODUKTE", "S_ORDER");

		return builder.build();
	}

	/**
	 * Builds the query for exhibition booths.
	 *
	 * @return SqlQuery The query.
	 */
	SqlQuery buildBoothsQuery() {

		// The fourth entry is an SQL expression joining HALLE, the app's hall/stand separator and
		// NAME. A word written as hall, separator and booth name together can therefore match,
		// although neither column holds it alone. No ordering is applied.
		SqlBuilder builder =
			new SqlBuilder()
				.selectExpr("*")
				.fromTable("STAENDE")
				.where()
				.token("(");

		appendSearchClauses(
			builder,
			"STAENDE",
			new String[]{
				"HALLE",
				"NAME",
				"LABEL",
				"HALLE||'" + EyeGuideCFApp.getInstance().hallStandSeparator + "'||NAME"
			}
		).token(")"
		);

		return builder.build();
	}

	/**
	 * Builds the query for talks entities.
	 *
	 * @return SqlQuery The query.
	 */
	SqlQuery buildTalksQuery() {

		// Seven searched columns plus the note subquery, ordered by BEGINN and then S_ORDER.
		SqlBuilder builder =
			new SqlBuilder()
				.selectExpr(LectureQuery.LIST_COLUMNS)
				.fromTable("VORTRAEGE")
				.where()
				.token("(");

		appendSearchClauses(
			builder,
			"VORTRAEGE",
			new String[] {
				"TITEL",
				"UNTERTITEL",
				"INFO",
				"ORT",
				"INFO_LANG",
				"SPONSOR",
				"SUCHWORTLISTE"
			}
		)
			.token(")")
			.or()
			.token(CursorHelper.qualify("VORTRAEGE", "ID"))
			.in()
			.token("(");

		FavouriteNoteQueries.appendNoteTextFilter(builder, Lecture.class, searchWords)
			.token(")");

		builder.orderByColumns("VORTRAEGE", new String[] {
				"BEGINN",
				"S_ORDER"
			}
		);

		return builder.build();
	}

	/**
	 * Builds the query for theme entities.
	 *
	 * @return SqlQuery The query.
	 */
	SqlQuery buildTopicsQuery() {

		// All conditions are AND-ed. A topic must contain every word in S_ORDER or TITEL, have at
		// least one of HAT_FIRMEN, HAT_PRODUKTE or HAT_VORTRAEGE true, and fail the FLAGS bit-mask
		// test with 4. The three columns are used bare as conditions, so in SQLite any nonzero
		// value counts as true.
		SqlBuilder builder =
			new SqlBuilder()
				.selectExpr(ThemeQuery.THEME_COLUMNS)
				.fromTable("THEMEN")
				.where()
				.token("(");

		appendSearchClauses(
			builder,
			"THEMEN",
			new String[] {
				"S_ORDER",
				"TITEL"
			}
		).and().token("(")
			.token(CursorHelper.qualify("THEMEN", "HAT_FIRMEN"))
			.or()
			.token(CursorHelper.qualify("THEMEN", "HAT_PRODUKTE"))
			.or()
			.token(CursorHelper.qualify("THEMEN", "HAT_VORTRAEGE"))
			.token(")").and().not().columnBitMask("THEMEN", "FLAGS", 4)
			.token(")");

		return builder.build();
	}

	/**
	 * Builds the query for vehicle entities.
	 *
	 * @return SqlQuery The query.
	 */
	SqlQuery buildVehiclesQuery() {

		// Same shape as buildProductsQuery, but over FAHRZEUGE and with the note subquery for
		// Vehicle.
		SqlBuilder builder =
			new SqlBuilder()
				.selectExpr(ProductQuery.columnsFor("FAHRZEUGE"))
				.fromTable("FAHRZEUGE")
				.where()
				.token("(");

		appendSearchClauses(
			builder,
			"FAHRZEUGE",
			new String[] {
				"INFO",
				"UNTERTITEL",
				"INFO",
				"TITEL"
			}
		).token(")").or()
			.token(CursorHelper.qualify("FAHRZEUGE", "ID"))
			.in()
			.token("(");

		FavouriteNoteQueries.appendNoteTextFilter(builder, Vehicle.class, searchWords)
			.token(")");

		builder.orderByColumn("FAHRZEUGE", "S_ORDER");

		return builder.build();
	}
}

/*
 * Keeps one lazily opened Database in an enum singleton and answers SQL lookups for halls, stands,
 * maps, companies, products, vehicles, press infos, brands, social links, beacons and themes
 * (THEMEN). Nearly every lookup goes through getDatabase, so the first call opens the default
 * database and later calls share it until close. Methods that build objects read their cursor and
 * close it; the public methods returning a Cursor leave it open for the caller to close.
 * applyUpdateScript uses its own Database on a given file, runs the statements that
 * splitStatements cuts from the script in one transaction, then closes it.
 */
package app.db;

import android.database.Cursor;
import android.text.TextUtils;

import app.db.query.Stand;
import app.exhibit.BaseEntry;
import app.exhibit.Brand;
import app.exhibit.Category;
import app.exhibit.Company;
import app.exhibit.Exhibit;
import app.exhibit.ExhibitItem;
import app.exhibit.ExhibitorSummary;
import app.exhibit.FloorPlan;
import app.exhibit.PressInfo;
import app.exhibit.Product;
import app.exhibit.VehicleCategory;
import app.featureconfig.AppLog;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

/**
 * Holds the one open content database (eyec.bin) and answers the lookups of the exhibit screens against it.
 * The favourites database is attached to it by FavouritesDb.attachFavouriteDb (SyncManager.startSync at init).
 */
public enum DatabaseHolder {

	INSTANCE;

	/**
	 * A stand counts as visible when FLAGS is null or its lowest bit is clear; FLAGS 5 (binary
	 * 101) hides a stand, FLAGS 4 shows it. Only the hall and stand list queries and loadSummaries
	 * append this; findStandId, getExhibitorSummary, findById and findByEvent do not.
	 */
	private static final String VISIBLE_STAND = "(STAENDE.FLAGS is null or (STAENDE.FLAGS & 1) = 0)";

	/**
	 * The shared connection: null until the first getDatabase call and again after close, read and
	 * written only inside synchronized methods.
	 */
	private Database database;

	/**
	 * Synchronized so that two threads cannot each open a database. The field is set only after
	 * openDefault returns, so if opening throws it stays null and the next call tries again.
	 */
	public synchronized Database getDatabase() {
		if (database == null) {
			Database db = new Database();
			db.openDefault();
			database = db;
		}
		return database;
	}

	public synchronized void close() {
		// After close, the next getDatabase call opens the default database anew.
		if (database != null) {
			database.close();
			database = null;
		}
	}

	/** Executes the statements of an update script against the given database file. */
	public synchronized void applyUpdateScript(String binPath, String scriptPath) {
		String script;
		try {
			// If the script cannot be read, the failure is logged and the method returns before
			// any database is opened, so the file stays unchanged.
			script = new String(Files.readAllBytes(new File(scriptPath).toPath()), StandardCharsets.UTF_8);
		} catch (IOException e) {
			AppLog.logUnknownThrowable(e);
			return;
		}
		// A separate Database on binPath, apart from the shared connection held in the database
		// field.
		Database db = new Database();
		db.open(binPath);
		// commitTransaction runs only after every statement has executed. If exec throws, the
		// commit and the log line are skipped, the finally block still closes the file, and the
		// exception reaches the caller.
		try {
			db.beginTransaction();
			for (Object statement : splitStatements(script))
				db.exec((String) statement);
			db.commitTransaction();
			AppLog.logInfo("applied update script " + scriptPath);
		} finally {
			db.close();
		}
	}

	// Splits at semicolons outside of quotes; skips -- comments and empty statements.
	static List splitStatements(String script) {
		List statements = new ArrayList();
		StringBuilder sb = new StringBuilder();
		// Holds the opening quote character, or 0 outside quotes. Inside quotes every character,
		// including ';' and "--", is appended as is until the same character appears again. A
		// doubled '' closes and reopens the quote, so it ends in the same state.
		char quote = 0;
		for (int i = 0; i < script.length(); i++) {
			char ch = script.charAt(i);
			if (quote != 0) {
				if (ch == quote)
					quote = 0;
			} else if (ch == '\'' || ch == '"') {
				quote = ch;
			} else if (ch == '-' && i + 1 < script.length() && script.charAt(i + 1) == '-') {
				// Stops on the newline; the continue then lets the loop's i++ step past it, so
				// neither the comment nor its newline is appended. A comment with no newline runs
				// to the end of the script.
				while (i < script.length() && script.charAt(i) != '\n')
					i++;
				continue;
			} else if (ch == ';') {
				// Whitespace-only pieces, as between ";;", are dropped.
				if (sb.toString().trim().length() > 0)
					statements.add(sb.toString().trim());
				sb.setLength(0);
				continue;
			}
			sb.append(ch);
		}
		// Keeps a last statement that has no closing semicolon.
		if (sb.toString().trim().length() > 0)
			statements.add(sb.toString().trim());
		return statements;
	}

	public boolean hasTable(String tableName) {
		// The names are upper-cased on both sides, so "staende" finds STAENDE; only rows of type
		// 'table' count, not views or indexes.
		return getDatabase().queryForLong("select count(*) from sqlite_master where type = 'table' and upper(name) = upper(?)",
				new String[] { tableName }) > 0;
	}

	private Cursor query(String sql, String... args) {
		return getDatabase().rawQuery(sql, args);
	}

	private String queryString(String sql, String... args) {
		// Returns the first column of the first row, or null when the cursor is null or has no
		// rows; the cursor is always closed.
		Cursor c = query(sql, args);
		String result = null;
		if (c != null) {
			if (c.moveToFirst())
				result = c.getString(0);
			c.close();
		}
		return result;
	}

	// ---------------------------------------------------------------- stands and halls

	public Cursor queryHalls() {
		// Null and empty hall names are left out; the caller closes the returned cursor.
		return query("select distinct HALLE from STAENDE where " + VISIBLE_STAND
				+ " and HALLE is not null and HALLE != '' order by HALLE");
	}

	/** The stands of a hall; with distinctNames, one row per stand name (for the prefix wheel). */
	public Cursor queryStands(String hall, boolean distinctNames) {
		// With distinctNames the ID is not selected, so stands sharing NAME and FLAGS collapse
		// into one row.
		return query("select " + (distinctNames ? "distinct NAME, FLAGS" : "ID, NAME, FLAGS") + " from STAENDE where HALLE = ? and "
				+ VISIBLE_STAND + " order by NAME", hall);
	}

	public Cursor queryStandsByPrefix(String hall, String prefix) {
		// The prefix is bound with a trailing %, so the prefix "A1" becomes the pattern "A1%".
		return query("select ID, NAME, FLAGS from STAENDE where HALLE = ? and NAME like ? and " + VISIBLE_STAND
				+ " order by NAME", hall, prefix + "%");
	}

	public String findStandId(String hall, String standName) {
		// With no hall, the name is matched in every hall. With no stand name, the first stand of
		// the hall in name order is returned. Otherwise both must match; queryString takes the
		// first row in each case.
		if (TextUtils.isEmpty(hall))
			return queryString("select ID from STAENDE where NAME = ?", standName);
		if (TextUtils.isEmpty(standName))
			return queryString("select ID from STAENDE where HALLE = ? order by NAME", hall);
		return queryString("select ID from STAENDE where HALLE = ? and NAME = ?", hall, standName);
	}

	/** The stand of a map element (or the stand with that id). */
	public ExhibitorSummary getExhibitorSummary(String elementId) {
		// The same id is bound twice: it matches either a stand id itself or a map element linked
		// to a stand through STAENDE_KARTENELEMENTE_REL. Only the first row is turned into a
		// summary.
		Cursor c = query("select * from STAENDE where ID = ? or ID in (select STAND_ID from STAENDE_KARTENELEMENTE_REL"
				+ " where KARTENELEMENT_ID = ?)", elementId, elementId);
		ExhibitorSummary result = null;
		if (c != null) {
			if (c.moveToFirst())
				result = ExhibitorSummary.fromCursor(c);
			c.close();
		}
		return result;
	}

	/** The map (KARTEN row) that shows the stand. */
	public FloorPlan getFloorPlan(String standId) {
		Cursor c = query("select KARTEN.* from KARTEN, KARTENELEMENTE, STAENDE_KARTENELEMENTE_REL"
				+ " where STAENDE_KARTENELEMENTE_REL.STAND_ID = ? and KARTENELEMENTE.ID = STAENDE_KARTENELEMENTE_REL.KARTENELEMENT_ID"
				+ " and KARTEN.ID = KARTENELEMENTE.KARTEN_ID", standId);
		FloorPlan result = null;
		if (c != null) {
			if (c.moveToFirst())
				result = FloorPlan.fromCursor(c);
			c.close();
		}
		return result;
	}

	private List loadSummaries(String relTable, String ownerColumn, String ownerId) {
		// Only ownerId is bound; relTable and ownerColumn are put into the SQL text, and the three
		// callers pass fixed names. Rows are ordered by hall, then stand name.
		Cursor c = query("select STAENDE.* from STAENDE, " + relTable + " where " + relTable + "." + ownerColumn + " = ? and STAENDE.ID = "
				+ relTable + ".STAND_ID and " + VISIBLE_STAND + " order by STAENDE.HALLE, STAENDE.NAME", ownerId);
		List list = new ArrayList();
		if (c != null) {
			while (c.moveToNext())
				list.add(ExhibitorSummary.fromCursor(c));
			c.close();
		}
		return list;
	}

	/** The stands of a company. */
	public List findRelated(String companyId) {
		return loadSummaries("FIRMEN_STAENDE_REL", "FIRMA_ID", companyId);
	}

	/** The stands of a product. */
	public List findProducts(String productId) {
		return loadSummaries("PRODUKTE_STAENDE_REL", "PRODUKT_ID", productId);
	}

	/** The stands of a vehicle. */
	public List getVehiclesFor(String vehicleId) {
		return loadSummaries("FAHRZEUGE_STAENDE_REL", "FAHRZEUG_ID", vehicleId);
	}

	/** The stand of a company (the first one). */
	public Stand findById(String companyId) {
		// No order by is given, so for a company with several stands the stand returned is
		// whichever row the database yields first.
		Cursor c = query("select STAENDE.* from STAENDE, FIRMEN_STAENDE_REL where FIRMEN_STAENDE_REL.FIRMA_ID = ?"
				+ " and STAENDE.ID = FIRMEN_STAENDE_REL.STAND_ID", companyId);
		Stand result = null;
		if (c != null) {
			if (c.moveToFirst())
				result = new Stand().fillFrom(c);
			c.close();
		}
		return result;
	}

	/** The stands of a lecture. */
	public List findByEvent(String lectureId) {
		Cursor c = query("select STAENDE.* from STAENDE, VORTRAEGE_STAENDE_REL where VORTRAEGE_STAENDE_REL.VORTRAG_ID = ?"
				+ " and STAENDE.ID = VORTRAEGE_STAENDE_REL.STAND_ID", lectureId);
		List list = new ArrayList();
		if (c != null) {
			while (c.moveToNext())
				list.add(new Stand().fillFrom(c));
			c.close();
		}
		return list;
	}

	// ---------------------------------------------------------------- companies, products, vehicles, press

	private Cursor firstRow(String sql, String... args) {
		// Returns the cursor positioned on its first row, or null (after closing it) when there is
		// none; callers must close a non-null result.
		Cursor c = query(sql, args);
		if (c != null && !c.moveToFirst()) {
			c.close();
			return null;
		}
		return c;
	}

	public Company getCompany(String id) {
		Cursor c = firstRow("select * from FIRMEN where ID = ?", id);
		if (c == null)
			return null;
		Company company = Company.of(c);
		c.close();
		return company;
	}

	public Company findCompany(String id) {
		return getCompany(id);
	}

	public Company findExhibitor(String id) {
		return getCompany(id);
	}

	public Company findExhibitorByKey(String key) {
		// Looks the key up as PERSISTENTE_ID first, and only when no row matches does it treat the
		// key as a plain ID.
		Cursor c = firstRow("select * from FIRMEN where PERSISTENTE_ID = ?", key);
		if (c == null)
			return getCompany(key);
		Company company = Company.of(c);
		c.close();
		return company;
	}

	public Product getProduct(String id) {
		Cursor c = firstRow("select * from PRODUKTE where ID = ?", id);
		if (c == null)
			return null;
		Product product = Product.fromCursor(c);
		c.close();
		return product;
	}

	public Product findProduct(String id) {
		return getProduct(id);
	}

	public VehicleCategory getVehicle(String id) {
		Cursor c = firstRow("select * from FAHRZEUGE where ID = ?", id);
		if (c == null)
			return null;
		VehicleCategory vehicle = VehicleCategory.vehicleFromCursor(c);
		c.close();
		return vehicle;
	}

	public PressInfo findArticle(String id) {
		Cursor c = firstRow("select * from PRESSEINFOS where ID = ?", id);
		if (c == null)
			return null;
		PressInfo info = PressInfo.fromCursor(c);
		c.close();
		return info;
	}

	/** Any exhibit with this id: a company, product, vehicle or press info. */
	public Exhibit findExhibit(String id) {
		// Tables are tried in a fixed order: companies, products, vehicles, press infos. An id
		// present in two tables resolves to the earlier one.
		Exhibit exhibit = getCompany(id);
		if (exhibit == null)
			exhibit = getProduct(id);
		if (exhibit == null)
			exhibit = getVehicle(id);
		if (exhibit == null)
			exhibit = findArticle(id);
		return exhibit;
	}

	// Entries that picture notes (gallery files "<type>_<key>_<time>.jpg") belong to.
	public BaseEntry findExhibitorEntry(String key) {
		return findExhibitorByKey(key);
	}

	public BaseEntry findAboutEntry(String id) {
		return findArticle(id);
	}

	public BaseEntry findVoucherEntry(String id) {
		return getProduct(id);
	}

	public BaseEntry findSettingsEntry(String id) {
		return getVehicle(id);
	}

	public BaseEntry findHelpEntry(String id) {
		return (BaseEntry) findExhibit(id);
	}

	public Cursor queryProducts(String companyId) {
		return query("select * from PRODUKTE where FIRMA_ID = ? order by S_ORDER", companyId);
	}

	/** The visible products of a company, for the product search. */
	public Cursor querySearchableProducts(String companyId) {
		// A product whose FLAGS has bit 256 set is left out; FLAGS 257 is excluded, FLAGS 1 is
		// kept.
		return query("select * from PRODUKTE where FIRMA_ID = ? and (FLAGS is null or (FLAGS & 256) = 0) order by S_ORDER",
				companyId);
	}

	/** The child company of a company that belongs to a theme, or the company itself. */
	public String findCompanyId(String companyId, String themeId) {
		// Looks for a child of the company (PARENT_ID) assigned to the theme; the first such row
		// wins. When no child matches, the company's own id is returned.
		String id = queryString("select FIRMEN.ID from FIRMEN, FIRMEN_THEMEN_REL where FIRMEN.PARENT_ID = ?"
				+ " and FIRMEN_THEMEN_REL.FIRMA_ID = FIRMEN.ID and FIRMEN_THEMEN_REL.THEMA_ID = ?", companyId, themeId);
		return id != null ? id : companyId;
	}

	public String getAssignment(String companyId, String themeId) {
		return findCompanyId(companyId, themeId);
	}

	public List getBrands(String companyId) {
		Cursor c = query("select * from MARKEN where FIRMA_ID = ? order by S_ORDER", companyId);
		List list = new ArrayList();
		if (c != null) {
			while (c.moveToNext())
				list.add(Brand.fromCursor(c));
			c.close();
		}
		return list;
	}

	/** Social links (columns S_TYP, S_URL) of a company ("F") or person ("P"). */
	public Cursor querySocialLinks(String ownerId, String ownerType) {
		return query("select * from SOZIALE_LINKS where REF_ID = ? and REF_TYP = ? order by S_ORDER", ownerId, ownerType);
	}

	public Cursor queryRows(String ownerId, String ownerType) {
		return querySocialLinks(ownerId, ownerType);
	}

	public List getBeaconConfigs() {
		Cursor c = query("select * from BEACONS");
		List list = new ArrayList();
		if (c != null) {
			while (c.moveToNext())
				list.add(ExhibitItem.fromCursor(c));
			c.close();
		}
		return list;
	}

	// ---------------------------------------------------------------- categories (THEMEN)

	private List loadCategories(String sql, String... args) {
		Cursor c = query(sql, args);
		List list = new ArrayList();
		if (c != null) {
			while (c.moveToNext())
				list.add(Category.fromCursor(c));
			c.close();
		}
		return list;
	}

	public Category getCategory(String id) {
		List list = loadCategories("select * from THEMEN where ID = ?", id);
		return list.isEmpty() ? null : (Category) list.get(0);
	}

	public List getCategories(List ids) {
		// A null or empty id list returns a new empty list without running a query.
		if (ids == null || ids.isEmpty())
			return new ArrayList();
		SqlQuery q = new SqlBuilder().selectExpr("*").fromTable("THEMEN").where().columnIn("THEMEN", "ID", ids)
				.orderByColumn("THEMEN", "S_ORDER").build();
		return loadCategories(q.getSql(), q.getArgs());
	}

	/** The themes a company, product or vehicle is assigned to. */
	public List getCategories(String id) {
		// The id is bound three times. The union merges theme ids from the company, product and
		// vehicle relations, so a theme found in more than one relation appears once.
		return loadCategories("select * from THEMEN where ID in (select THEMA_ID from FIRMEN_THEMEN_REL where FIRMA_ID = ?"
				+ " union select THEMA_ID from PRODUKTE_THEMEN_REL where PRODUKT_ID = ?"
				+ " union select THEMA_ID from FAHRZEUGE_THEMEN_REL where FAHRZEUG_ID = ?) order by S_ORDER", id, id, id);
	}

	/** The themes of a company's child companies that the company itself lacks. */
	public List getInheritedCategories(Company company) {
		String id = company.getId();
		// Themes of the direct children of the company (PARENT_ID = id), minus the themes assigned
		// to the company itself.
		return loadCategories("select * from THEMEN where ID in (select THEMA_ID from FIRMEN_THEMEN_REL where FIRMA_ID in"
				+ " (select ID from FIRMEN where PARENT_ID = ?)) and ID not in (select THEMA_ID from FIRMEN_THEMEN_REL"
				+ " where FIRMA_ID = ?) order by S_ORDER", id, id);
	}

	/** The themes of a company's products. */
	public List getCompanyCategories(String companyId) {
		return loadCategories("select * from THEMEN where ID in (select THEMA_ID from PRODUKTE_THEMEN_REL where PRODUKT_ID in"
				+ " (select ID from PRODUKTE where FIRMA_ID = ?)) order by S_ORDER", companyId);
	}

	public List getMerchandise(Product product) {
		return loadCategories("select * from THEMEN where ID in (select THEMA_ID from PRODUKTE_THEMEN_REL where PRODUKT_ID = ?)"
				+ " order by S_ORDER", product.getId());
	}

	public List getVehicleMerchandise(VehicleCategory vehicle) {
		return loadCategories("select * from THEMEN where ID in (select THEMA_ID from FAHRZEUGE_THEMEN_REL where FAHRZEUG_ID = ?)"
				+ " order by S_ORDER", vehicle.getId());
	}
}

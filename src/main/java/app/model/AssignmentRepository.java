/*
 * Maps an entity class to a freshly built repository or query object, either the one over all
 * entities or the one over the visitor's favourites, and resolves ids, keys, codes and names to
 * entities by trying sources in a fixed order where the first hit wins. The list methods run SQL
 * built with SqlBuilder against Database.getInstance, read every row of the cursor into a list and
 * close it; a null cursor yields an empty list or a null result. Nothing is cached: each call
 * builds new query objects and queries again.
 */
package app.model;

import android.database.Cursor;

import app.agenda.AppointmentStore;
import app.agenda.FavouritesProvider;
import app.agenda.Lecture;
import app.agenda.LectureByFirmQuery;
import app.agenda.LectureQuery;
import app.agenda.LectureTypeQuery;
import app.agenda.PrivateTalk;
import app.agenda.TopicGroup;
import app.book.BookInfo;
import app.book.BookInfoQuery;
import app.bookmark.Bookmark;
import app.bookmark.BookmarkQuery;
import app.brand.BrandEntity;
import app.brand.BrandQuery;
import app.brand.BrandsQuery;
import app.company.CompaniesByNameQuery;
import app.company.Company;
import app.company.CompanyQuery;
import app.company.CompanyRepository;
import app.contacts.Appointment;
import app.contacts.AppointmentQuery;
import app.contacts.Contact;
import app.db.CursorHelper;
import app.db.Database;
import app.db.SqlBuilder;
import app.db.SqlQuery;
import app.db.query.CatalogItem;
import app.db.query.MapElement;
import app.db.query.MapInfo;
import app.db.query.MapQuery;
import app.db.query.NodesByIdsQuery;
import app.db.query.Stand;
import app.db.query.StandQuery;
import app.download.Download;
import app.download.FileItem;
import app.download.FileItemRepository;
import app.entity.Theme;
import app.entity.RootThemeQuery;
import app.entity.ThemeQuery;
import app.exhibit.Entry;
import app.group.AllGroupsQuery;
import app.group.Group;
import app.group.GroupQuery;
import app.image.ImageEntity;
import app.image.PoiTypeQuery;
import app.job.AllJobs;
import app.job.Job;
import app.job.JobQuery;
import app.link.ActionLink;
import app.news.KeyedNewsQuery;
import app.news.NewsItem;
import app.news.NewsQuery;
import app.oauth.SyncManager;
import app.product.AllProducts;
import app.product.ProductEntity;
import app.product.ProductsQuery;
import app.vehicle.Vehicle;
import app.vehicle.VehicleRepository;
import app.vehicle.VehicleTable;

import contacts.LectureMembers;
import contacts.Person;
import contacts.PersonQuery;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Iterator;
import java.util.List;

/**
 * Looks entities of the content and favourites databases up by id, key or name, and hands out the repository
 * of each entity class: the full one (forClass, getRepository) or the favourites one (findRepository,
 * repositoryFor).
 */
public abstract class AssignmentRepository {

    // ---------------------------------------------------------------- repositories

    /** The repository of all entities of a class (also for single lookups with details), or null. */
    public static Repository forClass(Class entityClass) {
        // A new repository is built on each call. Classes not listed, PrivateTalk among them,
        // yield null, so a caller must check the result unless its class is listed.
        if (entityClass == Company.class) return new CompanyRepository();
        if (entityClass == Lecture.class) return new LectureQuery();
        if (entityClass == Theme.class) return new ThemeQuery();
        if (entityClass == Vehicle.class) return new VehicleTable();
        if (entityClass == ProductEntity.class) return new AllProducts();
        if (entityClass == Job.class) return new AllJobs();
        if (entityClass == Group.class) return new AllGroupsQuery();
        if (entityClass == BrandEntity.class) return new BrandQuery();
        if (entityClass == NewsItem.class) return new NewsQuery();
        if (entityClass == Person.class) return new PersonQuery();
        if (entityClass == ImageEntity.class) return new PoiTypeQuery();
        if (entityClass == Stand.class) return new StandQuery();
        if (entityClass == Bookmark.class) return new BookmarkQuery();
        if (entityClass == FileItem.class) return new FileItemRepository();
        if (entityClass == BookInfo.class) return new BookInfoQuery();
        if (entityClass == Appointment.class) return new AppointmentQuery();
        return null;
    }

    public static Repository getRepository(Class entityClass) {
        return forClass(entityClass);
    }

    /** The repository of the favourite entities of a class, in the visitor's order, or null. */
    public static Repository findRepository(Class entityClass) {
        // Favourites repositories are checked first; Stand, ImageEntity, Appointment and any
        // unknown class fall through to forClass, which may still return null.
        if (entityClass == Company.class) return new CompanyQuery();
        // Lectures and private talks share one FavouritesProvider.
        if (entityClass == Lecture.class || entityClass == PrivateTalk.class) return new FavouritesProvider();
        if (entityClass == Vehicle.class) return new VehicleRepository();
        if (entityClass == ProductEntity.class) return new ProductsQuery();
        if (entityClass == Job.class) return new JobQuery();
        if (entityClass == Group.class) return new GroupQuery();
        if (entityClass == BrandEntity.class) return new BrandsQuery();
        if (entityClass == NewsItem.class) return new NewsQuery();
        // The qualified name picks the contacts FavouritesProvider, not the agenda one imported
        // above.
        if (entityClass == Person.class) return new contacts.FavouritesProvider();
        if (entityClass == Theme.class) return new RootThemeQuery(null);
        if (entityClass == Bookmark.class) return new BookmarkQuery();
        if (entityClass == FileItem.class) return new FileItemRepository();
        if (entityClass == BookInfo.class) return new BookInfoQuery();
        return forClass(entityClass);
    }

    public static Repository repositoryFor(Class entityClass) {
        return findRepository(entityClass);
    }

    // ---------------------------------------------------------------- lookups by id, key, code, name

    private static final Class[] LOOKUP_ORDER = {Lecture.class, Company.class, Theme.class, ProductEntity.class,
            Vehicle.class, Job.class, BrandEntity.class, Group.class, NewsItem.class, Person.class};

    /** The entity with this id, whatever its class, or null. */
    public static <T extends Item> T findById(String id) {
        // A null id returns null before any query runs.
        if (id == null)
            return null;
        // Every class in LOOKUP_ORDER has an entry in forClass, so no null repository is reached
        // here. Classes are tried in that order and the first hit wins: an id present as both a
        // lecture and a company yields the lecture, and an unknown id costs ten lookups.
        for (Class entityClass : LOOKUP_ORDER) {
            // DETAIL mode loads the full entity.
            Item item = forClass(entityClass).findById(ViewMode.DETAIL, id);
            // The cast to T is unchecked; a caller expecting another type gets a
            // ClassCastException at its own assignment, as findSelfieEntity would for an item that
            // is not a FlaggedEntity.
            if (item != null)
                return (T) item;
        }
        return null;
    }

    /** The agenda entry (lecture, private appointment or company appointment) or other entity with this key. */
    public static <T extends Item> T findByKey(String key) {
        if (key == null)
            return null;
        // Sources are tried in order: lecture, private talk from SyncManager, company appointment
        // from AppointmentStore, then every class in LOOKUP_ORDER through findById.
        Item item = findLecture(key);
        if (item == null)
            item = SyncManager.getInstance().getPrivateTalk(key);
        if (item == null)
            item = AppointmentStore.getInstance().findById(key);
        if (item == null)
            item = findById(key);
        return (T) item;
    }

    /** The company or product whose persistent id is this code. */
    public static <T extends Item> T findByCode(String code) {
        // One union query covers companies and products by PERSISTENTE_ID, so the code is bound
        // twice, once per select.
        Cursor cursor = Database.getInstance().rawQuery(
                "select ID from FIRMEN where PERSISTENTE_ID = ? union select ID from PRODUKTE where PERSISTENTE_ID = ?",
                new String[]{code, code});
        String id = null;
        if (cursor != null) {
            // Only the first row is read.
            if (cursor.moveToFirst())
                id = cursor.getString(0);
            cursor.close();
        }
        // With no matching row the code itself is tried as an id: findByCode("123") with no
        // PERSISTENTE_ID 123 becomes findById("123").
        return findById(id != null ? id : code);
    }

    /** The company, lecture or product with this name. */
    public static <T extends Item> T findByName(String name) {
        // Company name first, then lecture title, then product title; the first hit wins.
        Item item = findCompanyByName(name);
        if (item == null)
            item = findByColumn("VORTRAEGE", "TITEL", name);
        if (item == null)
            item = findByColumn("PRODUKTE", "TITEL", name);
        return (T) item;
    }

    private static Item findByColumn(String table, String column, String value) {
        // A parameterised equality query on the given table and column that reads only ID.
        SqlQuery query = new SqlBuilder().selectExpr("ID").fromTable(table).where().columnEquals(table, column, value).build();
        Cursor cursor = Database.getInstance().rawQuery(query.getSql(), query.getArgs());
        String id = null;
        if (cursor != null) {
            if (cursor.moveToFirst())
                id = cursor.getString(0);
            cursor.close();
        }
        // The id goes through findById across all classes, so an id found in PRODUKTE is tried as
        // a lecture, company and theme before as a product.
        return id != null ? findById(id) : null;
    }

    /**
     * Single lookups differ in ViewMode: company, lecture, product, job and getPerson load DETAIL,
     * while appointment, theme, contact, stand, catalog and map lookups load LIST.
     */
    public static Company findCompany(String id) {
        return (Company) new CompanyRepository().findById(ViewMode.DETAIL, id);
    }

    public static Company findCompanyByName(String name) {
        return (Company) RepositoryUtils.loadFirst(new CompaniesByNameQuery(name), ViewMode.DETAIL);
    }

    public static Lecture findLecture(String id) {
        return (Lecture) new LectureQuery().findById(ViewMode.DETAIL, id);
    }

    public static Lecture findLectureById(String id) {
        return findLecture(id);
    }

    public static PrivateTalk findPrivateTalk(String id) {
        // Private talks come from SyncManager, not from a query here.
        return SyncManager.getInstance().getPrivateTalk(id);
    }

    public static Appointment findAppointment(String id) {
        return (Appointment) new AppointmentQuery().findById(ViewMode.LIST, id);
    }

    public static ProductEntity findProduct(String id) {
        return (ProductEntity) new AllProducts().findById(ViewMode.DETAIL, id);
    }

    public static Theme findTheme(String id) {
        return (Theme) new ThemeQuery().findById(ViewMode.LIST, id);
    }

    public static Theme getTheme(String id) {
        return findTheme(id);
    }

    public static List getChildThemes(String parentId) {
        return new ThemeQuery(parentId).load(ViewMode.LIST);
    }

    public static Job getJob(String id) {
        return (Job) new AllJobs().findById(ViewMode.DETAIL, id);
    }

    /**
     * Same query as getPerson, in LIST instead of DETAIL mode.
     */
    public static Person findContact(String id) {
        return (Person) new PersonQuery().findById(ViewMode.LIST, id);
    }

    public static Person getPerson(String id) {
        return (Person) new PersonQuery().findById(ViewMode.DETAIL, id);
    }

    public static Stand findStand(String id) {
        return (Stand) new StandQuery().findById(ViewMode.LIST, id);
    }

    // The stand of a map element: the route planner knows a stop's place by its map element (JsCommandBuilder.getDestinations)
    public static Stand findStandById(String id) {
        // Takes the first stand StandElementsQuery returns for the element id.
        return (Stand) RepositoryUtils.loadFirst(new app.db.query.StandElementsQuery(id), ViewMode.LIST);
    }

    public static CatalogItem findCatalogItem(String nodeId) {
        // The query is limited to the one node id and then asked for that same id.
        return (CatalogItem) new NodesByIdsQuery(Collections.singletonList(nodeId)).findById(ViewMode.LIST, nodeId);
    }

    public static MapElement findElement(String id) {
        // A null id returns null without building a query; elements and map infos both come from
        // MapQuery, and the cast decides the type.
        return id == null ? null : (MapElement) new MapQuery().findById(ViewMode.LIST, id);
    }

    public static MapInfo getMapInfo(String mapId) {
        return mapId == null ? null : (MapInfo) new MapQuery().findById(ViewMode.LIST, mapId);
    }

    /** The lecture type (VORTRAGS_TYPEN row) a lecture belongs to. */
    public static TopicGroup getTrack(String typeId) {
        return (TopicGroup) new LectureTypeQuery().findById(ViewMode.LIST, typeId);
    }

    // Entries that picture notes (gallery files "<type>_<key>_<time>.jpg") belong to.
    public static FlaggedEntity findProductsEntity(String id) {
        // The three picture-note lookups differ in reach: products only here, any class in
        // LOOKUP_ORDER in findSelfieEntity, and agenda entries as well in findRoutePlannerEntity.
        return findProduct(id);
    }

    public static FlaggedEntity findSelfieEntity(String id) {
        return findById(id);
    }

    public static FlaggedEntity findRoutePlannerEntity(String id) {
        return findByKey(id);
    }

    // ---------------------------------------------------------------- lists

    /** All lectures of the agenda (favourite lectures, private and company appointments). */
    public static List loadAll() {
        // Same provider as getAllLectures, in LIST instead of DETAIL mode.
        return new FavouritesProvider().load(ViewMode.LIST);
    }

    /** The favourite lectures, with their details. */
    public static List getAllLectures() {
        return new FavouritesProvider().load(ViewMode.DETAIL);
    }

    /** The favourite networkers. */
    public static List getContacts() {
        // An anonymous subclass sets networkersOnly in its initializer, so the flag is in place
        // before load runs.
        contacts.FavouritesProvider provider = new contacts.FavouritesProvider() {
            {
                networkersOnly = true;
            }
        };
        List list = new ArrayList();
        // Only Contact items are kept; anything else the provider returns is dropped.
        for (Object item : provider.load(ViewMode.LIST)) {
            if (item instanceof Contact)
                list.add(item);
        }
        return list;
    }

    public static List getPersonsForLecture(String lectureId) {
        return new LectureMembers(lectureId).load(ViewMode.LIST);
    }

    public static List findSpeakers(String lectureId) {
        return getPersonsForLecture(lectureId);
    }

    /** The themes of a lecture. */
    public static List findSectionsOf(String lectureId) {
        // Reads the theme ids linked to the lecture from VORTRAEGE_THEMEN_REL, then loads them all
        // with one ThemeQuery.
        SqlQuery query = new SqlBuilder().selectExpr("THEMA_ID").fromTable("VORTRAEGE_THEMEN_REL").where()
                .columnEquals("VORTRAEGE_THEMEN_REL", "VORTRAG_ID", lectureId).build();
        List ids = loadIds(query);
        // An empty id list returns a new empty list without running ThemeQuery.
        return ids.isEmpty() ? new ArrayList() : new ThemeQuery(ids).load(ViewMode.LIST);
    }

    /** The titles of the themes a networker offers or searches. */
    public static List sectionsFor(Contact contact) {
        List list = new ArrayList();
        // Keys of contact.themes are theme ids; ids with no theme are skipped, and the order
        // follows the map's key order.
        for (Iterator it = contact.themes.keySet().iterator(); it.hasNext(); ) {
            Theme theme = findTheme((String) it.next());
            if (theme != null)
                list.add(theme.getTitleText());
        }
        return list;
    }

    public static List loadByCompany(String companyId) {
        // Selects JobQuery's columns so that Job.loadFromCursor finds the columns it reads,
        // ordered by S_ORDER.
        SqlQuery query = new SqlBuilder().selectExpr(JobQuery.COLUMNS).fromTable("JOBS").where()
                .columnEquals("JOBS", "FIRMA_ID", companyId).orderByColumn("JOBS", "S_ORDER").build();
        Cursor cursor = Database.getInstance().rawQuery(query.getSql(), query.getArgs());
        List list = new ArrayList();
        if (cursor != null) {
            // Each row fills a new Job.
            while (cursor.moveToNext())
                list.add(new Job().loadFromCursor(cursor));
            cursor.close();
        }
        return list;
    }

    public static List loadLectures(String companyId) {
        return new LectureByFirmQuery(companyId).load(ViewMode.LIST);
    }

    /** The press informations of a company. */
    public static List loadRelated(String companyId) {
        return new KeyedNewsQuery(companyId).load(ViewMode.LIST);
    }

    /** The assignments (ZUORDNUNGEN rows: title and id) of a company. */
    public static List loadBrandsFor(String companyId) {
        SqlQuery query = new SqlBuilder().selectExpr("*").fromTable("ZUORDNUNGEN").where()
                .columnEquals("ZUORDNUNGEN", "FIRMA_ID", companyId).orderByColumn("ZUORDNUNGEN", "S_ORDER").build();
        return loadPairs(query);
    }

    /** All assignments (ZUORDNUNGEN rows: title and id). */
    public static List getAll() {
        // Same as loadBrandsFor without the company filter.
        return loadPairs(new SqlBuilder().selectExpr("*").fromTable("ZUORDNUNGEN").orderByColumn("ZUORDNUNGEN", "S_ORDER").build());
    }

    private static List loadPairs(SqlQuery query) {
        Cursor cursor = Database.getInstance().rawQuery(query.getSql(), query.getArgs());
        List list = new ArrayList();
        if (cursor != null) {
            while (cursor.moveToNext())
                list.add(new PairItem(CursorHelper.getString(cursor, "TITEL", ""), CursorHelper.getString(cursor, "ID", "")));
            cursor.close();
        }
        return list;
    }

    /**
     * Collects the first column of every row as a string, in cursor order.
     */
    private static List loadIds(SqlQuery query) {
        Cursor cursor = Database.getInstance().rawQuery(query.getSql(), query.getArgs());
        List list = new ArrayList();
        if (cursor != null) {
            while (cursor.moveToNext())
                list.add(cursor.getString(0));
            cursor.close();
        }
        return list;
    }

    /** The links (LINKS rows) of an entry's detail page. */
    public static List getLinks(Entry entry) {
        // Rows whose REF_ID is the entry's id, in S_ORDER order, each turned into an ActionLink.
        SqlQuery query = new SqlBuilder().selectExpr("*").fromTable("LINKS").where()
                .columnEquals("LINKS", "REF_ID", entry.getId()).orderByColumn("LINKS", "S_ORDER").build();
        Cursor cursor = Database.getInstance().rawQuery(query.getSql(), query.getArgs());
        List list = new ArrayList();
        if (cursor != null) {
            while (cursor.moveToNext())
                list.add(ActionLink.fromCursor(cursor));
            cursor.close();
        }
        return list;
    }

    /** The documents (EXTERNE_RESSOURCEN rows) offered on the page of a lecture, product or vehicle. */
    public static List findDownloads(String ownerId) {
        // Same pattern over EXTERNE_RESSOURCEN keyed by the owner's id, each row read with
        // Download.fromCursor.
        SqlQuery query = new SqlBuilder().selectExpr("*").fromTable("EXTERNE_RESSOURCEN").where()
                .columnEquals("EXTERNE_RESSOURCEN", "REF_ID", ownerId).orderByColumn("EXTERNE_RESSOURCEN", "S_ORDER").build();
        Cursor cursor = Database.getInstance().rawQuery(query.getSql(), query.getArgs());
        List list = new ArrayList();
        if (cursor != null) {
            while (cursor.moveToNext())
                list.add(Download.fromCursor(cursor));
            cursor.close();
        }
        return list;
    }

    public static List getProductAssignments(String productId) {
        // A product's assignments are its documents; getVehicleAssignments does the same for
        // vehicles.
        return findDownloads(productId);
    }

    public static List getVehicleAssignments(String vehicleId) {
        return findDownloads(vehicleId);
    }
}

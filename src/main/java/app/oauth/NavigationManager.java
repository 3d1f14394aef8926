/*
 * Keeps one shared navigation state for the map screens: a current point, a destination, an
 * optional ImageEntity target, and a route path of RouteNode entries. startRoute submits
 * computeRoute to the app's thread pool, and computeRoute picks a planner for the mode. The result
 * is posted to the main looper, where applyRoute stores it through setPathInternal and notifies
 * each registered NavigationListener. advance, rewindSegment and skipToPoi move the current point
 * along the path by index, and isSameSegment groups nodes into segments. Favourites and stand
 * lists are built as ItemIndex trees, and onResponse updates the favourites from sync callbacks.
 */
package app.oauth;

import android.graphics.PointF;
import android.location.Location;
import android.net.Uri;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;

import app.company.Company;
import app.db.query.Answer;
import app.db.query.AnswerQuery;
import app.db.query.CatalogItem;
import app.db.query.ElementQuery;
import app.db.query.FavouritesQuery;
import app.db.query.MapElement;
import app.db.query.MapElementQuery;
import app.db.query.MapQuery;
import app.db.query.Stand;
import app.db.query.StandQuery;
import app.db.query.TypedQuery;
import app.featureconfig.AppLog;
import app.featureconfig.FeatureConfig;
import app.model.BaseEntity;
import app.model.Repository;
import app.model.RepositoryUtils;
import app.model.ViewMode;
import app.route.BestRouteFinder;
import app.route.RouteNode;
import app.route.RoutePlanner;
import app.util.AnalyticsTracker;
import app.mapview.GeoMath;
import app.util.AppUris;

import de.teldatix.android.eyeguidecf.EyeGuideCFApp;

import app.map.MapProjection;

import app.model.AssignmentRepository;

import app.product.ProductEntity;

import app.image.ImageEntity;
import app.image.ImageEntityQuery;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.concurrent.Future;

/**
 * Singleton reached through getInstance. computeRoute, applyRoute, updateGpsPoint, setCurrentPoint
 * and getNavigationPoint are synchronized on the instance; the other methods are not.
 */
public final class NavigationManager implements RequestCallback {
    /**
     * Maps each Answer added by addStands to the stand id it was loaded for. It is replaced on
     * every addStands call and read by getStandName.
     */
    private HashMap standNames;

    /**
     * Selects the list that setList and getList work on; NONE makes setList do nothing and getList
     * return null.
     */
    public enum ListKind {
        NONE, STAND, FAVOURITES, THEME
    }


    /**
     * Ein Wegpunkt innerhalb der Navigation.
     */
    public final class NavigationPoint {
        /**
         * Der Index innerhalb des Pfades
         */
        int index;
        /**
         * Geographic position, fixed at construction.
         */
        final Location location;
        /**
         * Element looked up from the element id; it may be null, and then ancestors is empty.
         */
        final MapElement node;

        /**
         * Title priority: custom title, then the Stand title, then the catalog item's title if
         * non-empty, then the fallback, else an empty string. For example, a point from
         * createNodePoint has poi set, so it shows the stand title unless setCustomTitle was
         * called, as computeRoute does for POI destinations.
         */
        public String getTitle() {
            if (!TextUtils.isEmpty(customTitle)) {
                return customTitle;
            }
            if (poi != null) {
                return poi.getTitle();
            }
            if(stand != null){
                String name = stand.getTitle();
                if(!TextUtils.isEmpty(name)){
                    return name;
                }
            }
            if (!TextUtils.isEmpty(fallbackTitle)) {
                return fallbackTitle;
            }
            return "";
        }

        public  BaseEntity getItem(){
            return item;
        }

        /**
         * Set through setCustomTitle and takes precedence over every other title source.
         */
        private String customTitle;
        /**
         * Entity shown for the point. The CatalogItem constructor sets it to that item;
         * setDestinationWithTitle replaces it with a Company.
         */
        BaseEntity item;
        public Location getLocation() {
            return location;
        }

        public MapElement getNode() {
            return node;
        }

        public int getIndex() {
            return index;
        }

        /**
         * Used only when no other title source gives a value; setPathInternal sets it on the GPS
         * origin.
         */
        private String fallbackTitle;

        /**
         * Next and previous are linked only by selectPathIndex, so points built elsewhere return
         * null here, as do the path ends.
         */
        public Location getNextLocation() {
            return next != null ? next.location : null;
        }

        public Location getPreviousLocation() {
            return previous != null ? previous.location : null;
        }

        public Stand getPoi() {
            return poi;
        }

        private NavigationPoint next;
        private NavigationPoint previous;
        /**
         * Stand loaded by id when the location constructor gets a non-empty stand id; null in
         * every other case.
         */
        final Stand poi;
        /**
         * First Answer loaded for the same stand id, or null.
         */
        final Answer pathNode;
        /**
         * Set only by the CatalogItem constructor.
         */
        final CatalogItem stand;
        /**
         * The node followed by its parent chain, built once at construction.
         */
        final List ancestors;
        /**
         * Wall-clock milliseconds at construction; isStale compares it with the age limits.
         */
        private long createdAt;

        public long getCreatedAt() {
            return createdAt;
        }

        /**
         * Matches by id with a linear scan. Because collectAncestors includes the start node, this
         * is also true for the point's own node.
         */
        public boolean hasAncestor(MapElement element) {
            for (MapElement a : (List<MapElement>) ancestors) {
                if (a.getId().equals(element.getId())) {
                    return true;
                }
            }
            return false;
        }



        /**
         * Follows parent ids through AssignmentRepository.findElement until a lookup gives null.
         * The start node comes first, and a null start gives an empty list.
         */
        private List collectAncestors(MapElement node) {
            List result = new ArrayList();
            MapElement check = node;
            while (check != null) {
                result.add(check);
                check = AssignmentRepository.findElement(check.getParentId());
            }
            return result;
        }

        /**
         * Builds a point from a catalog entry. Index -1 marks it as not on the path; poi and
         * pathNode stay null, so getTitle falls through to the catalog title.
         */
        private NavigationPoint(CatalogItem item) {
            location = item.getLocation();
            node = AssignmentRepository.findElement(item.getElementId());
            ancestors = collectAncestors(node);
            index = -1;
            poi = null;
            pathNode = null;
            stand = item;
            this.item = item;
            createdAt = System.currentTimeMillis();
        }

        public void setCustomTitle(String newTitle){
            customTitle = newTitle;
        }

        public void setFallbackTitle(String title){
            fallbackTitle = title;
        }

        /**
         * Builds a point from an explicit location. elementId resolves the map node, and the stand
         * id is optional.
         */
        private NavigationPoint(Location newLocation, String standxyz, String elementId) {
            location = newLocation;
            node = AssignmentRepository.findElement(elementId);
            ancestors = collectAncestors(node);
            index = -1;
            // A null or empty stand id leaves poi and pathNode null.
            if (!TextUtils.isEmpty(standxyz)) {
                poi = (Stand) new StandQuery().findById(ViewMode.LIST, standxyz);
                pathNode = (Answer) RepositoryUtils.loadFirst(new AnswerQuery(standxyz), ViewMode.LIST);
            } else {
                pathNode = null;
                poi = null;
            }
            stand = null;
            createdAt = System.currentTimeMillis();
        }

        public void setItem(BaseEntity entity) {
            item = entity;
        }

        /**
         * Position in the manager's path; it stays -1 until set.
         */
        protected void setIndex(int newIndex){
            index = newIndex;
        }

        public void setNext(NavigationPoint point){
            next = point;
        }

        public void setPrevious(NavigationPoint point){
            previous = point;
        }


    }

    /**
     * Callbacks fired by the manager. onRouteComputed runs from the main-looper post in
     * computeRoute; onGpsLocation runs on the thread that calls updateGpsPoint.
     */
    public interface NavigationListener {



        /**
         * Sent only when the GPS point is not stale and no recalc or reroute is pending.
         */
        void onGpsLocation(NavigationPoint newPoint);

        /**
         * Liste wurde aktualisiert
         */
        void onListUpdated(ListKind kind);

        /**
         * Sent from onResponse when the company count is 0 or 1.
         */
        void onListInvalidated(ListKind kind);

        /**
         * Route berechnet
         */
        void onRouteComputed();

        /**
         * Route zurueckgesetzt
         */
        void onRouteReset();

        /**
         * Sent by selectPathIndex after the current point has been replaced.
         */
        void onPointSelected(NavigationPoint selectedPoint);
    }

    /**
     * Set only when setPathInternal accepts a path; cleared at the start of every setPathInternal
     * call and by reset.
     */
    private boolean hasRoute;
    /**
     * RouteNode list from start (index 0) to end. Each cost acts as the remaining distance to the
     * end: getPathDistance takes index 0's cost as the total, isSameSegment uses the difference
     * between neighbours as a step length, and appendPath shifts costs that way.
     */
    private ArrayList path;
    /**
     * ImageEntity target. When set, computeRoute uses BestRouteFinder to choose a stand;
     * setDestinationWithTitle and reset clear it.
     */
    private ImageEntity poi;
    private NavigationPoint destination;
    private ItemIndex favourites;
    /**
     * Map element loaded with MapQuery("-1", null) at construction; null if the query returns
     * nothing.
     */
    private final MapElement rootNode;
    /**
     * Created on the first getInstance call.
     */
    private static NavigationManager instance;
    private boolean paused;
    /**
     * Bounds of the root map, or null when there is no root; isInRootRegion is then false.
     */
    private final MapProjection rootBounds;
    /**
     * Shared by the STAND and THEME lists. Its owner is either the stand id list or the theme
     * string, and that decides whether the list is rebuilt.
     */
    private ItemIndex standList;
    /**
     * A HashSet, so adding an equal listener twice registers it once.
     */
    private HashSet listeners;
    /**
     * Set by markRouteStart or requestRecalc, and cleared when a path is accepted or by
     * clearRefreshFlags. While either flag is set, updateGpsPoint does not notify listeners.
     */
    private boolean recalcRequested;
    private boolean rerouteRequested;
    private ArrayList alternatives;

    /**
     * While the current point is younger than 30 s, the GPS point counts as stale, so a freshly
     * chosen point is not overridden.
     */
    private static long minAgeMillis = 30 * 1000;
    /**
     * A GPS fix older than 5 minutes counts as stale.
     */
    private static long maxAgeMillis = 5 * 60 * 1000;
    /**
     * Stored by setGpsLocation and passed to RoutePlanner in the GPS branch.
     */
    private String provider;
    /**
     * Region id to MapProjection, searched by findRegionAt.
     */
    private HashMap regions;
    /**
     * ImageEntity by id. A second entity with the same id replaces the first.
     */
    HashMap poiById = new HashMap();
    private double bearing;
    private NavigationPoint current;

    /**
     * Appends a following leg. Every existing cost is raised by the leg's first cost, and the
     * leg's first node is dropped because it repeats the path's last node. Example: path costs
     * [10,4,0] and leg [6,2,0] become [16,10,6] plus [2,0], giving [16,10,6,2,0]. The leg must not
     * be empty.
     */
    public static void appendPath(ArrayList path, ArrayList node) {
        double offset = ((RouteNode) node.get(0)).getCost();
        for (int i = 0, n = path.size(); i < n; i++) {
            RouteNode c = (RouteNode) path.get(i);
            c.setCost(c.getCost() + offset);
        }
        path.addAll(node.subList(1, node.size()));
    }

    private double routeDistance;

    private NavigationPoint gpsPoint;

    /**
     * Below 50 m the value rounds to whole metres; from 50 m up it rounds to the nearest multiple
     * of 5. Example: 12.4 gives 12, and 123.7 gives round(24.74)=25, so 125.
     */
    public static int roundDistance(double mt) {
        return (int) (mt < 50 ? Math.round(mt) : Math.round(mt / 5) * 5);
    }

    /**
     * Needs both an Answer and a MapElement for the id and uses the first of each; otherwise it
     * returns null.
     */
    private NavigationPoint findPoint(String standxyz) {
        List items = new AnswerQuery(standxyz).load(ViewMode.LIST);
        List mapElements = new ElementQuery(standxyz).load(ViewMode.LIST);
        if (!items.isEmpty() && !mapElements.isEmpty()) {
            Answer item = (Answer) items.get(0);
            MapElement node = (MapElement) mapElements.get(0);
            return createNodePoint(item, node, standxyz);
        }
        return null;
    }

    /**
     * Private; only getInstance constructs it.
     */
    private NavigationManager() {
        List res = new MapQuery("-1", null).load(ViewMode.LIST);
        rootNode = (res != null && res.size() > 0) ? (MapElement) res.get(0) : null;
        rootBounds = toBounds(rootNode);
        listeners = new HashSet();
    }




    /**
     * gpsPoint is replaced on every call, even when listeners are not told.
     */
    public synchronized void updateGpsPoint(double latitude, double longitude, String provider, float accy) {
        gpsPoint = createPoint(latitude, longitude, accy, provider);

        // Example: the current point was set 10 s ago, so the position is stale and no
        // onGpsLocation is sent.
        if (!isStale()) {
            if(!isRecalcRequested() && !isRerouteRequested()) {
                for (Object o : listeners) {
                    NavigationListener l = (NavigationListener) o;
                    l.onGpsLocation(gpsPoint);
                }
            }

        }

    }

    public void addPoi(ImageEntity poi) {
        poiById.put(poi.getId(), poi);
    }

    /**
     * cancel(false) does not interrupt a computeRoute that is already running, and computeRoute
     * posts its result regardless.
     */
    private void cancelTask() {
        if (routeTask != null) {
            routeTask.cancel(false);
        }
    }

    /**
     * Drops the path even when no task exists.
     */
    private void resetRoute() {
        cancelTask();
        path = null;
    }

    /**
     * Applies only while a current point exists; without one, GPS is never stale. With a current
     * point it is stale if there is no fix, the fix is older than maxAgeMillis, or the current
     * point is younger than minAgeMillis. Example: a 2-minute-old fix and a current point set 45 s
     * ago give not stale.
     */
    private boolean isStale() {
        if (current != null) {
            if (gpsPoint == null || (System.currentTimeMillis() - gpsPoint.getCreatedAt() > maxAgeMillis) || System.currentTimeMillis() - current.getCreatedAt() < minAgeMillis) {
                return true;
            }
        }
        return false;
    }

    /**
     * Set by startRoute and cleared in applyRoute; isTaskRunning checks it for null.
     */
    private Future routeTask;
    /**
     * Loads the Answer for an element's stand id in the ancestor walks.
     */
    private final MapElementQuery nodeSource = new MapElementQuery();
    /**
     * Loads map elements by id and lists all of them in populateList.
     */
    private final MapQuery pointSource = new MapQuery();

    /**
     * Runs on the main thread. A non-list result becomes null, which setPathInternal rejects.
     */
    private void onNavigationResult(Object o) {
        ArrayList res = o instanceof ArrayList ? (ArrayList) o : null;
        applyRoute(res);
    }

    /**
     * Runs on a pool thread. With an ImageEntity target it routes from the current stand to the
     * best stand for it. In GPS mode it plans from the last raw location to the destination's
     * stand. Otherwise it routes between the current and destination stands. The outcome, or null,
     * is always posted to the main looper.
     */
    private synchronized void computeRoute() {
        try {
            Handler handler = new Handler(Looper.getMainLooper());
            Object path = null;
            // Captured before planning so that applyRoute reports the point routing started from.
            origin = current;
            if (poi != null) {
                AppLog.logInfo("Start POI Navigation");

                try {
                    BestRouteFinder finder = new BestRouteFinder(current.poi, poi);
                    path = finder.findBestRoute(true, FeatureConfig.getNavigationType());
                    Answer stand = finder.getBestStand();
                    if(stand != null) {
                        // If findPoint fails, the point is rebuilt from the stand's own element,
                        // and the ImageEntity name becomes its title.
                        destination = findPoint(stand.getId());
                        if(destination == null){
                            MapElement element = (MapElement) new MapQuery().findById(ViewMode.LIST,stand.getElementId());
                            destination = createNodePoint(stand,element,stand.getId());
                            destination.customTitle = poi.getName();
                        }
                    }

                } catch (Exception e) {
                    AppLog.logUnknownThrowable(e);
                }
                // A POI route is reported only together with a destination.
                if (destination == null) {
                    path = null;
                }
            } else if (gpsMode && lastLocation != null && destination != null) {
                AppLog.logInfo("Start GPS Navigation");

                RoutePlanner planner = new RoutePlanner(lastLocation, destination.getPoi(), provider);
                path = planner.findRoute(true, FeatureConfig.getNavigationType());

            } else {
                AppLog.logInfo("Start default Navigation");
                if (current != null && destination != null) {
                    RoutePlanner planner = new RoutePlanner(current.getPoi(), destination.getPoi());
                    path = planner.findRoute(true, FeatureConfig.getNavigationType());
                }
            }
            // Copied to a final local so that the lambda can capture it.
            final Object res = path;
            // Posting makes applyRoute and the listener callbacks run on the main thread.
            handler.post(() -> onNavigationResult(res));
        } catch (Exception e) {
            AppLog.logInfo("exception " + e.getMessage());
            // A failure still posts null, so routeTask is cleared and listeners get
            // onRouteComputed.
            new Handler(Looper.getMainLooper()).post(() -> onNavigationResult(null));
        }
    }
    /**
     * Returns Void so that the method reference is submitted as a Callable.
     */
    private Void computeRouteTask() {
        computeRoute();
        return null;
    }
    /**
     * Records analytics, installs the path, clears routeTask and sends onRouteComputed, even when
     * no route was found.
     */
    private synchronized void applyRoute(Object o) {
        ArrayList res = o instanceof ArrayList ? (ArrayList) o : null;
        // Tracking
        AnalyticsTracker.getInstance().trackRouting(origin, destination);
        setPath(res);

        routeTask = null;
        for (Object l : listeners) {
            ((NavigationListener) l).onRouteComputed();
        }
    }

    /**
     * Builds a box from the node's min and max coordinates; null for a null node.
     */
    public static MapProjection toBounds(MapElement node) {
        if (node != null) {
            return new MapProjection(node.getMinX(), node.getMinY(), node.getMaxX(), node.getMaxY());
        }
        return null;
    }

    /**
     * A point from raw coordinates has no stand, so its title comes from the custom or fallback
     * title.
     */
    private NavigationPoint createPoint(double latitude, double longitude, float accuracy, String provider) {
        Location loc = new Location("EGCFMapManager");
        loc.setLatitude(latitude);
        loc.setLongitude(longitude);
        loc.setAccuracy(accuracy);
        return new NavigationPoint(loc, null, provider);
    }

    /**
     * Places the point at the centre of the stand's rectangle in the map's coordinate frame.
     * Example: x=100 and width=40 give 120, then toLatLng converts using the map's width, height
     * and scale.
     */
    private NavigationPoint createNodePoint(Answer item, MapElement node, String id) {
        double[] point = new double[]{0, 0};
        Location l = new Location("EGCFMapManager");
        GeoMath.toLatLng(item.getX() + item.getWidth() * 0.5f, item.getY() + item.getHeight() * 0.5f, point, node.getWidth(), node.getHeight(), node.getScale());
        l.setLatitude(point[0]);
        l.setLongitude(point[1]);
        return new NavigationPoint(l, id, node.getId());
    }

    /**
     * Uebernimmt eine Aenderung an den Favoriten in die Favoritenliste.
     * Liefert true, wenn die Aenderung ein Entfernen oder Hinzufuegen war.
     */
    private boolean refreshFavourites(String id, Class clz, Integer opcode) {
        // Opcode bits: 2 delete, 4 insert, 8 undelete. Delete and undelete are checked first and
        // both remove, so opcode 6 removes. The opcode is unboxed and must not be null.
        boolean isDelete = (opcode & 2) != 0;
        boolean isInsert = (opcode & 4) != 0;
        boolean isUndelete = (opcode & 8) != 0;
        if (isDelete || isUndelete) {
            // Each matching Answer is removed, and then parents with nothing left under them are
            // pruned.
            List items = new TypedQuery(id, clz).load(ViewMode.LIST);
            for (Object i : items) {
                Answer item = (Answer) i;
                favourites.removeItem(item);
                MapElement node = (MapElement) pointSource.findById(ViewMode.LIST, item.getElementId());
                removeAncestorsUntilKnown(favourites, node);
            }
            return true;
        } else if (isInsert) {
            List items = new TypedQuery(id, clz).load(ViewMode.LIST);
            for (Object i : items) {
                Answer item = (Answer) i;
                favourites.addItemTo(item.getElementId(), item, rootNode.isOpen());
                MapElement node = (MapElement) pointSource.findById(ViewMode.LIST, item.getElementId());
                addAncestors(favourites, node);
            }
            return true;
        }
        return false;
    }

    /**
     * Entfernt die Eltern-Elemente, bis eines noch als Schluessel in der Liste steht oder die Wurzel erreicht ist.
     */
    private void removeAncestorsUntilKnown(ItemIndex t, MapElement item) {
        // Walks up from the element, removing each element's stand Answer. It stops at the first
        // element whose id is still a key in the index, or at the root, so parents shared with
        // other entries stay.
        MapElement n = item;
        while (!t.hasKey(n.getId()) && !n.isRoot()) {
            Answer a = (Answer) nodeSource.findById(ViewMode.LIST, n.getStandId());
            t.removeItem(a);
            n = (MapElement) pointSource.findById(ViewMode.LIST, n.getParentId());
        }
    }


    /**
     * Adds the stand Answer of every element from the given one up to, but not including, the
     * root; a root element adds nothing.
     */
    private void addAncestors(ItemIndex t, MapElement item) {
        MapElement n = item;
        if (n.getId().equals(rootNode.getId())) {
            // Wurzelelement: nichts einzutragen
            return;
        }

        while (!n.isRoot()) {
            Answer a = (Answer) nodeSource.findById(ViewMode.LIST, n.getStandId());
            t.addItem(a);
            n = (MapElement) pointSource.findById(ViewMode.LIST, n.getParentId());
        }
    }

    /**
     * The first call constructs the instance and registers it once with SyncManager, so that
     * onResponse receives sync changes.
     */
    public static NavigationManager getInstance() {
        if (instance == null) {
            instance = new NavigationManager();
            SyncManager.getInstance().addListener(instance);
        }
        return instance;
    }

    public ArrayList getAlternatives() {
        return alternatives;
    }

    /**
     * Needs a path, a current point and an index in range; otherwise it returns false and changes
     * nothing. It builds the point and its neighbours, which are null at the path ends because
     * createPathPoint returns null. Then it makes that point current and sends onPointSelected.
     */
    private boolean selectPathIndex(int newIndex) {
        if (path != null && current != null && newIndex >= 0 && newIndex < path.size()) {
            RouteNode node = (RouteNode) path.get(newIndex);
            RouteNode next = path.size() > (newIndex + 1) ? (RouteNode) path.get(newIndex + 1) : null;
            RouteNode previous = newIndex > 0 ? (RouteNode) path.get(newIndex - 1) : null;
            NavigationPoint p = createPathPoint(node, newIndex);
            NavigationPoint pNext = createPathPoint(next, newIndex +1);
            NavigationPoint pPrev = createPathPoint(previous, newIndex -1);
            p.setNext(pNext);
            p.setPrevious(pPrev);
            setCurrentPoint(p);
            for (Object l : listeners) {
                ((NavigationListener) l).onPointSelected(p);
            }
            return true;
        }
        return false;
    }

    /**
     * On the root map the node's x and y are converted. On other maps its latitude and longitude
     * fields are fed to toLatLng as map coordinates with that map's dimensions. Returns null for a
     * null node.
     */
    protected NavigationPoint createPathPoint(RouteNode node, int index) {
        if (node != null) {
            Location l = new Location("EGCFMapManager");
            double[] point = new double[]{0, 0};
            MapElement element = (MapElement) new MapQuery().findById(ViewMode.LIST, node.getNode().getElementId());
            if (element.getId().equals(rootNode.getId())) {
                GeoMath.toLatLng(node.getNode().getX(), node.getNode().getY(), point, element.getWidth(), element.getHeight(), element.getScale());
            } else {
                GeoMath.toLatLng(node.getNode().getLatitude(), node.getNode().getLongitude(), point, element.getWidth(), element.getHeight(), element.getScale());
            }
            l.setLatitude(point[0]);
            l.setLongitude(point[1]);

            NavigationPoint result = new NavigationPoint(l, null, element.getId());
            result.setIndex(index);
            return result;
        }
        return null;
    }

    /**
     * Built once, on first use; later changes arrive through refreshFavourites.
     */
    private ItemIndex getFavourites() {
        if (favourites == null) {
            favourites = new ItemIndex(null);
            populateList(ListKind.FAVOURITES, favourites);
        }
        return favourites;
    }

    /**
     * Only FAVOURITES yields a repository; every other kind returns null.
     */
    private Repository createSource(ListKind kind, ItemIndex target, MapElement sourceElement) {
        switch (kind) {
            case FAVOURITES:
                return new FavouritesQuery(sourceElement.getId());
            default:
                return null;
        }
    }

    /**
     * The middle node counts as a continuation when from and middle share an element and to is on
     * another. Middle and to must also both be ramps that are not platforms, and the step from
     * middle to to must be under 10. Example: costs 25 and 18 give a step of 7, which passes.
     */
    private boolean isSameSegment(RouteNode from, RouteNode middle, RouteNode to) {
        double dist23 = middle.getCost() - to.getCost();
        boolean seg1 = from.getNode().getElementId().equals(middle.getNode().getElementId());
        boolean seg2 = !middle.getNode().getElementId().equals(to.getNode().getElementId());
        boolean ramp1 = middle.isRamp() && !middle.isPlatform();
        boolean ramp2 = to.isRamp() && !to.isPlatform();
        return seg1 && seg2 && ramp1 && ramp2 && dist23 < 10;
    }

    /**
     * A null id passes null, so buildStandList returns the existing list unchanged.
     */
    private ItemIndex getStandList(String poiId) {

        List standIds = null;
        if (poiId != null)
            standIds = Collections.singletonList(poiId);

        return buildStandList(standIds);
    }

    /**
     * Der erste Eintrag ist das Thema, die uebrigen sind Stand-IDs
     */
    private ItemIndex buildThemeList(List standIds) {
        // Rebuilds only for a non-empty list whose first entry, the theme, differs from the
        // current owner, or when no list exists. Null or empty input returns the existing list,
        // which may be null.
        if ((standList == null && standIds != null && !standIds.isEmpty()) || (standIds != null && !standIds.isEmpty() && !((String) standIds.get(0)).equals(standList.getOwner()))) {
            String theme = (String)standIds.get(0);
            // The remaining entries are the stand ids.
            List stands = standIds.subList(1,standIds.size());

            standList = new ItemIndex(theme);
            addStands(standList, stands);
        }
        return standList;
    }

    /**
     * Adds the root entry first and replaces standNames. Each found Answer goes under its element
     * together with its parents; a stand with no Answers is logged and skipped.
     */
    private void addStands(ItemIndex t, List standIds) {
        t.addItems(rootNode.getId(), new ArrayList(), !rootNode.isHidden());
        standNames = new HashMap();
        for (Object standIdObject : standIds) {
            String standId = (String)standIdObject;
            List items = new AnswerQuery(standId).load(ViewMode.LIST);

            if (items != null && !items.isEmpty()) {
                // Stand gefunden
                for (Object pathObj : items) {
                    Answer item = (Answer) pathObj;
                    // Eltern-Elemente mit eintragen
                    t.addItemTo(item.getElementId(), item, rootNode.isOpen() && !rootNode.isHidden());
                    MapElement node = (MapElement) pointSource.findById(ViewMode.LIST, item.getElementId());
                    addAncestors(t, node);

                    standNames.put(item, standId);
                }
            } else {
                AppLog.logError("stand " + standId + " not found");
            }
        }
    }

    /**
     * Standliste neu bestimmen, falls sich die Stand-IDs geaendert haben
     */
    private ItemIndex buildStandList(List standIds) {
        // Rebuilds when a non-empty id list differs from the owner by List equality, or when there
        // is no list yet. Null or empty input, or the same ids as before, returns the existing
        // list.
        if ((standList == null && standIds != null) || (standIds != null && ((standList != null && !standIds.equals(standList.getOwner())) || standList == null)) && !standIds.isEmpty()) {
            standList = new ItemIndex(standIds);
            addStands(standList, standIds);

        }
        return standList;
    }


    /**
     * Builds or refreshes the requested list. FAVOURITES is built only once because getFavourites
     * is lazy.
     */
    public void setList(ListKind kind, List param) {
        switch (kind) {
            case FAVOURITES:
                getFavourites();
                break;
            case STAND:
                buildStandList(param);
                break;
            case THEME:
                buildThemeList(param);
                break;
            default:
                break;
        }
    }

    /**
     * Liste neu erstellen
     */
    private void populateList(ListKind kind, ItemIndex target) {
        // Adds the root entry, then every map element's favourites. Elements without favourites
        // are removed from the loaded list, so only the remaining ones get their parents added.
        target.addItems(rootNode.getId(), new ArrayList(), !rootNode.isHidden());
        List res = pointSource.load(ViewMode.LIST);
        for (int i = 0; i < res.size(); i++) {
            MapElement element = (MapElement) res.get(i);
            Repository itemSource = createSource(kind, target, element);
            List items = itemSource.load(ViewMode.LIST);
            if (items != null && !items.isEmpty()) {
                target.addItems(element.getId(), items, rootNode.isOpen());
            } else {
                res.remove(i);
                // Stepping back keeps the element that moved into slot i from being skipped.
                i--;
            }
        }
        for (Object mapObj : res) {
            MapElement map = (MapElement) mapObj;
            addAncestors(target, map);
        }
    }

    /**
     * Sets the current point, not the destination, after cancelling an unfinished route task. The
     * current point becomes null if the stand is not found.
     */
    public void setDestinationById(String standId) {
        cancelRoute();
        setCurrentPoint(findPoint(standId));
        if (current != null) {
            AnalyticsTracker.getInstance().trackMapLocation(current);
        }
    }

    /**
     * A Company is resolved by its stand id and any other item by its own id; a null id does
     * nothing.
     */
    public void setDestinationItem(BaseEntity item){
        String id = null;
        if(item instanceof Company){
            id = ((Company)item).getStandId();
        }else{
            id = item.getId();
        }

        if(id != null){
            setDestinationById(id);
        }
    }

    /**
     * An ImageEntity only sets poi, and destination is left as it is. Any other item goes to
     * setDestinationWithTitle, which clears poi.
     */
    public void setDestination(BaseEntity item) {
        String id = null;
        if(item instanceof ImageEntity){
            poi = (ImageEntity)item;
        }else if(item instanceof Company){
            id = ((Company)item).getStandId();
        }else{
            id = item.getId();
        }

        if(id != null){
            setDestinationWithTitle(id,item);
        }
    }

    /**
     * Resets the route and clears poi even when the stand is not found. For either Company type,
     * the company's title becomes the custom title, the stand id is written onto it, and it
     * becomes the destination's item.
     */
    public void setDestinationWithTitle(String standId, Object item) {
        resetRoute();
        destination = findPoint(standId);
        poi = null;
        if (destination == null) {
            return;
        }
        if(item instanceof app.exhibit.Company){
            app.exhibit.Company wrapper = (app.exhibit.Company)item;
            Company com = AssignmentRepository.findCompany(wrapper.getId());
            destination.setCustomTitle(com.getTitle());
            com.setStandId(standId);
            destination.setItem(com);
        }else if(item instanceof Company){
            Company com = (Company)item;
            destination.setCustomTitle(com.getTitle());
            com.setStandId(standId);
            destination.setItem(com);

        }
    }


    /**
     * STAND and THEME are called with null, so they return whichever list was last built, possibly
     * null.
     */
    public ItemIndex getList(ListKind kind) {
        switch (kind) {
            case FAVOURITES:
                return getFavourites();
            case STAND:
                return getStandList(null);
            case THEME:
                return buildThemeList(null);
        }
        return null;
    }

    /**
     * Drops the path only while a task is unfinished; routeTask itself stays set.
     */
    private void cancelRoute() {
        if (routeTask != null && !routeTask.isDone()) {
            routeTask.cancel(false);
            path = null;
        }
    }

    /**
     * True from submit until applyRoute runs, including after a cancel.
     */
    public boolean isTaskRunning() {
        return routeTask != null;
    }

    /**
     * False without a root. For FAVOURITES it counts products when products are enabled and
     * present, otherwise companies; other kinds are true.
     */
    public boolean hasItems(ListKind kind) {
        MapElement rootNode = getRootNode();
        if (rootNode != null) {
            if (kind == ListKind.FAVOURITES) {
                if( EyeGuideCFApp.getInstance().isProductsEnabled() && SyncManager.getInstance().buildSummary(ProductEntity.class, null).getCount() > 0){
                    return true;
                }else{
                 return SyncManager.getInstance().buildSummary(Company.class, null).getCount() > 0;
                }
            }
            return true;
        }
        return false;
    }

    /**
     * Prueft, ob die Position innerhalb der Grenzen der Wurzelkarte liegt
     */
    public boolean isInRootRegion(Location location, Float zoom) {
        return rootBounds != null && rootBounds.contains(location, zoom);
    }

    public boolean hasPath() {
        return path != null;
    }

    /**
     * Asks for a reroute when the current point has a stand, otherwise for a recalc.
     */
    public void markRouteStart() {
        if (getCurrentPoint() != null && getCurrentPoint().getPoi() != null) {
            rerouteRequested = true;
        } else {
            recalcRequested = true;
        }
    }

    /**
     * Clears the current point; the destination is kept.
     */
    public void clearDestination() {
        current = null;
    }


    public void clearRefreshFlags() {
        if (recalcRequested || rerouteRequested) {
            recalcRequested = false;
            rerouteRequested = false;
        }
    }

    public boolean isRecalcRequested() {
        return recalcRequested;
    }

    public boolean isRerouteRequested() {
        return rerouteRequested;
    }

    public void requestRecalc() {
        recalcRequested = true;
    }

    private NavigationPoint origin;

    public boolean hasRoute() {
        return hasRoute;
    }

    public NavigationPoint getDestination() {
        return destination;
    }

    public void start() {
        startRoute(true);
    }

    /**
     * Requires a GPS location in GPS mode, otherwise a current point, and either a destination or
     * an ImageEntity target. With reset false, the old path stays until the new result arrives.
     */
    public void startRoute(boolean reset) {
        if ((gpsMode && lastLocation == null) || (!gpsMode && current == null) || (destination == null && poi == null)) {
            throw new RuntimeException("Insufficient data for navigation.");
        }
        if(reset) {
            resetRoute();
        }else{
            cancelTask();
        }
        routeTask = EyeGuideCFApp.getInstance().getThreadPool().submit(this::computeRouteTask);
    }

    public void clearPois() {
        poiById.clear();
    }

    /**
     * Gives the GPS point only when asked and not stale, otherwise the current point. Without a
     * current point it returns gpsPoint, which may be null.
     */
    public synchronized NavigationPoint getNavigationPoint(boolean includingGPS) {
        return includingGPS && !isStale() ? gpsPoint : current;
    }
    public NavigationPoint getCurrentPoint() {
        return getNavigationPoint(false);
    }

    public boolean isPaused() {
        return paused;
    }

    /**
     * Uses the explicit distance when positive, else the first node's cost; in that case the path
     * must be non-empty.
     */
    public double getPathDistance() {
        return routeDistance > 0 ? routeDistance : ((RouteNode) path.get(0)).getCost();
    }

    /**
     * The previous destination becomes the current point, and the route, target and flags are
     * cleared.
     */
    public void reset() {
        clearRefreshFlags();
        hasRoute = false;
        path = null;
        current = getDestination();
        destination = null;
        poi = null;
        for (Object l : listeners) {
            ((NavigationListener) l).onRouteReset();
        }
    }

    /**
     * Returns the live path list, or a new empty list when there is no path.
     */
    public List getPath() {
        List result = new ArrayList();
        return hasPath() ? path : result;
    }

    /**
     * Accepts only a non-empty path with a non-null first node, and then clears both request
     * flags. A shift makes the first node origin and current and the last node the destination. An
     * alternative builds the destination from index 0. GPS mode rebuilds origin and current from
     * the first node. Otherwise current is kept and must not be null.
     */
    protected void setPathInternal(ArrayList newPath, boolean isShift, boolean isAlternative) {
        hasRoute = false;
        if (newPath != null && !newPath.isEmpty()) {
            RouteNode startNode = (RouteNode) newPath.get(0);
            if (startNode != null) {
                hasRoute = true;
                path = newPath;
                rerouteRequested = false;
                recalcRequested = false;
                if (isShift || isAlternative) {
                    origin = new NavigationPoint(((RouteNode) newPath.get(0)).getNode());
                    current = new NavigationPoint(((RouteNode) newPath.get(0)).getNode());
                    int targetIndex = isAlternative ? 0 : newPath.size() - 1;
                    destination = new NavigationPoint(((RouteNode) newPath.get(targetIndex)).getNode());
                } else if (gpsMode) {
                    origin = new NavigationPoint(((RouteNode) newPath.get(0)).getNode());
                    current = new NavigationPoint(((RouteNode) newPath.get(0)).getNode());
                    origin.setFallbackTitle("GPS_LOCATION");
                }
                // Ties the current point to the path start so that stepping begins at index 0.
                current.setIndex(0);
            } else {
                AppLog.logInfo("setNavigationPath startNode invalid");
            }
        } else {
            AppLog.logInfo("setNavigationPath invalid");
        }

    }

    /**
     * Collects the regions containing the location. One hit is returned directly; several are
     * settled by the smallest distanceTo; none, or no regions, give null.
     */
    public String findRegionAt(Location location, Float zoom) {
        if (regions != null) {
            List result = new ArrayList();
            for (Object idObj : regions.keySet()) {
                String id = (String) idObj;
                MapProjection projection = (MapProjection) regions.get(id);
                if (projection != null && projection.contains(location, zoom)) {
                    result.add(id);
                }
            }
            if (!result.isEmpty()) {
                if (result.size() == 1) {
                    return (String) result.get(0);
                }
                // Bei mehreren Treffern gewinnt die Region mit dem kleinsten Abstand
                String best = null;
                double bestDistance = Double.MAX_VALUE;
                for (Object idObj : result) {
                    String id = (String) idObj;
                    MapProjection projection = (MapProjection) regions.get(id);
                    if (projection != null) {
                        double dist = projection.distanceTo(location.getLatitude(), location.getLongitude());
                        if (dist < bestDistance) {
                            best = id;
                            bestDistance = dist;
                        }
                    }
                }

                return best;
            }
        }
        return null;
    }

    public void setPath(ArrayList path) {
        setPathInternal(path, false, false);
    }

    /**
     * Pfad setzen; Start und Ziel werden aus dem Pfad uebernommen
     */
    public void setPathFromStart(ArrayList nodePath) {
        setPathInternal(nodePath, true, false);
    }

    public boolean hasRegions() {
        return regions != null && !regions.isEmpty();
    }

    /**
     * Starts at 1 and adds one for each interior node that does not continue a segment. Example: 4
     * nodes check i=1 and i=2, so at most 3. Fewer than 3 nodes give 1.
     */
    public int countSegments() {
        int result = 1;
        for (int i = 1; i < path.size() - 1; i++) {
            RouteNode from = (RouteNode) path.get(i - 1);
            RouteNode to = (RouteNode) path.get(i);
            RouteNode next = (RouteNode) path.get(i + 1);
            if (!isSameSegment(from, to, next)) {
                result++;
            }
        }
        return result;
    }

    /**
     * Like countSegments, but only counts up to the current point's index.
     */
    public int countTurns() {
        int result = 1;
        int index = getCurrentPoint().getIndex();
        for (int i = 1; i < index; i++) {
            RouteNode from = (RouteNode) path.get(i - 1);
            RouteNode to = (RouteNode) path.get(i);
            RouteNode next = (RouteNode) path.get(i + 1);
            if (!isSameSegment(from, to, next)) {
                result++;
            }
        }
        return result;
    }

    /**
     * Steps back two when the node before the current one continues a segment, otherwise one.
     * Example: at index 5 it checks nodes 3, 4 and 5; a continuation selects 3. At index 0 it
     * tries -1 and returns false.
     */
    public boolean rewindSegment() {
        if (path != null && getCurrentPoint() != null) {
            int current = getCurrentPoint().getIndex();
            if (current > 1 && current < path.size()) {
                RouteNode first = (RouteNode) path.get(current - 2);
                RouteNode second = (RouteNode) path.get(current - 1);
                RouteNode three = (RouteNode) path.get(current);
                return selectPathIndex(isSameSegment(first, second, three) ? getCurrentPoint().getIndex() - 2 : getCurrentPoint().getIndex() - 1);
            }
            return selectPathIndex(current - 1);
        }
        return false;
    }

    /**
     * Mirrors rewindSegment: it jumps two when the next node continues a segment. With fewer than
     * two nodes ahead it steps one, and at the last index it returns false.
     */
    public boolean advance() {
        if (path != null && getCurrentPoint() != null) {
            int current = getCurrentPoint().getIndex();
            if (current + 2 < path.size()) {
                RouteNode first = (RouteNode) path.get(current);
                RouteNode second = (RouteNode) path.get(current + 1);
                RouteNode three = (RouteNode) path.get(current + 2);
                return selectPathIndex(isSameSegment(first, second, three) ? getCurrentPoint().getIndex() + 2 : getCurrentPoint().getIndex() + 1);
            }
            return selectPathIndex(current + 1);
        }
        return false;
    }

    /**
     * Finds the first path node whose stand id equals one of the stand's Answer ids and selects
     * it; false if none matches.
     */
    public boolean skipToPoi(Stand stand) {
        if (path != null && getCurrentPoint() != null) {
            int index = 0;
            boolean found = false;
            List povIds = new AnswerQuery(stand.getId()).load(ViewMode.LIST);
            while (index < path.size() && !found) {
                RouteNode current = (RouteNode) path.get(index);
                String pathStandId = current.getNode().getStandId();
                if (!TextUtils.isEmpty(pathStandId)) {
                    for (Object itemObj : povIds) {
                        Answer item = (Answer) itemObj;
                        if (pathStandId.equals(item.getId())) {
                            found = true;
                            break;
                        }
                    }
                }
                if (!found) {
                    index++;
                }
            }
            return found && selectPathIndex(index);
        }
        return false;
    }

    public void setRegions(HashMap regions) {
        this.regions = regions;
    }

    public void setPaused(boolean newState) {
        this.paused = newState;
    }

    public NavigationPoint getGpsPoint() {
        return this.gpsPoint;
    }

    public void setRouteDistance(double i) {
        this.routeDistance = i;
    }

    public RouteNode getPathNode(int index) {
        return path != null && index >= 0 && index < path.size() ? (RouteNode) path.get(index) : null;
    }

    /**
     * Stores the list and also installs it as the path in alternative mode.
     */
    public void setAlternatives(ArrayList result) {
        alternatives = result;
        setPathInternal(result, false, true);
    }

    public void setGpsMode(boolean mode) {
        gpsMode = mode;
    }

    private Location lastLocation;

    /**
     * computeRoute's GPS branch and startRoute's check read these values.
     */
    public void setGpsLocation(Location newLoc, String provider) {
        lastLocation = newLoc;
        this.provider = provider;
    }

    public void setBearing(double newBearing) {
        bearing = newBearing;
    }

    /**
     * A new list of the registered entities in HashMap order.
     */
    public List getPois() {
        List result = new ArrayList();
        for (Object o : poiById.values()) {
            result.add((ImageEntity) o);
        }
        return result;
    }

    /**
     * Starts from the registered entities and appends each entity whose type id matches a
     * non-empty id from the URI. There is no deduplication, so an entity can appear more than
     * once. A non-numeric id makes Integer.valueOf throw.
     */
    public List getPoisForUri(Uri uri) {
        List result = getPois();
        if (result == null) {
            result = new ArrayList();
        }
        List<String> typeIds = AppUris.getTypesList(uri);
        ArrayList allPois = new ImageEntityQuery().load(ViewMode.LIST);
        for (int i = 0; i < allPois.size(); i++) {
            ImageEntity poi = (ImageEntity) allPois.get(i);
            if (typeIds != null && !typeIds.isEmpty()) {
                for (int k = 0; k < typeIds.size(); k++) {
                    if (typeIds.get(k) != null && !typeIds.get(k).isEmpty()) {
                        int typeId = Integer.valueOf(typeIds.get(k));
                        if (poi.getTypeId() == typeId) {
                            result.add(poi);
                        }
                    }
                }
            }
        }
        return result;
    }

    /**
     * Zeichnungs-Koordinaten fuer einen Knoten auf der gegebenen Karte
     */
    public PointF getScreenPoint(RouteNode node, MapElement map) {
        // On the root map the node's x and y are returned as-is. On the node's own map its
        // latitude and longitude fields are the coordinates. For any other map the root position
        // is converted to latitude and longitude, then to that map's pixels.
        String destMap = map.getId();
        if (destMap.equals(rootNode.getId())) {
            return new PointF(node.getNode().getX(), node.getNode().getY());
        } else {
            if (destMap.equals(node.getNode().getElementId())) {
                return new PointF((float) node.getNode().getLatitude(), (float) node.getNode().getLongitude());
            }
            // Ueber die Geo-Koordinaten der Wurzelkarte umrechnen
            double[] point = new double[2];

            GeoMath.toLatLng(node.getNode().getX(), node.getNode().getY(), point, rootNode.getWidth(), rootNode.getHeight(), rootNode.getScale());
            float[] o = new float[2];
            int x = map.getWidth();
            int y = map.getHeight();
            GeoMath.toPixel(point[0], point[1], o, x, y, map.getScale(), false);
            return new PointF(o[0], o[1]);
        }
    }




    public void addListener(NavigationListener listener) {
        listeners.add(listener);
    }

    public void removeListener(NavigationListener listener) {
        listeners.remove(listener);
    }

    /**
     * First non-null display name after the current index; null when none follows.
     */
    public String getNextTitle() {
        int start = getCurrentPoint().getIndex();
        for (int i = start + 1; i < path.size(); i++) {
            RouteNode node = (RouteNode) path.get(i);
            if (node.getDisplayName() != null) {
                return node.getDisplayName();
            }
        }
        return null;
    }

    // The map of the current point, else the root map
    public MapElement getCurrentMap() {
        return current != null && current.getNode() != null ? current.getNode() : rootNode;
    }

    // The stand of the current point, else the route node it stands at (RoutePlannerFragment titles the map with it)
    public BaseEntity getCurrentPoi() {
        return current == null ? null : current.getPoi() != null ? current.getPoi() : current.getItem();
    }

    public BaseEntity getCurrentItem() {
        return current != null ? current.getItem() : null;
    }

    public BaseEntity getDestinationItem() {
        return destination != null ? destination.getItem() : null;
    }

    public MapElement getRootNode() {
        return rootNode;
    }

    /**
     * Null before any stand list has been built.
     */
    public String getStandName(Answer a) {
        return standNames != null ? (String)standNames.get(a) : null;
    }

    public NavigationPoint getOrigin() {
        return this.origin;
    }



    /**
     * Reacts only to Company and ProductEntity changes.
     */
    @Override
    public void onResponse(String id, Class clz, Integer opcode) {
        if (Company.class.equals(clz) || ProductEntity.class.equals(clz)) {
            int expectedSize = SyncManager.getInstance().buildSummary(Company.class, null).getCount();
            // A company count of 0 or 1 means the favourites list may have just emptied or
            // started, so it is invalidated.
            if (expectedSize == 1 || expectedSize == 0) {
                for (Object l : listeners) {
                    ((NavigationListener) l).onListInvalidated(ListKind.FAVOURITES);
                }
            }
            // Updated only once built; an unbuilt list is created fresh by getFavourites.
            if(favourites != null) {
                boolean addOrRemove = refreshFavourites(id, clz, opcode);
                if (addOrRemove) {
                    for (Object l : listeners) {
                        ((NavigationListener) l).onListUpdated(ListKind.FAVOURITES);
                    }
                }
            }
        }
    }

    @Override
    public void onFinish() {

    }

    @Override
    public void onSortChanged() {

    }

    /**
     * Synchronized like getNavigationPoint, so the two see each other's writes.
     */
    public synchronized void setCurrentPoint(NavigationPoint current) {
        this.current = current;
    }

    /**
     * Chooses the GPS branch in computeRoute, the GPS precondition in startRoute and the GPS
     * origin in setPathInternal.
     */
    private boolean gpsMode;

    public void removePoi(ImageEntity poi) {
        poiById.remove(poi.getId());
    }

}

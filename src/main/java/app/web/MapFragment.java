/*
 * Shows the fair's hall maps from locally stored tiles and marks on them what the URI asks for:
 * the elements of the given stands, the POIs of the given types, the NavigationManager's route and
 * the own position. createWebView inflates the views, loads the maps once and calls showContent.
 * applyUri later re-runs showContent for a new URI on the same fragment. The maps list and the
 * layers given to the map view are built in the same order, and every fallback to the first map
 * relies on that. hotspotStands is rebuilt on each showContent and read by taps. NavigationManager
 * events arrive only between onStart and onStop and are posted to the main thread before they
 * touch views.
 */
package app.web;

import android.graphics.Bitmap;
import android.graphics.Path;
import android.graphics.PointF;
import android.location.Location;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.core.content.ContextCompat;
import androidx.fragment.app.DialogFragment;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import app.company.Company;
import app.db.query.Answer;
import app.db.query.AnswerQuery;
import app.db.query.MapElement;
import app.db.query.MapElementQuery;
import app.db.query.MapQuery;
import app.db.query.Stand;
import app.db.query.StandQuery;
import app.dialog.NavSelectDialog;
import app.featureconfig.AppLog;
import app.featureconfig.FeatureConfig;
import app.map.Hotspot;
import app.mapview.AppUtils;
import app.model.BaseEntity;
import app.model.ViewMode;
import app.oauth.NavigationManager;
import app.route.RouteNode;
import app.tiles.NavItem;
import app.tiles.TileLayer;
import app.util.AppUris;
import de.teldatix.android.eyeguidecf.FileStorage;
import de.teldatix.android.eyeguidecf.R;
import de.teldatix.android.eyeguidemap.lib.graphic.TouchImageView;

/**
 * The hall map: the maps of the fair drawn from their tiles, with the stands of the URI highlighted (stand_id,
 * stand_list, with the map_hint(s) as labels), the POIs of the requested types, the own position and the route of the
 * NavigationManager. mode=location follows the own position.
 */
public class MapFragment extends BaseWebFragment implements NavigationManager.NavigationListener, TouchImageView.MapListener {

    /**
     * The order decides which parameter is reported: a URI with both stand_id and types gives
     * "stand_id".
     */
    private static final String[] HIGHLIGHT_PARAMS = {"stand_id", "stand_list", "types"};

    private TouchImageView mapView;
    private TextView hintView;
    private TextView emptyView;
    private View locatingView;
    /**
     * Only maps that have tiles, in the same order as the layers in mapView.
     */
    private final List maps = new ArrayList();
    /**
     * Maps each stand hotspot to its stand id. It is cleared and refilled on every showContent,
     * and onAreaTapped reads it.
     */
    private final Map hotspotStands = new HashMap();
    /**
     * NavigationManager callbacks are posted through this handler, so their view changes run on
     * the main thread.
     */
    private final Handler handler = new Handler(Looper.getMainLooper());
    /**
     * True while the URI follows the own position and no position is known yet. The blink loop in
     * spinView runs only while it holds.
     */
    private boolean locating;

    /** The URI parameter that holds what the map highlights, or null if it highlights nothing. */
    public static String getHighlightParam(Uri uri) {
        if (uri == null) {
            return null;
        }
        for (String key : HIGHLIGHT_PARAMS) {
            if (!TextUtils.isEmpty(uri.getQueryParameter(key))) {
                return key;
            }
        }
        return null;
    }

    /** Whether this page can show the uri itself: a map URI of the same mode, with other highlights or another route. */
    public boolean isOwnRoute(Uri newUri) {
        // Only the host and the mode are compared, so a new stand, type or route can be shown in
        // place. mapView must exist, meaning the maps are already loaded.
        return uri != null && newUri != null && mapView != null
                && TextUtils.equals(uri.getHost(), newUri.getHost())
                && TextUtils.equals(uri.getQueryParameter("mode"), newUri.getQueryParameter("mode"));
    }

    /** Shows what the uri asks for on the maps already loaded. */
    public void applyUri(Uri newUri) {
        // The arguments are updated too, so a recreated fragment restores the new URI rather than
        // the first one.
        uri = newUri;
        if (getArguments() != null) {
            getArguments().putString("uri", newUri.toString());
        }
        title = newUri.getQueryParameter("title");
        updateTitle(title);
        // Before the view exists, only the fields change. createWebView shows the new URI later.
        if (mapView != null) {
            showContent();
        }
    }

    @Override
    protected View createWebView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_map, container, false);
        mapView = view.findViewById(R.id.map_view);
        hintView = view.findViewById(R.id.map_hint_text);
        emptyView = view.findViewById(R.id.map_empty_text);
        locatingView = view.findViewById(R.id.map_locating);

        mapView.setNavVisualMode(TouchImageView.NavVisualMode.FOOT_PRINTS);
        mapView.setMapListener(this);
        // Restores the state that onSaveInstanceState stored under "mapState".
        if (savedInstanceState != null) {
            mapView.setRestoreBundle(savedInstanceState.getBundle("mapState"));
        }
        // showContent reads the maps list, so the maps must be loaded first.
        loadMaps();
        showContent();
        return view;
    }

    private void loadMaps() {
        maps.clear();
        List layers = new ArrayList();
        for (Object o : new MapQuery().load(ViewMode.LIST)) {
            MapElement map = (MapElement) o;
            // A hidden map or one with no size is never shown, and elements on it are skipped
            // later by isShown.
            if (map.isHidden() || map.getWidth() <= 0 || map.getHeight() <= 0) {
                continue;
            }
            File[][] tiles = FileStorage.INSTANCE.getMapTileFiles(map.getId(), map.getWidth(), map.getHeight());
            // Only the first tile is checked. If it is missing, the whole map is left out and
            // logged.
            if (!tiles[0][0].exists()) {
                AppLog.logInfo("MapFragment: no tiles for map " + map.getId());
                continue;
            }
            TileLayer layer = new TileLayer(map.getId(), tiles, NavigationManager.toBounds(map), 0f);
            layer.setScaleX(1f);
            layer.setScaleY(1f);
            layers.add(layer);
            maps.add(map);
        }
        mapView.setMaps(layers);
    }

    private void showContent() {
        // Old marks and stand links are dropped before the new ones are added.
        hotspotStands.clear();
        mapView.clearMarkedAreas();
        // With no map loaded, only the empty text is shown. The steps below would otherwise fail
        // at maps.get(0).
        if (maps.isEmpty()) {
            emptyView.setVisibility(View.VISIBLE);
            return;
        }
        emptyView.setVisibility(View.GONE);

        // The target map is chosen by priority. First comes the map of the first shown stand, then
        // that of the first POI, then the route's map, then the navigation's current map if
        // loaded, and last the first map. A stand whose elements lie only on unloaded maps gives
        // null, so the POIs decide.
        List hints = AppUris.mapHintsFromUri(uri);
        String targetMap = markStands(AppUris.standIdsFromUri(uri), hints);
        String poiMap = markPois(AppUris.getTypesList(uri));
        if (targetMap == null) {
            targetMap = poiMap;
        }
        String routeMap = showRoute();
        if (targetMap == null) {
            targetMap = routeMap;
        }
        if (targetMap == null) {
            MapElement current = NavigationManager.getInstance().getCurrentMap();
            targetMap = current != null && isShown(current.getId()) ? current.getId() : ((MapElement) maps.get(0)).getId();
        }

        if (hints != null && !hints.isEmpty()) {
            // Hints ["A1", "B2"] appear as "A1, B2".
            hintView.setText(TextUtils.join(", ", hints));
            hintView.setVisibility(View.VISIBLE);
        } else {
            hintView.setVisibility(View.GONE);
        }

        // Selecting comes after marking, so the chosen map opens with its marks.
        mapView.selectMap(targetMap);
        showLocation();
        mapView.postInvalidate();
    }

    private boolean isShown(String mapId) {
        for (Object o : maps) {
            if (((MapElement) o).getId().equals(mapId)) {
                return true;
            }
        }
        return false;
    }

    /** Marks the elements of the stands; returns the map of the first one shown. */
    private String markStands(List standIds, List hints) {
        if (standIds == null) {
            return null;
        }
        String firstMap = null;
        for (Object id : standIds) {
            String standId = (String) id;
            Stand stand = (Stand) new StandQuery().findById(ViewMode.LIST, standId);
            // A single hint labels every stand, even when several are given. Otherwise the stand's
            // title is used, or the bare id if the stand is not found.
            String label = hints != null && hints.size() == 1 ? (String) hints.get(0) : (stand != null ? stand.getTitle() : standId);
            List elements = new AnswerQuery(standId).load(ViewMode.LIST);
            String mapId = markElements(elements, label, standId);
            // A stand with no shown element returns null, so the next stand can still supply the
            // map.
            if (firstMap == null) {
                firstMap = mapId;
            }
        }
        return firstMap;
    }

    /** Marks the POIs of the given types (KARTENELEMENTE.TYPE); returns the map of the first one shown. */
    private String markPois(List typeIds) {
        if (typeIds == null) {
            return null;
        }
        String firstMap = null;
        for (Object type : typeIds) {
            try {
                // Type ids are trimmed, so " 12" reads as 12. A non-numeric id is logged and
                // skipped without stopping the other types.
                List elements = new MapElementQuery(Integer.parseInt(((String) type).trim())).load(ViewMode.LIST);
                // POIs keep their element titles and no stand id, so tapping them opens nothing.
                String mapId = markElements(elements, null, null);
                if (firstMap == null) {
                    firstMap = mapId;
                }
            } catch (NumberFormatException e) {
                AppLog.logInfo("MapFragment: invalid POI type " + type);
            }
        }
        return firstMap;
    }

    private String markElements(List elements, String label, String standId) {
        Map byMap = new HashMap();
        String firstMap = null;
        for (Object o : elements) {
            Answer element = (Answer) o;
            // Elements on maps that are not loaded are skipped.
            if (!isShown(element.getMapId())) {
                continue;
            }
            Path outline = new Path();
            outline.addRect(element.getX(), element.getY(), element.getX() + element.getWidth(), element.getY() + element.getHeight(), Path.Direction.CW);
            // The outline is the element's rectangle, and the label point is its centre.
            Hotspot hotspot = new Hotspot(label != null ? label : element.getTitle(), outline,
                    new PointF(element.getX() + element.getWidth() / 2, element.getY() + element.getHeight() / 2));
            if (standId != null) {
                // Only stand hotspots are recorded, keyed by the hotspot object that taps report.
                hotspotStands.put(hotspot, standId);
            }
            List list = (List) byMap.get(element.getMapId());
            if (list == null) {
                list = new ArrayList();
                byMap.put(element.getMapId(), list);
            }
            list.add(hotspot);
            if (firstMap == null) {
                firstMap = element.getMapId();
            }
        }
        for (Object mapId : byMap.keySet()) {
            // One call per map with all of its hotspots. The flag is true only for the map holding
            // the first shown element.
            mapView.addMarkedAreas((String) mapId, (List) byMap.get(mapId), mapId.equals(firstMap));
        }
        return firstMap;
    }

    /** Shows the computed route of the NavigationManager; returns the map of its start, or null without route. */
    private String showRoute() {
        NavigationManager manager = NavigationManager.getInstance();
        // Without a route, a URI with an id can trigger a recalculation when a destination and a
        // current point are set and one is requested. The route then arrives through
        // onRouteComputed, which redraws. Until then the drawn route is cleared.
        if (!manager.hasRoute()) {
            if (!TextUtils.isEmpty(uri.getQueryParameter("id")) && manager.getDestination() != null
                    && manager.getCurrentPoint() != null && manager.isRecalcRequested()) {
                try {
                    manager.startRoute(false);
                } catch (RuntimeException e) {
                    AppLog.logInfo("MapFragment: route not computed: " + e.getMessage());
                }
            }
            mapView.setNavLineItems(null);
            mapView.setNavSpecialItems(null);
            return null;
        }
        List path = manager.getPath();
        MapElement map = manager.getCurrentMap();
        // If the current map is not loaded, the first map is used. showContent has already made
        // sure the list is not empty.
        if (map == null || !isShown(map.getId())) {
            map = (MapElement) maps.get(0);
        }
        Bitmap step = bitmapOf(R.drawable.ic_navigation);
        Bitmap pin = bitmapOf(R.drawable.mapfinder_button_routestart);
        List lineItems = new ArrayList();
        List specialItems = new ArrayList();
        // Every node gets a step icon, and the first and last nodes also get a pin. A path of 5
        // nodes gives 5 line items and 2 pins, while a single node gives only one pin.
        for (int i = 0; i < path.size(); i++) {
            PointF point = manager.getScreenPoint((RouteNode) path.get(i), map);
            lineItems.add(new NavItem(point, step, true, false));
            if (i == 0 || i == path.size() - 1) {
                specialItems.add(new NavItem(point, pin, true, true));
            }
        }
        mapView.setNavLineItems(lineItems);
        mapView.setNavSpecialItems(specialItems);
        return map.getId();
    }

    private Bitmap bitmapOf(int drawableId) {
        return AppUtils.drawableToBitmap(ContextCompat.getDrawable(requireContext(), drawableId));
    }

    private void showLocation() {
        boolean follow = "location".equals(uri.getQueryParameter("mode"));
        NavigationManager.NavigationPoint point = NavigationManager.getInstance().getNavigationPoint(true);
        // The position is shown when following or when a point is already known.
        mapView.setShowLocationOnMap(follow || point != null);
        mapView.setFollowLocation(follow);
        if (point != null && point.getLocation() != null) {
            mapView.setLocationManually(point.getLocation());
        }
        // The blinking indicator runs only while following with no known point.
        locating = follow && point == null;
        locatingView.setVisibility(locating ? View.VISIBLE : View.GONE);
        if (locating) {
            spinView(locatingView);
        }
    }

    /** Blinks the view while the own position is searched (FadeListener and FadeRunnable continue it). */
    void spinView(View view) {
        // The loop ends once locating is false or the fragment is detached. The alpha is reset so
        // the view is not left faded.
        if (!locating || !isAdded()) {
            view.setAlpha(1f);
            return;
        }
        // Each step fades to 0.2 over 800 ms.
        view.animate().alpha(0.2f).setDuration(800).setListener(new FadeListener(this, view));
    }

    @Override
    public void onStart() {
        super.onStart();
        // Paired with removeListener in onStop, so no events reach a stopped fragment.
        NavigationManager.getInstance().addListener(this);
    }

    @Override
    public void onStop() {
        NavigationManager.getInstance().removeListener(this);
        // Stops the blink loop at its next step.
        locating = false;
        super.onStop();
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // Before the view exists there is no map state to save.
        if (mapView != null) {
            outState.putBundle("mapState", mapView.getDrawableStateBundle());
        }
    }

    @Override
    public void onGpsLocation(final NavigationManager.NavigationPoint newPoint) {
        // The first real location ends the search indicator and sets locating to false, which
        // stops the blink loop.
        handler.post(() -> {
            if (mapView != null && newPoint != null && newPoint.getLocation() != null) {
                Location location = newPoint.getLocation();
                mapView.setShowLocationOnMap(true);
                mapView.setLocationManually(location);
                locating = false;
                locatingView.setVisibility(View.GONE);
            }
        });
    }

    @Override
    public void onListUpdated(NavigationManager.ListKind kind) {
    }

    @Override
    public void onListInvalidated(NavigationManager.ListKind kind) {
    }

    @Override
    public void onRouteComputed() {
        // The chooser is closed and everything is redrawn, so the new route and its target map are
        // shown.
        handler.post(() -> {
            dismissRouteChooser();
            if (mapView != null) {
                showContent();
            }
        });
    }

    /** The route button opens the chooser of start and destination (NavSelectDialog). */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == R.id.action_route) {
            new NavSelectDialog().setShowGps(FeatureConfig.isMapGpsActivated()).setSelectionListener(this::onRouteSelected)
                    .show(getChildFragmentManager(), "navSelect");
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    /** The chosen start (or the own position, gps) and destination: the NavigationManager computes their route. */
    private void onRouteSelected(BaseEntity start, BaseEntity destination, boolean favSync, boolean gps) {
        NavigationManager manager = NavigationManager.getInstance();
        // In GPS mode the start is the own position, passed as its location and node id. Either
        // may be null when no fix exists. Otherwise the chosen start entity is set.
        manager.setGpsMode(gps);
        if (gps) {
            NavigationManager.NavigationPoint position = manager.getGpsPoint();
            manager.setGpsLocation(position != null ? position.getLocation() : null,
                    position != null && position.getNode() != null ? position.getNode().getId() : null);
        } else {
            manager.setDestinationItem(withStand(start));
        }
        manager.setDestination(withStand(destination));
        try {
            // On failure the chooser is closed here. On success onRouteComputed closes it.
            manager.startRoute(true);
        } catch (RuntimeException e) {
            AppLog.logInfo("MapFragment: route not computed: " + e.getMessage());
            dismissRouteChooser();
        }
    }

    /** An exhibitor of the chooser's list (loaded without its stand) stands for its first stand. */
    private static BaseEntity withStand(BaseEntity item) {
        // The company itself is changed, taking its first related stand's id. Without stands it is
        // passed on unchanged.
        if (item instanceof Company && TextUtils.isEmpty(((Company) item).getStandId())) {
            List stands = ((Company) item).loadRelated();
            if (stands != null && !stands.isEmpty()) {
                ((Company) item).setStandId(((Stand) stands.get(0)).getId());
            }
        }
        return item;
    }

    private void dismissRouteChooser() {
        // The tag matches the one used in show(). isAdded guards access to the child manager, and
        // state loss is allowed because this can run from a posted task after the state has been
        // saved.
        if (isAdded() && getChildFragmentManager().findFragmentByTag("navSelect") instanceof DialogFragment) {
            ((DialogFragment) getChildFragmentManager().findFragmentByTag("navSelect")).dismissAllowingStateLoss();
        }
    }

    @Override
    public void onRouteReset() {
        // Only the route is removed. Stand and POI marks stay.
        handler.post(() -> {
            if (mapView != null) {
                mapView.setNavLineItems(null);
                mapView.setNavSpecialItems(null);
                mapView.postInvalidate();
            }
        });
    }

    @Override
    public void onPointSelected(NavigationManager.NavigationPoint selectedPoint) {
        // A point picked by hand is shown the same way as a GPS fix.
        onGpsLocation(selectedPoint);
    }

    /** A tap on a highlighted stand lists the exhibitors at it. */
    @Override
    public void onAreaTapped(List areas) {
        // The first tapped area linked to a stand opens that stand's exhibitor list under the
        // hotspot's label. POI areas are ignored.
        for (Object area : areas) {
            String standId = (String) hotspotStands.get(area);
            if (standId != null) {
                listener.onCallRequested(AppUris.standsUri(new String[]{standId}, ((Hotspot) area).getLabel()));
                return;
            }
        }
    }

    @Override
    public void onZoomStateChanged(boolean zoomedIn) {
    }

    @Override
    public void onEmptyTap() {
    }

    @Override
    public void onMapMoved() {
    }

    @Override
    public void onLocationAreasChanged(List areas) {
    }

    @Override
    public void onLocationChanged(Location location) {
    }

    @Override
    public void onHotspotsChanged(List list) {
    }

    @Override
    public void configureMenu(Menu menu) {
        MenuItem route = menu.findItem(R.id.action_route);
        if (route != null) {
            // The route button is shown only when map routing is enabled.
            route.setVisible(FeatureConfig.isMapRoutingEnabled());
        }
    }

    @Override
    public int getLayoutResId() {
        // Hands over the menu resource that holds the route action.
        return R.menu.menu_map;
    }

    @Override
    protected boolean shouldPreload() {
        // The map is drawn from local tile files, and neither preload hook is used.
        return false;
    }

    @Override
    protected boolean isPreloadNeeded() {
        return false;
    }
}

/*
 * Computes a walking path from a start node past the stands of a list of items, leg by leg over
 * the navigation graph. The item constructor first maps the items to stands. route() loads the
 * graph once, builds an extra node with its linking nodes and edges for each stand, then
 * repeatedly picks the next stop, computes the leg with RoutePlanner and appends it to the growing
 * path. calculate picks the nearest remaining stand unless keepOrder is set and adds a final leg
 * back to the start; compute keeps the given order and ends at the last stand.
 */
package app.route;

import android.content.Context;

import app.db.query.CatalogItem;
import app.db.query.EdgeQuery;
import app.db.query.MapInfo;
import app.db.query.NodeAccessibilityQuery;
import app.db.query.Stand;
import app.db.query.StandMapElementRelationQuery;
import app.dialog.RoundTripDialog;
import app.featureconfig.FeatureConfig;
import app.mapview.GeoMath;
import app.model.AssignmentRepository;
import app.model.MultiValueItem;
import app.model.RepositoryUtils;
import app.model.ViewMode;
import app.oauth.NavigationManager;

import java.util.ArrayList;
import java.util.List;

/**
 * A walk from a start node (an entrance) past the stands of a list of items: in the order given, or as a round
 * trip that visits the nearest stand next and returns to the start. The result is the list of RouteNodes.
 */
public final class RoundTripCalculator {

    /**
     * The stands to visit; route() removes stops only from its own lists, so this list stays
     * intact across calls.
     */
    private final List waypoints;
    private final List segments;
    private final CatalogItem startNode;
    private final boolean keepOrder;

    // items: stands, or items that have a stand (exhibitors, talks...)
    public RoundTripCalculator(List items, CatalogItem startNode) {
        // Items are mapped to stands, and the walk is a round trip ordered by nearest stand.
        this(standsOf(items), null, startNode, false);
    }

    // segments: the halls the walk passes, in order
    public RoundTripCalculator(List stands, List segments, CatalogItem startNode, boolean keepOrder) {
        this.waypoints = stands;
        this.segments = segments;
        this.startNode = startNode;
        this.keepOrder = keepOrder;
    }

    /**
     * A Stand is kept as is, any other MultiValueItem is resolved to the first stand of its stand
     * relation in list mode, and other items or items without a stand are dropped; a stand the
     * list already contains is skipped, so the first-seen order is kept.
     */
    private static List standsOf(List items) {
        List stands = new ArrayList();
        for (Object item : items) {
            Stand stand = null;
            if (item instanceof Stand) {
                stand = (Stand) item;
            } else if (item instanceof MultiValueItem) {
                stand = (Stand) RepositoryUtils.loadFirst(new StandMapElementRelationQuery((MultiValueItem) item), ViewMode.LIST);
            }
            if (stand != null && !stands.contains(stand)) {
                stands.add(stand);
            }
        }
        return stands;
    }

    public CatalogItem getStartNode() {
        return startNode;
    }

    public List getWaypoints() {
        return waypoints;
    }

    // A route is still being walked
    public boolean hasUnfinishedTrip() {
        return NavigationManager.getInstance().hasRoute();
    }

    // The round trip: nearest stand next, back to the start at the end
    public ArrayList calculate(Context context, RoundTripDialog.RoundTripTask task) {
        // Nearest-stand order unless keepOrder was set, then one more leg back to the start node.
        return route(task, keepOrder, true);
    }

    // The walk past the stands in the given order
    public ArrayList compute(Context context, RoundTripDialog.RoundTripTask task) {
        // Always the given order, ending at the last stand without a return leg.
        return route(task, true, false);
    }

    private ArrayList route(RoundTripDialog.RoundTripTask task, boolean inOrder, boolean returnToStart) {
        // Graph nodes and edges are loaded once and shared by every leg; computeLeg builds fresh
        // lists per leg instead of adding stand-specific nodes to these.
        ArrayList graphNodes = new NodeAccessibilityQuery(FeatureConfig.getNavigationType()).load(ViewMode.LIST);
        ArrayList graphEdges = new EdgeQuery().load(ViewMode.LIST);

        // a node for each stand, with the nodes and edges that tie it into the graph
        List stops = new ArrayList();
        List stopNodes = new ArrayList();
        List stopEdges = new ArrayList();
        for (Object s : waypoints) {
            ArrayList nodes = new ArrayList();
            ArrayList edges = new ArrayList();
            CatalogItem node = RoutePlanner.createNodeForStand((Stand) s, nodes, edges);
            // Stands for which createNodeForStand returns null are left out; stops, stopNodes and
            // stopEdges stay index-aligned because they are always added to and removed from
            // together.
            if (node != null) {
                stops.add(node);
                stopNodes.add(nodes);
                stopEdges.add(edges);
            }
        }
        // No usable stand gives null, the same result as a failed or cancelled route.
        if (stops.isEmpty()) {
            return null;
        }
        // the start's geo position, as the stand nodes get theirs, for the nearest stand of the first leg
        MapInfo startMap = AssignmentRepository.getMapInfo(startNode.getMapId());
        double[] startLatLng = new double[2];
        GeoMath.toLatLng(startNode.getX(), startNode.getY(), startLatLng, startMap.getWidth(), startMap.getHeight(),
                startMap.getGeoReference());
        startNode.setLatLng(startLatLng[0], startLatLng[1]);

        ArrayList result = null;
        CatalogItem from = startNode;
        ArrayList fromNodes = new ArrayList();
        ArrayList fromEdges = new ArrayList();
        // Example: 3 stops with returnToStart give 4 legs, the last from the final stand back to
        // startNode; without it, 3 legs.
        int total = stops.size() + (returnToStart ? 1 : 0);
        for (int leg = 0; leg < total; leg++) {
            // A null task runs without progress or cancellation. Cancel discards everything and
            // returns null; skip stops early and returns the legs joined so far, which is still
            // null if no leg was done yet.
            if (task != null) {
                if (task.isCancelled()) {
                    return null;
                }
                if (task.isSkipRequested()) {
                    break;
                }
                task.publishUpdate(leg, total);
            }
            CatalogItem to;
            ArrayList toNodes;
            ArrayList toEdges;
            // Reached only on the return leg, since the stops run out after stops.size() legs; the
            // start node gets no linking nodes or edges.
            if (stops.isEmpty()) {
                to = startNode;
                toNodes = new ArrayList();
                toEdges = new ArrayList();
            } else {
                // Removing the chosen index from all three lists keeps them aligned and visits
                // each stand once.
                int next = inOrder ? 0 : nearest(from, stops);
                to = (CatalogItem) stops.remove(next);
                toNodes = (ArrayList) stopNodes.remove(next);
                toEdges = (ArrayList) stopEdges.remove(next);
            }
            ArrayList part = computeLeg(from, fromNodes, fromEdges, to, toNodes, toEdges, graphNodes, graphEdges);
            // A single leg without a path makes the whole route null.
            if (part == null) {
                return null;
            }
            if (result == null) {
                result = part;
            } else {
                // The first leg becomes the path itself; later legs are joined onto it by
                // appendPath.
                NavigationManager.appendPath(result, part);
            }
            // The stop just reached, with its linking nodes and edges, is the origin of the next
            // leg; the start node begins with none.
            from = to;
            fromNodes = toNodes;
            fromEdges = toEdges;
        }
        return result;
    }

    /**
     * Linear scan by haversine distance on latitude and longitude; only a strictly smaller
     * distance replaces the best, so ties go to the earlier index, and an empty list returns 0.
     */
    private static int nearest(CatalogItem from, List candidates) {
        int best = 0;
        double bestDistance = Double.MAX_VALUE;
        for (int i = 0; i < candidates.size(); i++) {
            CatalogItem c = (CatalogItem) candidates.get(i);
            double d = GeoMath.haversineDistance(from.getLatitude(), from.getLongitude(), c.getLatitude(), c.getLongitude());
            if (d < bestDistance) {
                bestDistance = d;
                best = i;
            }
        }
        return best;
    }

    private static ArrayList computeLeg(CatalogItem from, ArrayList fromNodes, ArrayList fromEdges, CatalogItem to,
            ArrayList toNodes, ArrayList toEdges, ArrayList graphNodes, ArrayList graphEdges) {
        // One leg's nodes: the origin and its linking nodes, then every graph node whose id
        // differs from both from and to so neither endpoint appears twice, then the destination's
        // linking nodes and the destination; the edges are the origin's, the graph's and the
        // destination's.
        ArrayList nodeList = new ArrayList(graphNodes.size() + fromNodes.size() + toNodes.size() + 2);
        nodeList.add(from);
        nodeList.addAll(fromNodes);
        for (Object n : graphNodes) {
            String id = ((CatalogItem) n).getId();
            if (!id.equals(from.getId()) && !id.equals(to.getId())) {
                nodeList.add(n);
            }
        }
        nodeList.addAll(toNodes);
        nodeList.add(to);
        ArrayList edgeList = new ArrayList(graphEdges.size() + fromEdges.size() + toEdges.size());
        edgeList.addAll(fromEdges);
        edgeList.addAll(graphEdges);
        edgeList.addAll(toEdges);
        return RoutePlanner.computePath(true, nodeList, edgeList);
    }
}

/*
 * Finds routes over a graph of map nodes and edges with Dijkstra's algorithm, plus a small turn
 * penalty. computePath links the node list into SearchNodes, with the first node as start and the
 * last as target, and runs dijkstra. buildPath then yields RouteNode copies carrying the cost
 * still to go, and removeRedundantNodes drops straight or near-zero-cost steps. Stands and raw
 * locations are not graph nodes, so createStandNode and createNodeForLocation wrap them in
 * synthetic nodes joined to nearby graph nodes by geodesic-weighted edges. findRoute ties this
 * together for one start, stand or location, and one end stand.
 */
package app.route;

import app.model.AssignmentRepository;
import app.db.query.Answer;
import app.db.query.CatalogItem;
import app.db.query.Edge;
import app.db.query.EdgeQuery;
import app.db.query.EdgesBetweenNodesQuery;
import app.db.query.MapInfo;
import app.db.query.MapQuery;
import app.db.query.NodeAccessibilityQuery;
import app.db.query.NodeBoundsQuery;
import app.db.query.NodesByElementQuery;
import app.db.query.Stand;
import app.db.query.StandByIdQuery;
import app.featureconfig.AppLog;
import app.model.RepositoryUtils;
import app.model.ViewMode;
import app.oauth.NavigationManager;
import app.mapview.GeoMath;

import android.location.Location;
import android.os.SystemClock;
import android.text.TextUtils;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;

public final class RoutePlanner {
    private final Stand endStand;
    private final Stand startStand;
    private final Location location;
    private final String mapId;


    /**
     * Stand-to-stand planning; location and mapId stay null so findRoute starts from the stand.
     */
    public RoutePlanner(Stand start, Stand end) {
        super();
        this.startStand = start;
        this.endStand = end;
        this.location = null;
        this.mapId = null;
    }

    /**
     * Location-to-stand planning; mapId may be null, and then createNodeForLocation uses the map
     * of the first node found near the location.
     */
    public RoutePlanner(Location location, Stand end, String mapId) {
        super();
        this.startStand = null;
        this.endStand = end;
        this.location = location;
        this.mapId = mapId;
    }

    /**
     * Links the synthetic stand node to every graph node of the stand's map element, appending
     * each such node and edge to the given lists. The weight is the geodesic distance from the
     * stand's latitude and longitude to the element node, whose pixel position is converted
     * through map ci.
     */
    public static void addEdgesForStand(CatalogItem node, Answer answer,
                                        MapInfo ci, ArrayList nodeArrayList,
                                        ArrayList edgeArrayList) {

        NodesByElementQuery nodesByElementQuery = new NodesByElementQuery(answer.getId());
        ArrayList nodesForElement = nodesByElementQuery.load(ViewMode.DETAIL);

        for (int i = 0; i < nodesForElement.size(); i++) {
            // The loop index in the id keeps the edges of one stand distinct.
            Edge edge = new Edge(standEdgeId(answer, i), node.getId(), ((CatalogItem) nodesForElement.get(i)).getId(),
                    0.0);
            // calculate distance between map element and dijkstra node
            double[] latlong = new double[2];
            double[] result = new double[2];
            GeoMath.toLatLng(((CatalogItem) nodesForElement.get(i)).getX(), ((CatalogItem) nodesForElement.get(i)).getY(), latlong,
                    ci.getWidth(), ci.getHeight(),
                    ci.getGeoReference());
            // distance between map element and dijkstra node
            GeoMath.vincentyInverse(new double[]{node.getLatitude(), node.getLongitude()},
                    latlong, result);
            edge.setWeight((float) result[0]);

            nodeArrayList.add(nodesForElement.get(i));
            edgeArrayList.add(edge);
        }
    }

    /**
     * Grows nodeList in place with the nodes EdgesBetweenNodesQuery returns for its ids, skipping
     * any id already present.
     */
    private static void expandNodes(List nodeList) {
        List keywordLookup = new ArrayList(nodeList.size());

        for (CatalogItem node : (List<CatalogItem>) nodeList) {
            keywordLookup.add(node.getId());
        }

        EdgesBetweenNodesQuery edgesQuery = new EdgesBetweenNodesQuery(keywordLookup);
        List otherNodes = edgesQuery.load(ViewMode.DETAIL);

        for (CatalogItem node : (List<CatalogItem>) otherNodes) {
            if (!keywordLookup.contains(node.getId())) {
                nodeList.add(node);
                keywordLookup.add(node.getId());
            }
        }
    }

    /**
     * Walks parent links back from the tail, prepending copies, so the list runs start to end.
     * Each node's cost becomes pathCost minus its own search cost: search costs 0, 4 and 10 give
     * 10, 6 and 0. The start's copy thus holds the total that routeCost reads. Costs are written
     * on the original RouteNodes before each copy is taken.
     */
    public static ArrayList buildPath(SearchNode tail) {

        ArrayList result = new ArrayList<>();

        SearchNode searchNode = tail;

        double pathCost = searchNode.cost;
        searchNode.routeNode.cost = 0;

        while (searchNode.parent != null) {
            result.add(0, searchNode.routeNode.copy());
            searchNode = searchNode.parent;
            searchNode.routeNode.cost = pathCost - searchNode.cost;
        }
        result.add(0, searchNode.routeNode.copy());
        return result;
    }

    /**
     * Shortest-path search whose open list is the SearchNode chain itself, kept ordered by cost so
     * the node after the current one is taken as the cheapest candidate. head must lead the chain,
     * with the other nodes still at Double.MAX_VALUE as computePath leaves them.
     */
    static SearchNode dijkstra(SearchNode head, SearchNode tail) {

        double turnAngle = 0;

        head.cost = 0;

        while (head != null && !head.equals(tail)) {

            head.visited = true;

            SearchNode next = head.next;
            // Detaches the current node; next becomes the front of the open list.
            next.previous = null;

            Iterator edges = head.edges.iterator();
            while (edges.hasNext()) {
                SearchEdge edge = (SearchEdge) edges.next();
                SearchNode a, b, c, successor;

                if (edge.target.visited) {
                    continue;
                }

                a = head.parent;
                b = head;

                // The penalty is the turn made at head's parent, between the legs
                // grandparent-to-parent and parent-to-head, so it needs three nodes on the path
                // and is 0 near the start; the angle is divided by 1000 before being added.
                if (a != null && a.parent != null) {
                    c = a.parent;
                    turnAngle = turnAngle(c.routeNode, a.routeNode, b.routeNode);
                } else {
                    turnAngle = 0;
                }

                double dcost = head.cost + (turnAngle / 1000) + edge.weight;

                successor = edge.target;
                if (dcost < successor.cost) {
                    successor.cost = dcost;
                    successor.parent = head;

                    // Moves the improved successor in front of the first later node that costs
                    // more; if none costs more, it stays where it is.
                    SearchNode item = next;

                    // keep the open list ordered by cost
                    while (item != null) {
                        if (item.cost > dcost && !edge.target.equals(item)) {
                            // unlink node
                            if (successor.previous != null) {
                                successor.previous.next = successor.next;
                            }
                            if (successor.next != null) {
                                successor.next.previous = successor.previous;
                            }

                            // relink before item
                            successor.next = item;
                            successor.previous = item.previous;
                            if (item.previous != null) {
                                item.previous.next = successor;
                            } else {
                                // Inserted at the very front, so it is expanded next.
                                next = successor;
                            }
                            item.previous = successor;
                            break;
                        }
                        item = item.next;
                    }
                }
            }

            head = next;
        }

        // Null when the chain ran out before tail became current, or tail was never reached by an
        // edge.
        return (head != null && tail.parent != null) ? tail : null;
    }

    // This is a simple manual way to prefer routes without a lift.
    public static ArrayList computeRouteWithLiftPreference(boolean calculateDistane,
                                                           RouteNode.RouteType routeType,
                                                           ArrayList nodeArrayList,
                                                           ArrayList edgeArrayList,
                                                           ArrayList fromNode,
                                                           ArrayList fromEdge,
                                                           ArrayList toNode,
                                                           ArrayList toEdge) {

        // Start nodes go first and target nodes last, because computePath takes the first entry as
        // start and the last as target.
        ArrayList nodeList = new ArrayList<>((fromNode.size() + nodeArrayList.size() + toNode.size()));
        ArrayList edgeList = new ArrayList<>((fromEdge.size() + edgeArrayList.size() + toEdge.size()));

        nodeList.addAll(fromNode);
        nodeList.addAll(nodeArrayList);
        nodeList.addAll(toNode);

        edgeList.addAll(fromEdge);
        edgeList.addAll(edgeArrayList);
        edgeList.addAll(toEdge);

        ArrayList computedRoute = computePath(calculateDistane, nodeList, edgeList);

        // Only a standard route that uses a lift is checked against an alternative; the recursive
        // call passes NTWithoutLifts, so it does not recurse again.
        if (computedRoute != null && routeType == RouteNode.RouteType.NTStandard) {
            int liftCount = countLifts(computedRoute);
            if( liftCount > 0){
                NodeAccessibilityQuery nodeAccessibilityQuery = new NodeAccessibilityQuery(RouteNode.RouteType.NTWithoutLifts);
                ArrayList nodeArrayListWithoutLifts = nodeAccessibilityQuery.load(ViewMode.DETAIL);

                ArrayList computedRouteWithoutLifts = computeRouteWithLiftPreference(calculateDistane, RouteNode.RouteType.NTWithoutLifts, nodeArrayListWithoutLifts, edgeArrayList,
                        fromNode, fromEdge, toNode, toEdge);

                // Each counted lift adds 150 to the lift route's cost for the comparison: cost 400
                // with one lift gives 550, so a lift-free route costing 500 wins.
                double averageTimePerLiftInSeconds = 3.0 * 50.0;

                if (computedRouteWithoutLifts != null &&
                        routeCost(computedRouteWithoutLifts) < (routeCost(computedRoute) + (liftCount * averageTimePerLiftInSeconds))) {
                    AppLog.logInfo("preferring path without lift");
                    return computedRouteWithoutLifts;
                }else{
                    AppLog.logInfo("preferring path with lift");
                }
            }
        }
        return computedRoute;
    }

    /**
     * Needs a non-empty node list whose first entry has an id; the first node is the start and the
     * last the target. Returns the pruned route, with latitude and longitude refreshed when
     * calculateDistance is set, or null when no path exists.
     */
    public static ArrayList computePath(boolean calculateDistance, ArrayList nodeList,
                                        ArrayList edgeList) {

        // start time
        AppLog.logInfo("start compute path");
        long start = SystemClock.uptimeMillis();

        HashMap idLookup = new HashMap<>(nodeList.size());

        if (nodeList.isEmpty()) {
            AppLog.logDebug("nodesList empty !");
            return null;
        }

        if (nodeList.get(0) == null || ((CatalogItem) nodeList.get(0)).getId() == null) {
            AppLog.logDebug("first element null !");
            return null;
        }

        //
        // initialize list access table
        //

        String head = ((CatalogItem) nodeList.get(0)).getId();
        String tail = ((CatalogItem) nodeList.get(nodeList.size() - 1)).getId();

        // head node
        SearchNode c = new SearchNode(new RouteNode((CatalogItem) nodeList.get(0)));
        // The target is linked straight after the start and every other node is inserted before
        // it, so the chain reads start, others, target.
        SearchNode a = c.linkAfter(new SearchNode(new RouteNode(
                (CatalogItem) nodeList.get(nodeList.size() - 1))));
        SearchNode b;
        SearchNode last = c;

        // index into hash table
        idLookup.put(head, c);
        idLookup.put(tail, c.next);

        Iterator nodes = nodeList.iterator();

        while (nodes.hasNext()) {
            CatalogItem nodeInfo = (CatalogItem) nodes.next();

            String nodeId = nodeInfo.getId();

            // Start and target are already linked; ids are compared here without case but stored
            // in idLookup with their exact case.
            if (nodeId.equalsIgnoreCase(head) || nodeId.equalsIgnoreCase(tail)) {
                continue;
            }

            // A repeated id gets a new SearchNode each time, but idLookup keeps only the last, so
            // only that one receives edges.
            b = new SearchNode(new RouteNode(nodeInfo));

            // index
            idLookup.put(nodeInfo.getId(), b);

            last = last.linkAfter(b);

        } // end of while (nodes)

        //
        // initialize edge access table
        //

        Iterator edges = edgeList.iterator();

        while (edges.hasNext()) {
            Edge edgeInfo = (Edge) edges.next();
            SearchNode s = (SearchNode) idLookup.get(edgeInfo.getSourceId());
            SearchNode t = (SearchNode) idLookup.get(edgeInfo.getTargetId());

            // Edges touching a node outside nodeList are dropped.
            if (s == null || t == null) {
                continue;
            }

            // some transitions between element types may only be taken in one direction
            // add t to edge set of s
            if(!((s.routeNode.getNode() != null && t.routeNode.getNode() != null && t.routeNode.getNode().getType() == 94 && s.routeNode.isPlatform())
                    || (t.routeNode.getNode() != null && t.routeNode.getNode().getType() == 50 && s.routeNode.getNode() != null && s.routeNode.getNode().getType() == 51))) {
                // Each edge is added both ways except toward a type 94 node from a platform and
                // toward a type 50 node from a type 51 node; the reverse check below mirrors this.
                s.edges.add(new SearchEdge(t, edgeInfo.getWeight()));
            }

            if(!((s.routeNode.getNode() != null && t.routeNode.getNode() != null && s.routeNode.getNode().getType() == 94 && t.routeNode.isPlatform())
                    || (s.routeNode.getNode() != null && s.routeNode.getNode().getType() == 50 && t.routeNode.getNode() != null && t.routeNode.getNode().getType() == 51))) {
                // add s to edge set of t
                t.edges.add(new SearchEdge(s, edgeInfo.getWeight()));
            }
        }
        // Empties the caller's list, so it cannot be reused for another call.
        edgeList.clear();

        //
        // dijkstra algorithm
        //

        SearchNode result = dijkstra(c, a);

        if (result == null) {
            AppLog.logInfo("compute path tail is null");

            long finish = SystemClock.uptimeMillis();
            AppLog.logInfo("finish compute path " + (finish - start));
            return null;
        }
        //
        // build path
        //
        ArrayList returnArray = buildPath(result);
        // Pruning runs before coordinates are refreshed, so only kept nodes are converted.
        removeRedundantNodes(returnArray);

        if(calculateDistance) {
            updateNodeCoordinates(returnArray);
        }

        //get calculation time
        long stop = SystemClock.uptimeMillis();
        AppLog.logInfo("finish compute path " + (stop - start));

        return returnArray;
    }

    /**
     * Makes a synthetic node at the centre of the stand's rectangle: x 100 with width 40 gives
     * 120. It also stores the pixel position on the currently shown map and the latitude and
     * longitude, and links the node to its element's graph nodes through the given lists, which
     * never receive the stand node itself.
     */
    public static CatalogItem createStandNode(Answer answer, ArrayList nodeArrayList,
                                              ArrayList edgeArrayList) {

        CatalogItem standNode = new CatalogItem(standNodeId(answer),
                Float.valueOf((answer.getX() + (answer.getWidth() * 0.5f))),
                Float.valueOf((answer.getY() + (answer.getHeight() * 0.5f))), 0,
                answer.getMapId(), answer.getId());

        // x and y stay in source-map pixels for routing, while setMapPosition takes the position
        // carried through latitude and longitude into the current map.
        MapInfo sourceCi = AssignmentRepository.getMapInfo(answer.getMapId());
        MapInfo mapToShowCi = NavigationManager.getInstance().getCurrentMap();
        double[] latLongSource = new double[2];
        GeoMath.toLatLng(standNode.getX(), standNode.getY(),
                latLongSource, sourceCi.getWidth(), sourceCi.getHeight(),
                sourceCi.getGeoReference());
        float[] pixelsForMap = new float[2];
        GeoMath.toPixel(latLongSource[0], latLongSource[1],
                pixelsForMap, mapToShowCi.getWidth(), mapToShowCi.getHeight(),
                mapToShowCi.getGeoReference(), false);
        standNode.setMapPosition(pixelsForMap[0], pixelsForMap[1]);

        standNode.setLatLng(latLongSource[0], latLongSource[1]);

        // connect the stand node to the dijkstra nodes of its map element
        addEdgesForStand(standNode, answer, sourceCi, nodeArrayList, edgeArrayList);
        return standNode;
    }

    /**
     * Returns null, after logging, when the stand has no map element; only the first
     * StandByIdQuery result is used.
     */
    public static CatalogItem createNodeForStand(Stand stand, ArrayList nodeArrayList, ArrayList edgeArrayList) {
        StandByIdQuery standByIdQuery = new StandByIdQuery(stand.getId());
        Answer standAnswer = (Answer) RepositoryUtils.loadFirst(standByIdQuery, ViewMode.LIST);
        if (standAnswer != null) {
            return createStandNode(standAnswer, nodeArrayList, edgeArrayList);
        }
        AppLog.logInfo("no map element found for stand " + stand.getId());
        return null;
    }

    /**
     * Wraps a raw location in a synthetic node linked to graph nodes near it, or returns null when
     * no node lies in the location's bounds or close enough.
     */
    public static CatalogItem createNodeForLocation(Location location,
                                                    String mapId,
                                                    ArrayList nodeArrayList,
                                                    ArrayList edgeArrayList) {

        NodeBoundsQuery nodeBoundsQuery = new NodeBoundsQuery(location);
        ArrayList nodesWithinLocationBounds = nodeBoundsQuery.load(ViewMode.DETAIL);

        if (nodesWithinLocationBounds.isEmpty()) {
            return null;
        }

        MapInfo sourceCi = AssignmentRepository.getMapInfo(mapId != null ? mapId : ((CatalogItem) nodesWithinLocationBounds.get(0)).getMapId());
        float[] pixelsForMap = new float[2];
        GeoMath.toPixel(location.getLatitude(), location.getLongitude(),
                pixelsForMap, sourceCi.getWidth(), sourceCi.getHeight(),
                sourceCi.getGeoReference(), false);

        MapInfo mapToShowCi = NavigationManager.getInstance().getCurrentMap();
        float[] pixelsForMap1 = new float[2];
        GeoMath.toPixel(location.getLatitude(), location.getLongitude(),
                pixelsForMap1, mapToShowCi.getWidth(), mapToShowCi.getHeight(),
                mapToShowCi.getGeoReference(), false);

        // wrap location with a node object

        String wrapperId = String.format("%d-%d", Math.round(pixelsForMap[0]), Math.round(pixelsForMap[1]));

        // The id comes from the rounded source-map pixels, for example 312-87 from 312.4 and 86.6,
        // so locations rounding to the same pixel share an id.
        CatalogItem locationNode = new CatalogItem(locationNodeId(wrapperId),
                Float.valueOf(pixelsForMap[0]),
                Float.valueOf(pixelsForMap[1]), 0,
                sourceCi.getId(), "");
        // As with stand nodes, x and y use the source map while the map position uses the
        // currently shown map.
        locationNode.setMapPosition(pixelsForMap1[0], pixelsForMap1[1]);

        locationNode.setLatLng(location.getLatitude(), location.getLongitude());

        double[] result = new double[2];
        GeoMath.vincentyInverse(new double[]{sourceCi.getNorthWestLatitude(), sourceCi.getNorthWestLongitude()}, new double[]{sourceCi.getSouthEastLatitude(), sourceCi.getSouthEastLongitude()}, result);
        AppLog.logDebug("distance map NW -> SE " + result[0]);
        // A^2 + B^2 = C^2
        double cMapDims = Math.sqrt(Math.pow(sourceCi.getWidth(), 2) + Math.pow(sourceCi.getHeight(), 2));

        // Pixels per unit of geodesic distance: a 3000 by 4000 pixel map has a 5000 pixel
        // diagonal, and with corners 250 apart the factor is 20.
        double distanceFactor = cMapDims / result[0];
        AppLog.logDebug("distance factor " + distanceFactor);

        // The search radius starts at 5 distance units and may grow up to 25, here 100 and 500
        // pixels.
        List nearest = findNearestNodes(locationNode, nodesWithinLocationBounds,
                5.0 * distanceFactor, 25.0 * distanceFactor);
        if (nearest == null) {
            AppLog.logDebug("no nearest nodes");
            return null;
        }

        for (int i = 0; i < nearest.size(); i++) {
            Edge edge = new Edge(locationEdgeId(wrapperId, i),
                    locationNode.getId(),
                    ((CatalogItem) nearest.get(i)).getId(), 0.0);

            // calculate distance between location node and dijkstra node
            double[] latlong = new double[2];
            double[] geoResult = new double[2];

            GeoMath.toLatLng(((CatalogItem) nearest.get(i)).getX(), ((CatalogItem) nearest.get(i)).getY(), latlong,
                    sourceCi.getWidth(), sourceCi.getHeight(),
                    sourceCi.getGeoReference());

            GeoMath.vincentyInverse(new double[]{locationNode.getLatitude(), locationNode.getLongitude()},
                    latlong, geoResult);
            // Edge weights are geodesic distances, as in addEdgesForStand.
            edge.setWeight((float) geoResult[0]);

            nodeArrayList.add(nearest.get(i));
            edgeArrayList.add(edge);
        }
        return locationNode;
    }

    /**
     * Returns the angle between the legs a-to-b and b-to-c in pixel coordinates, or 0 when either
     * leg has zero length and so no direction.
     */
    static double turnAngle(RouteNode a, RouteNode b, RouteNode c) {
        // from a to b
        float ab_x = b.getNode().getX() - a.getNode().getX();
        float ab_y = b.getNode().getY() - a.getNode().getY();

        // from b to c
        float bc_x = c.getNode().getX() - b.getNode().getX();
        float bc_y = c.getNode().getY() - b.getNode().getY();
        if ((ab_x == 0.0f && ab_y == 0.0f) || (bc_x == 0 && bc_y == 0)) {
            return 0;
        } else {
            return GeoMath.angleBetween(ab_x, ab_y, bc_x, bc_y);
        }
    }

    /**
     * The index keeps each stand's edges apart under the shared dijkstraManualId prefix.
     */
    static String standEdgeId(Answer answer, int index) {
        return "dijkstraManualId.Edge." + answer.getId() + "." + index;
    }

    static String locationEdgeId(String id, int index) {
        return "dijkstraManualId.Edge." + id + "." + index;
    }

    static String standNodeId(Answer answer) {
        return "dijkstraManualId.Node." + answer.getId();
    }

    static String locationNodeId(String id) {
        return "dijkstraManualId.Node." + id;
    }

    /**
     * One directed adjacency entry; computePath adds a separate entry for the reverse direction.
     */
    private static final class SearchEdge {
        public SearchNode target;
        public double weight;

        public SearchEdge(SearchNode target, double weight) {
            this.target = target;
            this.weight = weight;
        }
    }

    /**
     * Search state for one node: next and previous chain it into the cost-ordered open list,
     * parent points back along the best path found, and cost stays at Double.MAX_VALUE until an
     * edge reaches the node.
     */
    private static final class SearchNode {
        public RouteNode routeNode;
        public SearchNode next;
        public SearchNode previous;
        public SearchNode parent;
        public ArrayList edges;
        public double cost;
        public boolean visited;

        public SearchNode(RouteNode routeNode) {
            this.routeNode = routeNode;
            next = null;
            previous = null;
            parent = null;
            edges = new ArrayList();
            cost = Double.MAX_VALUE;
            visited = false;
        }

        /**
         * Inserts node directly after this one and returns it, so calls can be chained to append
         * in order.
         */
        public SearchNode linkAfter(SearchNode node) {
            // reconnect any back links
            if (this.next != null) {
                this.next.previous = node;
            }
            node.next = this.next;
            node.previous = this;
            this.next = node;
            return node;
        }
    }

    /**
     * Collects nodes within Euclidean pixel distance min of curNode, doubling min and retrying
     * while none qualify, until min exceeds max: min 100 and max 500 tries 100, 200 and 400, then
     * returns null. Hits are widened with expandNodes; minDist and maxDist are only logged.
     */
    private static List findNearestNodes(CatalogItem curNode, List nodeList,
                                         double min, double max) {

        AppLog.logDebug("#+#+ getNearestNodes min " + min + " max " + max + " nodeList size " + nodeList.size());

        if (min > max) {
            AppLog.logWarning("Could not find nearest nodes with minDistance: " + min + " and maxDistance: " + max);
            return null;
        }

        List nearestNodes = new ArrayList();
        double minDist = Double.MAX_VALUE;
        double maxDist = 0.0;
        for (CatalogItem node : (List<CatalogItem>) nodeList) {
            double dist = Math.sqrt(Math.pow(node.getX() - curNode.getX(), 2) + Math.pow(node.getY() - curNode.getY(), 2));

            if (dist < minDist) {
                minDist = dist;
            }
            if (dist > maxDist) {
                maxDist = dist;
            }

            if (dist <= min) {
                nearestNodes.add(node);
            }
        }

        if (nearestNodes.isEmpty()) {
            AppLog.logDebug("#+#+ found no nearest nodes with minDistance: " + min + " and maxDistance: " + max + " - try again");
            return findNearestNodes(curNode, nodeList, 2 * min, max);
        }

        AppLog.logDebug("#+#+ found nearest nodes " + nearestNodes.size() + " min " + minDist + " max " + maxDist);

        expandNodes(nearestNodes);
        return nearestNodes;
    }

    /**
     * Counts stops whose display name, custom or from the node, is non-empty.
     */
    public static int countNamedNodes(List stops) {
        int result = 0;
        for (RouteNode stop : (List<RouteNode>) stops) {
            if (TextUtils.isEmpty(stop.getDisplayName())) {
                continue;
            }
            result++;
        }
        return result;
    }

    /**
     * Valid only on a non-empty list from buildPath, whose first node holds the total cost.
     */
    public static double routeCost(List node) {
        return ((RouteNode) node.get(0)).cost;
    }

    public static int countLifts(List routeNodes){
        int count = 0;
        for(RouteNode routeNode:(List<RouteNode>)routeNodes){
            if(routeNode.isLift()){
                count++;
            }
        }
        // Lift nodes are halved with integer division, so 5 lift nodes count as 2.
        return count/2;
    }

    /**
     * Loads every map once, then converts each node's pixel position to latitude and longitude
     * using the map whose id equals the node's map id.
     */
    public static void updateNodeCoordinates(ArrayList nodeArray){
        ArrayList mapInfoArray = new MapQuery().load(ViewMode.DETAIL);
        CatalogItem node;
        for(int i = 0; i < nodeArray.size(); i++){
            node = ((RouteNode)nodeArray.get(i)).getNode();
            if(node != null) {
                MapInfo sourceCi = null;
                for(int i1 = 0; i1 < mapInfoArray.size(); i1++){
                    if(node.getMapId().equals(((MapInfo)mapInfoArray.get(i1)).getId())){
                        sourceCi = (MapInfo)mapInfoArray.get(i1);
                        break;
                    }
                }

                double[] latLongSource = new double[2];
                GeoMath.toLatLng(node.getX(), node.getY(),
                        latLongSource, sourceCi.getWidth(), sourceCi.getHeight(),
                        sourceCi.getGeoReference());
                node.setLatLng(latLongSource[0], latLongSource[1]);
            }
        }
    }

    /**
     * Slides a window of three nodes A, B, C along the route and removes B when it adds nothing:
     * the middle of three lift nodes, or, with all three on one map and B not a platform, a turn
     * within plus or minus PI/36 or a B-to-C cost below 1. A kept B gets the turn angle as
     * bearing; triples spanning maps are left as they are.
     */
    private static void removeRedundantNodes(ArrayList stops) {

        int i = 2, size = stops.size();

        while (i < size) {
            int a = i - 2;
            int b = i - 1;
            int c = i;

            RouteNode A = (RouteNode) stops.get(a);
            RouteNode B = (RouteNode) stops.get(b);
            RouteNode C = (RouteNode) stops.get(c);

            if(A.isLift() && B.isLift() && C.isLift()){
                // remove the middle one of three lift nodes
                stops.remove(b);
                size--;
            } else if (A.getNode().getMapId().equalsIgnoreCase(B.getNode().getMapId()) &&
                    B.getNode().getMapId().equalsIgnoreCase(C.getNode().getMapId()) &&
                    !B.isPlatform()) {
                // A, B and C on the same map
                double turnAngle = turnAngle(A, B, C);
                // Since cost is the cost still to go, B.cost minus C.cost is the cost of the step
                // from B to C.
                if ((turnAngle < (Math.PI / 36) && turnAngle > -(Math.PI / 36)) || (B.cost - C.cost) < 1) {
                    // remove B if turn angle is smaller than 5 degree or cost from B to C is smaller than 1
                    stops.remove(b);
                    // After a removal, for i of 4 or more the window moves back so A is rechecked:
                    // at i 5, i becomes 3 then 4, giving the node before A, A and the old C. For i
                    // of 2 or 3 it next checks A, the old C and the node after.
                    i = ((i - 1) > 2) ? i - 2 : i - 1;
                    size--;
                } else {
                    B.setBearing((float) turnAngle);
                }
            }
            i++;
        }
    }

    /**
     * Routes from the start stand, or from the location when no start stand was given, to the end
     * stand over the nodes accessible for selectedRouteType. Returns null when either end has no
     * node.
     */
    public ArrayList findRoute(boolean calculateDistance, RouteNode.RouteType selectedRouteType) {
        NodeAccessibilityQuery nodeAccessibilityQuery = new NodeAccessibilityQuery(selectedRouteType);

        ArrayList nodeArrayList = nodeAccessibilityQuery.load(ViewMode.DETAIL);
        EdgeQuery edgeQuery = new EdgeQuery();
        ArrayList edgeArrayList = edgeQuery.load(ViewMode.LIST);

        CatalogItem startNode = null;
        ArrayList startNodeArray = new ArrayList();
        ArrayList startEdgeArray = new ArrayList();

        if (startStand != null){
            startNode = createNodeForStand(startStand, startNodeArray, startEdgeArray);
        }else if (location != null){
            startNode = createNodeForLocation(location, mapId, startNodeArray, startEdgeArray);
        }

        if (startNode == null) {
            return null;
        }
        // The start node goes first and the end node last, which computePath needs to pick start
        // and target.
        startNodeArray.add(0, startNode);

        ArrayList endNodeArray = new ArrayList();
        ArrayList endEdgeArray = new ArrayList();

        CatalogItem endNode = RoutePlanner.createNodeForStand(endStand, endNodeArray, endEdgeArray);
        if (endNode == null) {
            return null;
        }
        endNodeArray.add(endNode);

        return computeRouteWithLiftPreference(calculateDistance, selectedRouteType,
                nodeArrayList, edgeArrayList, startNodeArray, startEdgeArray, endNodeArray, endEdgeArray);
    }
}

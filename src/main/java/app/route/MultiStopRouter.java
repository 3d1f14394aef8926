/*
 * Builds a route that visits a list of stands in order by joining path segments planned between
 * each pair of consecutive stands. The constructor stores the ordered stand ids and a map from
 * stand id to label. computeRoute loads the shared graph nodes and edges once and creates a node
 * plus its own connecting nodes and edges for each stand. It then plans each leg over the shared
 * graph together with the two stands' connectors, joins the legs into one list, and finally writes
 * the labels onto the matching stops.
 */
package app.route;

import app.db.query.CatalogItem;
import app.db.query.EdgeQuery;
import app.db.query.NodeAccessibilityQuery;
import app.db.query.Stand;
import app.db.query.StandQuery;
import app.model.ViewMode;
import app.oauth.NavigationManager;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

public class MultiStopRouter {
    /**
     * Keyed by stand id; computeRoute re-keys these labels by the created node's element id.
     */
    private final HashMap nameById;
    private final List standIds;

    public MultiStopRouter(List stands, HashMap names) {
        super();
        this.standIds = stands;
        this.nameById = names;
    }

    /**
     * Matches stops by their node's element id; stops that are null, nodes without an id, and ids
     * with no label are skipped, and both the stop and its node receive the label.
     */
    private void applyNames(ArrayList stops, HashMap names) {
        if (names != null){

            for (int i = 0;i < stops.size(); i++){
                RouteNode stop = (RouteNode) stops.get(i);
                if (stop == null) {
                    continue;
                }

                CatalogItem node = stop.getNode();
                if (node == null || node.getElementId() == null) {
                    continue;
                }

                String name = (String) names.get(node.getElementId());
                if (name == null) {
                    continue;
                }
                stop.setCustomName(name);
                node.setName(name);
            }
        }
    }

    /**
     * Returns null as soon as any leg cannot be planned.
     */
    public ArrayList computeRoute(boolean calculateDistane, RouteNode.RouteType selectedRouteType) {

        String id;
        ArrayList stops = null;
        ArrayList newPart;
        HashMap names = new HashMap();

        List standList = new ArrayList();
        List fromNodeArrays = new ArrayList();
        List fromEdgeArrays = new ArrayList();

        NodeAccessibilityQuery nodeAccessibilityQuery = new NodeAccessibilityQuery(
                selectedRouteType);

        ArrayList nodeArrayList = nodeAccessibilityQuery.load(ViewMode.LIST);

        EdgeQuery edgeQuery = new EdgeQuery();
        ArrayList edgeArrayList = edgeQuery.load(ViewMode.LIST);

        // The three lists filled here stay index-aligned with standIds, so leg i can find stand
        // i's node and connectors at index i.
        for (int i = 0; i < standIds.size(); i++) {

            id = (String) standIds.get(i);

            StandQuery standQuery = new StandQuery();

            Stand stand = (Stand) standQuery.findById(ViewMode.LIST, id);

            ArrayList tempiNodes = new ArrayList();
            ArrayList tempiEdges = new ArrayList();

            CatalogItem node = RoutePlanner.createNodeForStand(stand, tempiNodes, tempiEdges);

            // apply custom stand label
            names.put(node.getElementId(), nameById.get(id));

            standList.add(node);
            fromNodeArrays.add(tempiNodes);
            fromEdgeArrays.add(tempiEdges);

        } //end of loop

        // Leg i runs from stand i-1 to stand i, so three ids give two legs: 0 to 1 and 1 to 2.
        for (int i = 1; i < standIds.size(); i++) {
            CatalogItem fromNode = (CatalogItem) standList.get(i - 1);
            CatalogItem toNode = (CatalogItem) standList.get(i);

            ArrayList fromNodes = (ArrayList) fromNodeArrays.get(i - 1);
            ArrayList fromEdges = (ArrayList) fromEdgeArrays.get(i - 1);

            ArrayList toNodes = (ArrayList) fromNodeArrays.get(i);
            ArrayList toEdges = (ArrayList) fromEdgeArrays.get(i);

            // build node list for route
            ArrayList nodeList = new ArrayList(1 + 1 + nodeArrayList.size() + fromNodes.size() + toNodes.size());

            // start stand node first
            nodeList.add(fromNode);

            // Only the start and target stands' connector nodes are added around the shared graph,
            // not those of other stands.
            nodeList.addAll(fromNodes);
            nodeList.addAll(nodeArrayList);
            nodeList.addAll(toNodes);

            // target stand node last
            nodeList.add(toNode);

            // build edge list for route
            ArrayList edgeList = new ArrayList(fromEdges.size() + edgeArrayList.size() + toEdges.size());

            edgeList.addAll(fromEdges);
            edgeList.addAll(edgeArrayList);
            edgeList.addAll(toEdges);

            newPart = RoutePlanner.computePath(true, nodeList, edgeList);

            if (newPart != null) {
                // The first leg's list becomes the accumulator, and each later leg is appended
                // into it.
                if (stops == null) {
                    stops = newPart;
                } else {
                    NavigationManager.appendPath(stops, newPart);
                }
            } else {
                return null;
            }
        }
        // Labels are applied after all legs are joined, so stops from every leg get them.
        applyNames(stops, names);
        return stops;

    }

}

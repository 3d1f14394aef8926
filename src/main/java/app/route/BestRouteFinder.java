/*
 * Picks, among the map elements NodesByImageQuery returns for an image, the one reachable from a
 * start stand at the lowest route cost. findBestRoute runs one RoutePlanner search per candidate
 * and keeps the cheapest result. getBestStand then reports which candidate that was, so call it
 * only after findBestRoute.
 */
package app.route;

import app.db.query.Answer;
import app.db.query.CatalogItem;
import app.db.query.EdgeQuery;
import app.db.query.NodeAccessibilityQuery;
import app.db.query.NodesByImageQuery;
import app.db.query.Stand;
import app.featureconfig.FeatureConfig;
import app.image.ImageEntity;
import app.model.ViewMode;

import java.util.ArrayList;

public class BestRouteFinder {

    private Stand startStand;
    private ImageEntity source;
    /**
     * Written only when a cheaper route is found and not cleared at the start of findBestRoute.
     */
    private Answer bestStand;

	public BestRouteFinder(Stand startStand, ImageEntity source) {
		super();
		this.startStand = startStand;
		this.source = source;		
	}
	
	public ArrayList findBestRoute(boolean calculateDistance, RouteNode.RouteType selectedRouteType) {
		
		Answer answer;
		ArrayList stops = null;
		double cost = Double.MAX_VALUE;
		NodesByImageQuery nodesByImageQuery = new NodesByImageQuery(source);
		ArrayList result = nodesByImageQuery.load(ViewMode.DETAIL);
		
		if (result == null || result.size() == 0) {
			return null;
		}
		
		NodeAccessibilityQuery nodeAccessibilityQuery = new NodeAccessibilityQuery(selectedRouteType);
		ArrayList liftArrayList = nodeAccessibilityQuery.load(ViewMode.DETAIL);
		EdgeQuery edgeQuery = new EdgeQuery();
		ArrayList edgeArrayList = edgeQuery.load(ViewMode.LIST);

		ArrayList nodeArrayList = new ArrayList();
		ArrayList edgeArray = new ArrayList();
		CatalogItem startPos = RoutePlanner.createNodeForStand(startStand, nodeArrayList, edgeArray);
		if (startPos == null) {
			return null;
		}

		// The start node must lead the combined node list, because computePath takes the first
		// node as the search start.
		nodeArrayList.add(0, startPos);
	
		for (int i = 0; i < result.size(); i++) {

			answer = (Answer) result.get(i);

			ArrayList targetNodeArray = new ArrayList();
			ArrayList targetEdgeArray = new ArrayList();

			CatalogItem standPos = RoutePlanner.createStandNode(answer, targetNodeArray, targetEdgeArray);

			// Appended last so this candidate becomes the search target.
			targetNodeArray.add(standPos);

			// The nodes accessible for selectedRouteType form the graph core, while the route type
			// for the lift check comes from FeatureConfig.
			ArrayList newPart = RoutePlanner.computeRouteWithLiftPreference(calculateDistance, FeatureConfig.getNavigationType(), liftArrayList,
                    edgeArrayList, nodeArrayList, edgeArray, targetNodeArray, targetEdgeArray);

			// routeCost reads the total that buildPath stores on the first node; strict less-than
			// keeps the earlier candidate on a tie.
			if (newPart != null && RoutePlanner.routeCost(newPart) < cost) {
				cost = RoutePlanner.routeCost(newPart);
				stops = newPart;
				this.bestStand = answer;
			}
		}
		
		return stops;
		
	}

	public Answer getBestStand(){
		return this.bestStand;
	}
}

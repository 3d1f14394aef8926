/*
 * Wraps a map node with what routing attaches to it: the cost still to go to the route's end, the
 * turn angle kept as bearing, and an optional display label; identity, title and element type
 * queries delegate to the wrapped node.
 */
package app.route;

import app.db.query.Answer;
import app.db.query.CatalogItem;
import app.model.Item;

import android.text.TextUtils;

/**
 * This decorates a map item with the cost used to reach it
 * during the iteration of the routing algorithm.
 * 
 */
public final class RouteNode implements Item {
	/**
	 * After buildPath, the cost still to go from this node to the route's end, so the first node
	 * of a route holds the total.
	 */
	double cost;

	/**
	 * Set by removeRedundantNodes to the turn angle at this node; 0 otherwise.
	 */
	float bearing;

	final CatalogItem node;

	/**
	 * Preferred over the node's own name by getDisplayName.
	 */
	String customName;

    public enum RouteType{ NTStandard, NTBarrierFree, NTWithoutLifts };

    protected RouteNode(CatalogItem node, double cost, float bearing) {
		super();
		this.node = node;
		this.cost = cost;
		this.bearing = bearing;
	}

	@Override
	public boolean isTemporary() {
		return false;
	}

	public RouteNode(CatalogItem node){
		super();
		this.node = node;
		this.cost = 0.0;
		this.bearing = 0.0f;
    }
	
	public void setBearing(float bearing) {
		this.bearing = bearing;
	}
	
	public void setCustomName(String name){
		this.customName = name;
	}
	
	public void setCost(double cost) {
		this.cost = cost;
	}

	public double getCost() {
		return this.cost;
	}

	@Override
	public String ensureUuid() {
		return this.node.ensureUuid();
	}
	
	@Override
	public String getUuid() {
		return this.node.getUuid();
	}


	public CatalogItem getNode() {
		return node;
	}
	
	/**
	 * The copy gets a copied node and the same cost and bearing, but no custom name.
	 */
	public Item copy() {
		return new RouteNode((CatalogItem) node.copy(), this.cost, this.bearing);
	}


	@Override
	public String getId() {
		return this.node.getId();
	}


	@Override
	public String getTitle() {
		return this.node.getTitle();
	}

    /**
     * Returns null when neither the custom name nor the node's name is non-empty.
     */
    public String getDisplayName() {
        if(this.customName != null && !TextUtils.isEmpty(this.customName)){
            return this.customName;
        }else if(node != null && !TextUtils.isEmpty(node.getName())){
            return node.getName();
        }
        return null;
	}
	
	public boolean isStairs() {
		return Answer.ElementType.isStairs(this.node.getType());
	}

	public boolean isEscalator() {
		return Answer.ElementType.isEscalator(this.node.getType());
	}

	public boolean isLift() {
		return Answer.ElementType.isLift(this.node.getType());
	}
	
	public boolean isRamp() {
		return Answer.ElementType.isRamp(this.node.getType());
	}
	
	public boolean isPlatform() {
		return Answer.ElementType.isPlatform(this.node.getType());
	}
}

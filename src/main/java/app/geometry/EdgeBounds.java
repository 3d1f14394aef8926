/*
 * Holds four edge values and a rotation in one array indexed by Side, and derives the midpoints of
 * the box from the edges.
 */
package app.geometry;

/**
 * Ein Objekt dieser Klasse beinhaltet vier Kantenwerte und eine Rotation. Über die Methoden
 * <code>getEast</code>, <code>getNorth</code>, <code>getSouth</code> und <code>getWest</code> kann deren Wert
 * abgefragt werden.
 */
public final class EdgeBounds {
	
	public enum Side {
		NORTH(0),
		EAST(1),
		SOUTH(2),
		WEST(3),
		/* Keine tatsächliche Kante, sondern die Rotation */
		ROTATION(4);
		
		private int index;
		
		Side(int i) {
			this.index = i;
		}
		
		public int getIndex() {
			return this.index;
		}
	}
  
	/**
	 * True only when the array constructor copied at least five values.
	 */
	private boolean initialized;
	private double[] values;
  
	public EdgeBounds() {
		// Every slot starts at 100000 until real values are supplied.
		values = new double[5];
		for(int i = 0; i< 5; i++) {
			this.values[i] = 100000;
		}
		this.initialized = false;
	}

	public EdgeBounds(double[] bounds) {
		this();
		// A null or shorter array leaves the defaults in place; entries beyond index 4 are
		// ignored.
		if(bounds != null && bounds.length >= 5) {
			this.values[0] = bounds[0];
			this.values[1] = bounds[1];
			this.values[2] = bounds[2];
			this.values[3] = bounds[3];
			this.values[4] = bounds[4];
			this.initialized = true;
		}
	}
	
	public double getEast() {
		return getValue(Side.EAST);
	}
	
	public double getValue(Side side) {
		return this.values[side.getIndex()];
	}

	public double getNorth() {
		return getValue(Side.NORTH);
	}
	
	
	public double getRotation() {
		return getValue(Side.ROTATION);
	}

	public double getSouth() {
		return getValue(Side.SOUTH);
	}

	public double getWest() {
		return getValue(Side.WEST);
	}
  
	public double getMidX() {
		// For example, west 2 and east 6 give 2 + (6 - 2)/2 = 4; getMidY does the same with south
		// and north.
		return getWest() + (getEast() - getWest())/2.0;
	}

	public double getMidY() {
		return getSouth() + (getNorth() - getSouth())/2.0;
	}
	

}

package app.exhibit;

/** Marker for exhibitable entries such as companies, products or press info. */
public interface Exhibit extends Exhibitable {    
}

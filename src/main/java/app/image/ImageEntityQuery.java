package app.image;

/** The point-of-interest types that occur on the maps, for the map's POI selection. */
public class ImageEntityQuery extends PoiTypeQuery {
}

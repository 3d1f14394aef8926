package app.db.query;

import app.image.ImageEntity;

/**
 * The map elements (KARTENELEMENTE) of one POI type, e.g. every toilet, to route to the nearest one.
 */
public class NodesByImageQuery extends MapElementQuery {

    public NodesByImageQuery(ImageEntity poiType) {
        super(poiType.getTypeId());
    }
}

package app.route;

/**
 * The routing graph of a map, as the map view holds it.
 */
public class Graph {
}

package app.route;

/**
 * A routing graph a simulated position moves along, for the map view's demo mode.
 */
public class SimulationGraph extends Graph {
}

package de.teldatix.android.eyeguidemap.lib.graphic;

/**
 * State of a pan of the map view.
 */
final class PanState {
}

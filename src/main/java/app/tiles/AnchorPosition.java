/*
 * Enumerates two anchor positions, BOTTOM and CENTER.
 */
package app.tiles;

public enum AnchorPosition {
    BOTTOM, CENTER
}

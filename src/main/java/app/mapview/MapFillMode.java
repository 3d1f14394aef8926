/*
 * Enumerates two fill modes: SEE_ALL and FILL_SCREEN.
 */
package app.mapview;

public enum MapFillMode {
   SEE_ALL,
   FILL_SCREEN;
}

/*
 * Enumerates three alignment values: LEFT_TOP, CENTER and BOTTOM_RIGHT.
 */
package app.mapview;

public enum Alignment {
   LEFT_TOP,
   CENTER,
   BOTTOM_RIGHT;
}

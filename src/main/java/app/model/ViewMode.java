/*
 * Chooses list or detail form when repositories build queries and map rows.
 */
package app.model;

public enum ViewMode {

    LIST, DETAIL
}

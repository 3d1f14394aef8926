/*
 * Empty abstract base type in this package; it declares no members and holds no state.
 */
package app.web;

public abstract class BaseHelper {
}

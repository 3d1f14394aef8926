package app.core;

/**
 * The common parent of the app's functional interfaces.
 */
public interface Base {
}

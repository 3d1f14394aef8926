package app.api;

/**
 * A value that has a name.
 */
public interface Named {
}

package app.api;

/**
 * A value that can be shown to the user.
 */
public interface Displayable {
}

package app.api;

/**
 * A value that is available only at certain times.
 */
public interface OpeningHours {
}

package agenda;

/**
 * Marks items that open as a location page (AppUris.uriForEntry).
 */
public interface Location {
}

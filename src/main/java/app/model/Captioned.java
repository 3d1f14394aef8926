package app.model;

/**
 * Contract for objects that can report a caption string.
 */
public interface Captioned {

    public String getCaption();
}

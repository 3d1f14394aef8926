package app.imaging;

/**
 * Where {@link BitmapScaler} puts a scaled image across its target.
 */
public enum HorizontalAlign {
    CENTER_X
}

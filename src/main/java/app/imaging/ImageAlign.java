package app.imaging;

/**
 * Where {@link BitmapScaler} puts a scaled image along the height of its target.
 */
public enum ImageAlign {
    START_Y,
    END_Y
}

package app.imaging;

/**
 * How {@link BitmapScaler} scales an image into its target size.
 */
public enum ScaleMode {
    /** To the width of the target, the aspect kept; the height may be cut or left free. */
    FIT_X
}

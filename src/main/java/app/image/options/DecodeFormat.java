package app.image.options;

/**
 * Commonly used formats for decoded images.
 * {@link #PREFER_ARGB_8888} is the default.
 */
public enum DecodeFormat {
    PREFER_ARGB_8888,

    /**
     * RGB_565 stores two bytes per pixel and has no alpha channel.
     */
    PREFER_RGB_565;

    /**
     * {@link #PREFER_ARGB_8888}, the default.
     */
    public static final DecodeFormat DEFAULT = PREFER_ARGB_8888;
}

package app.image.options;

/**
 * Allows the specification of the color space to use
 */
public enum ColorSpace {
    /**
     * Names follow the standard sRGB and Display P3 color spaces.
     */
    SRGB,

    DISPLAY_P3
}

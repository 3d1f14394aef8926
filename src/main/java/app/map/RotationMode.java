package app.map;

/**
 * How the map follows the device's orientation: not at all, by compass direction, by pitch, or both.
 */
public enum RotationMode {
    NOTHING, ALL, ONLY_DIRECTION, ONLY_PITCH, DIRECTION_AND_PITCH;

    // The map turns with the device's direction, so the screen rotation counts too
    public static boolean appliesScreenRotation(RotationMode mode) {
        return mode == ALL || mode == ONLY_DIRECTION || mode == DIRECTION_AND_PITCH;
    }

    public static boolean isActive(RotationMode mode) {
        return mode != null && mode != NOTHING;
    }
}

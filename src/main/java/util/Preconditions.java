package util;

/**
 * Static constraint helper methods.
 */
public abstract class Preconditions {

    /**
     * Requires a boolean expression to be true. This method throws an
     * IllegalArgumentException if the received parameter is false.
     */
    private static void require(boolean aBooleanExpression, String message) {
        if (!aBooleanExpression) {
            // A null or blank message falls back to the generic text.
            throw new IllegalArgumentException(hasText(message) ? message
                : "Received an invalid parameter");
        }
    }

    public static void requireNonEmpty(String string, String message) {
        require(hasText(string), message);
    }

    public static void requireNonNull(Object object, String message) {
        require(object != null, message);
    }

    /**
     * Whitespace-only text counts as empty. For example, "  " gives false and " a" gives true.
     */
    public static boolean hasText(String str) {
        if ((str == null) || str.isEmpty()) {
            return false;
        }

        int strLen = str.length();
        for (int i = 0; i < strLen; i++) {
            if (!Character.isWhitespace(str.charAt(i))) {
                return true;
            }
        }
        return false;
    }
}

/*
 * Pairs a value with an optional display text; getDisplayName returns the second string, or the
 * first when the second is null or empty.
 */
package app.ui;

import android.text.TextUtils;

public final class NamePair {

    public NamePair(String _first, String _second) {
        first = _first;
        second = _second;

    }

    public NamePair(String _first) {
        this(_first, null);
    }

    String first;
    String second;


    /**
     * Returns null for null input; otherwise each resulting pair carries only its first string, so
     * it displays that string.
     */
    public static NamePair[] fromStrings(String[] strings) {
        NamePair[] result = null;
        if (strings != null) {
            result = new NamePair[strings.length];
            for (int i = 0; i < strings.length; i++) {
                result[i] = new NamePair(strings[i]);
            }
        }
        return result;

    }

    public String getFirst() {
        return first;
    }

    public String getDisplayName() {
        return TextUtils.isEmpty(second) ? first : second;
    }
}

/*
 * Holder of one key and its array of values; the getter returns the stored array itself, not a
 * copy.
 */
package app.model;

public final class ValueGroup {

    private final String key;
    private final String[] values;

    public ValueGroup(String key, String[] values) {
        this.key=key;
        this.values=values;
    }

    public String getKey() {
        return key;
    }

    public String[] getValues() {
        return values;
    }
}

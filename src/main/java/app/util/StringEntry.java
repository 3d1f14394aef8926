/*
 * A mutable Map.Entry holding a String key and a String value.
 */
package app.util;

import java.util.Map;

public final class StringEntry implements Map.Entry {
    final String key;

    String value;

    public StringEntry(String key, String value) {
        this.key = key;
        this.value = value;
    }

    @Override
    public String getKey() {
        return key;
    }

    @Override
    public String getValue() {
        return value;
    }

    public String updateValue(String newValue) {
        this.value = newValue;
        return newValue;
    }

    /**
     * Casts to String, so any other type throws ClassCastException; returns the new value.
     */
    @Override
    public Object setValue(Object newValue) {
        return updateValue((String) newValue);
    }
}

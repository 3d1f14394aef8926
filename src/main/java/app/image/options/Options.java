/*
 * Map from Option to chosen value that serves as a cache Key: its equality, hash and digest all
 * come from the stored entries.
 */
package app.image.options;

import androidx.collection.ArrayMap;

import java.security.MessageDigest;

public final class Options implements Key {
    private final ArrayMap values = new com.bumptech.glide.util.CachedHashCodeArrayMap();

    private static <T> void updateEntry(Option keyValue, Object value, MessageDigest messageDigest) {
        keyValue.update(value, messageDigest);
    }

    public void updateDiskCacheKey(MessageDigest digest) {
        // Feeds entries in map order, each through its own Option's updater, so memory options
        // leave the digest unchanged.
        for(int i = 0; i < this.values.size(); ++i) {
            Option<?> key = (Option)this.values.keyAt(i);
            Object value = this.values.valueAt(i);
            updateEntry(key, value, digest);
        }

    }

    public <T> T get(Option<T> option) {
        // Falls back to the option's default only when the option was never set; a value
        // explicitly set to null is returned as null.
        return this.values.containsKey(option) ? (T) this.values.get(option) : option.getValue();
    }

    public void putAll(Options other) {
        // Entries from other overwrite existing values stored under the same Option.
        this.values.putAll((androidx.collection.SimpleArrayMap) other.values);
    }

    /**
     * Returns this so that calls can be chained.
     */
    public <T> Options set(Option<T> option, T value) {
        this.values.put(option, value);
        return this;
    }

    public boolean equals(Object o) {
        if (o instanceof Options) {
            Options other = (Options)o;
            return this.values.equals(other.values);
        } else {
            return false;
        }
    }

    public int hashCode() {
        return this.values.hashCode();
    }

    public String toString() {
        return "Options{values=" + this.values + '}';
    }
}

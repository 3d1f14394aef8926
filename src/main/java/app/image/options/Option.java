/*
 * Typed, named option whose identity is its key string alone. It carries a default value and an
 * Updater that decides how a chosen value is written into a MessageDigest. disk options hash their
 * key bytes and value text, while memory options add nothing to the digest.
 */
package app.image.options;

import java.security.MessageDigest;

public final class Option<T> {
    private static final Updater EMPTY_UPDATER = new Updater() {
        public void update(byte[] keyBytes, Object value, MessageDigest messageDigest) {
        }
    };
    private final T value;
    private final Updater updater;
    private final String key;
    /**
     * Computed lazily; a race only repeats the same conversion, and volatile publishes the result
     * to other threads.
     */
    private volatile byte[] keyBytes;

    private Option(String key, T defaultValue, Updater updater) {
        // Glide's Preconditions reject an empty key and a null updater.
        this.key = com.bumptech.glide.util.Preconditions.checkNotEmpty(key);
        this.value = defaultValue;
        this.updater = com.bumptech.glide.util.Preconditions.checkNotNull(updater);
    }

    public static <T> Option<T> of(String key, T value, Updater updater) {
        return new Option(key, value, updater);
    }

    private static Updater getEmptyUpdater() {
        return EMPTY_UPDATER;
    }

    private byte[] getKeyBytes() {
        if (this.keyBytes == null) {
            this.keyBytes = this.key.getBytes(Key.CHARSET);
        }

        return this.keyBytes;
    }

    public static <T> Option<T> disk(String key) {
        return new Option(key, (Object)null, new Updater() {
            public void update(byte[] keyBytes, Object value, MessageDigest messageDigest) {
                messageDigest.update(keyBytes);
                // The value is added as its String.valueOf text, so null is hashed as "null".
                messageDigest.update(String.valueOf(value).getBytes(Key.CHARSET));
            }
        });
    }

    public static <T> Option<T> memory(String key, T defaultValue) {
        return new Option(key, defaultValue, getEmptyUpdater());
    }

    public T getValue() {
        return this.value;
    }

    /**
     * Options with the same key are equal even when their defaults or updaters differ.
     */
    public boolean equals(Object o) {
        if (o instanceof Option) {
            Option<?> other = (Option)o;
            return this.key.equals(other.key);
        } else {
            return false;
        }
    }

    public void update(T value, MessageDigest messageDigest) {
        this.updater.update(this.getKeyBytes(), value, messageDigest);
    }

    public int hashCode() {
        return this.key.hashCode();
    }

    public String toString() {
        return "Option{key='" + this.key + '\'' + '}';
    }

    public interface Updater {
        void update(byte[] keyBytes, Object value, MessageDigest messageDigest);
    }
}

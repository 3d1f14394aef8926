/*
 * Process-wide singleton that maps string keys to ItemLoader instances, holding them in two
 * parallel lists. With maxSize 1 it never holds more than one loader, and put evicts the oldest
 * entry first. take returns a loader and removes it at once.
 */
package app.browse;

import app.featureconfig.AppLog;

import java.util.ArrayList;
import java.util.List;

/**
 * Cache, der Loader anhand eines Schlüssels vorhält.
 * Hält höchstens maxSize Einträge im Speicher.
 */
public class PageCache {

    /**
     * A value of 1 means each put replaces whatever was cached.
     */
    private static int maxSize = 1;

    private static PageCache instance;

    /**
     * values.get(i) belongs to keys.get(i); every removal drops both lists at the same index to
     * keep them aligned.
     */
    private List<ItemLoader> values;
    private List<String> keys;

    private PageCache() {
        values = new ArrayList<ItemLoader>();
        keys = new ArrayList<String>();
    }

    /**
     * Only the creation of the instance is synchronized; put, get, take and remove are not.
     */
    public synchronized static PageCache getInstance() {
        if (instance == null) {
            instance = new PageCache();
        }
        return instance;
    }

    public PageCache put(String key, ItemLoader loader) {
        // Evicts the oldest key first. With "a" cached, put("b") removes "a" and then stores "b".
        // When "b" is already the cached key, this step removes it and the next remove finds
        // nothing.
        if (values.size() >= maxSize) {
            remove(keys.get(0));
        }
        // Drops any earlier entry for the same key, so a key never has two indexes.
        remove(key);
        keys.add(key);
        values.add(loader);
        return this;
    }

    public PageCache clear() {
        values.clear();
        keys.clear();
        return this;
    }

    public ItemLoader get(String key) {
        int n = keys.indexOf(key);
        if (n >= 0) {
            return values.get(n);
        }
        return null;
    }

    /**
     * Returns null when the key is absent. Any exception is logged and also gives null.
     */
    public ItemLoader take(String key) {
        try {
            ItemLoader loader = get(key);
            remove(key);
            return loader;
        } catch (Exception e) {
            AppLog.logUnknownThrowable(e);
        }
        return null;
    }

    public PageCache remove(String uri) {
        int n = keys.indexOf(uri);
        if (n >= 0) {
            values.remove(n);
            keys.remove(n);
        }
        return this;
    }
}

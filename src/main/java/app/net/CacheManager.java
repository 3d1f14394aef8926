/*
 * Holds one process-wide map from a CacheEntry's text to the entry; every method is synchronized
 * on the single instance that getInstance creates on first use.
 */
package app.net;

import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.TimeUnit;

/**
 * Keeps the responses of the matchmaking requests for a few minutes.
 */
public final class CacheManager {

    private static final long MAX_AGE_MILLIS = TimeUnit.MINUTES.toMillis(5);

    private static CacheManager instance;

    private final Map<String, CacheEntry> entries = new HashMap<>();

    public static synchronized CacheManager getInstance() {
        if (instance == null) {
            instance = new CacheManager();
        }
        return instance;
    }

    public synchronized CacheEntry get(String key) {
        CacheEntry entry = entries.get(key);
        // Age is measured from the entry's own time; an entry older than five minutes is removed
        // only when looked up, and null is returned.
        if (entry != null && System.currentTimeMillis() - entry.getTime() > MAX_AGE_MILLIS) {
            entries.remove(key);
            return null;
        }
        return entry;
    }

    public synchronized void put(CacheEntry entry) {
        entries.put(entry.toString(), entry);
    }

    public synchronized void clear() {
        entries.clear();
    }
}

/*
 * A process-wide, lazily created cache of query results, keyed by query text with the arguments
 * substituted. All access is synchronized. The map keeps insertion order and drops its oldest
 * entry after each insert when it exceeds maxEntries or the application reports low memory.
 */
package app.db;

import de.teldatix.android.eyeguidecf.EyeGuideCFApp;

import java.util.LinkedHashMap;
import java.util.Map;

public class QueryCache {
	private static int maxEntries = 10000;
	private static QueryCache instance;

	private final LinkedHashMap cache;

	private QueryCache() {
		cache = new LinkedHashMap() {
			protected boolean removeEldestEntry(Map.Entry peek) {
				return EyeGuideCFApp.getInstance().isLowMemory()
						|| size() > QueryCache.maxEntries;
			}
		};
	}

	public static synchronized QueryCache getInstance() {
		if (instance == null) {
			instance = new QueryCache();
		}
		return instance;
	}

	public synchronized void put(SqlQuery sqlQuery, Object o) {
		if (sqlQuery != null && o != null) {
			cache.put(sqlQuery.toString(), o);
		}
	}

	public synchronized void clear() {
		cache.clear();
	}

	public synchronized Object get(String sqlQuery) {
		return cache.get(sqlQuery);
	}
}

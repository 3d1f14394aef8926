/*
 * Wraps HttpRequestTask with a response cache keyed by the CacheEntry's string form. Before going
 * to the network, a cached response is returned when caching is on. Only String results, meaning
 * HTTP 200 bodies, are stored; error codes and exceptions are not.
 */
package app.net;

import app.net.CacheEntry;
import app.net.CacheManager;

import android.content.Context;

import okhttp3.Request;

public class CachedRequestTask extends HttpRequestTask {
    private CacheEntry cacheEntry;
    private boolean useCache;

    public CachedRequestTask(final Context context,
                             final boolean showProgress,
                             final Request request,
                             final ResponseCallback callback) {
        super(context, showProgress, request, callback);
        // The entry's timestamp is set at construction, not when the request runs.
        cacheEntry = new CacheEntry(request, System.currentTimeMillis());
        useCache = true;
    }

    public CachedRequestTask(
            final Context context,
            final boolean showProgress,
            final Request request,
            final ResponseCallback callback,
            boolean useCache) {
        this(context, showProgress, request, callback);
        // Turning the cache off skips only the lookup; fresh String results are still written to
        // the cache.
        this.useCache = useCache;
    }

    @Override
    protected Object runRequest(final String... params) {
        if (useCache) {
            CacheEntry cacheResult = CacheManager.getInstance().get(this.cacheEntry.toString());
            if (cacheResult != null) {
                return cacheResult.getResponse();
            }
        }

        Object result = super.runRequest(params);
        if (result instanceof String) {
            this.cacheEntry.setResponse((String) result);
            CacheManager.getInstance().put(this.cacheEntry);
        }

        return result;
    }
}

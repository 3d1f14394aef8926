/*
 * Manages the configured RSS feeds: it resolves their URLs, downloads and parses them, counts the
 * items newer than the last read time, and keeps per-feed counts for listeners. Feed URLs come
 * from the rssFeeds entry of the web tours config, with an optional extra feed appended. fetchFeed
 * coalesces concurrent fetches of one URL, merges inbox items into file-scheme feeds, caches
 * remote feeds and stores the new-item count in preferences, which getNewCount then reads back. A
 * TopicListTask started from refreshFeeds computes the counts for every feed and hands them to
 * listeners through updateCounts, and markRead zeroes the count of one feed.
 */
package app.content;

import app.util.PropertyListMap;
import app.util.FeedParser;
import app.util.AppUris;

import android.os.AsyncTask;

import com.google.android.gms.common.util.ArrayUtils;

import de.teldatix.android.eyeguidecf.EyeGuideCFApp;

import app.task.TopicListTask;

import app.featureconfig.AppLog;
import app.featureconfig.FeatureConfig;

import app.util.AppUtils;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.ConnectException;
import java.net.MalformedURLException;
import java.net.URL;
import java.net.URLConnection;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.TimeUnit;

import org.xmlpull.v1.XmlPullParserException;

public final class RssFeedManager {

	private static RssFeedManager instance = null;
	
	/**
	 * Parsed items keyed by URL string; only feeds not on the file scheme are stored here.
	 */
	private final Map<String, List<FeedParser.FeedItem>> cache = new HashMap<String, List<FeedParser.FeedItem>>();
	
	private String extraFeedUrl;

	/**
	 * Latest new-item counts per feed, indexed like getFeedUrls; null until a refresh has
	 * delivered them.
	 */
	private List<Long> rssCounts;
	private TopicListTask fetchTask;
	private final Collection<FeedListener> listeners = new ArrayList<FeedListener>();
	
	private RssFeedManager() {

    }

    /**
     * Zeroes the count of the feed whose URL string matches and republishes the list; if there are
     * no counts yet, it starts a full refresh instead. For example, counts [3, 1] and a URL equal
     * to feed 1 become [3, 0].
     */
    private synchronized void clearCount(URL feedUrl) {
        if (feedUrl != null) {
            List counts;
            if ((counts = rssCounts) == null || counts.size() <= 0) {
                refreshFeeds();
                return;
            }
            try {
                String url = feedUrl.toString();
                int matchingIndex = -1;
                counts = rssCounts;
                int nSize = counts.size();
                for (int i = 0; i < nSize; ++i) {
                    URL feed = getFeedUrl(i);
                    if (feed == null || url.compareTo(feed.toString()) != 0)
                        continue;
                    matchingIndex = i;
                    break;
                }
                if (matchingIndex >= 0) {
                    // Without a match the counts stay unchanged, but listeners are still notified.
                    counts.set(matchingIndex, (long)0);
                }
                updateCounts(counts);
            }
            catch (Exception ex) {
                AppLog.logWarningWithCause("clearRssCount error: ", ex);
            }
        }
    }

    /**
     * Reads to the end of the stream in 16 KiB chunks; the caller closes the stream.
     */
    private byte[] readAll(InputStream is) throws IOException {
        ByteArrayOutputStream os = new ByteArrayOutputStream();

        final int bufSize = 16384;
        byte[] buffer = new byte[bufSize];
        int count;
        while ((count = is.read(buffer, 0, bufSize)) != -1) {
            os.write(buffer, 0, count);
        }
        os.flush();
        return os.toByteArray();
    }

    /**
     * Returns null when there is no config. The extra feed always goes last, so the indexes of the
     * configured feeds do not shift.
     */
    private String[] getFeedUrls() {
		PropertyListMap map = EyeGuideCFApp.getInstance().getWebToursConfig();
		if (map == null)
			return null;
		// return the RSS feeds as String array, or null if not found
		String[] feeds = (String[])map.get("rssFeeds");
        if (extraFeedUrl != null) {
            String [] extraFeed = { extraFeedUrl } ;
            if (feeds == null || feeds.length == 0)
                return extraFeed;
            feeds = ArrayUtils.concat(feeds, extraFeed);
        }
        return feeds;
	}
	
	
	public static RssFeedManager getInstance() {
		if (instance == null)
			instance = new RssFeedManager();
		return instance;
	}
    /**
     * Replaces the counts and passes the same list to every listener.
     */
    private synchronized void updateCounts(List<Long> counts) {
		rssCounts = counts;
		 
		if(listeners.size()>0){
			for(FeedListener listener:listeners){
				listener.onItemsChanged(rssCounts);
			}	
		}
	}
	
	public void addListener(FeedListener listener) {
		listeners.add(listener);
	}

	
	/**
	 * Clears the listener on any earlier task, which is the one that routed its counts into
	 * updateCounts, then starts a new task on the shared thread pool.
	 */
	public void refreshFeeds() {

		if (fetchTask != null) {
			fetchTask.setListener(null);
		}
		
		fetchTask = new TopicListTask();
    
		fetchTask.setListener(counts -> updateCounts(counts));

		fetchTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
	}
	
	public void removeCache(URL feedUrl) {
		cache.remove(feedUrl.toString());
	}

	public List<FeedParser.FeedItem> getCached(URL feedUrl) {
		return cache.get(feedUrl.toString());
	}
	
	/**
	 * Any string starting with "http", https included, is parsed as it is, and any other string is
	 * resolved as a local path. Returns null when the URL is malformed.
	 */
	public URL toUrl(String feedUrl) {
		try {
			if (feedUrl.startsWith("http")) {
				return new URL(feedUrl);
			}
			else {
				// build url from a local path
				return new URL(AppUris.localUri(feedUrl).toString());
			}
		}
		catch (MalformedURLException ex) {
			AppLog.logSourceError(RssFeedManager.class, ex);
		}
		return null;
	}
	
	/**
	 * An index out of range, or a missing config, gives null.
	 */
	public URL getFeedUrl(int index) {
		String[] feeds = getFeedUrls();
		if (feeds != null && index >= 0 && index < feeds.length) {
			return toUrl(feeds[index]);
		}
		return null;
	}
	
	public int getFeedCount() {
		String[] feeds = getFeedUrls();
		if (feeds != null) {
			return feeds.length;
		}
		return 0;
	}
	
	/**
	 * Preference key for a feed: file URLs use their relative path, and all others use the full
	 * URL.
	 */
	public String urlKey(URL feedUrl) {
		if (AppUris.isFileScheme(feedUrl.getProtocol()))
			return AppUris.relativeUrlPath(feedUrl);
		else
			return feedUrl.toString();
	}
	
	public void removeListener(FeedListener listener) {
		listeners.remove(listener);
	}

	/**
	 * Marker shared by concurrent fetches of one URL; when the first fetch ends it sets done and
	 * wakes the waiters.
	 */
	private class PendingFetch {
	    public boolean done;
	}

	private final Map<String, PendingFetch> inFlight = new HashMap<String, PendingFetch>();

	/**
	 * Passes the file-scheme flag as the synchronous argument, so a file feed that is already
	 * being fetched is waited on, while a duplicate remote fetch returns null.
	 */
	public List<FeedParser.FeedItem> fetch(URL feedUrl) throws IOException, InterruptedException, XmlPullParserException {
		boolean filter = AppUris.isFileScheme(feedUrl.getProtocol());
	    return fetchFeed(feedUrl, filter);
	}

	/**
	 * If another call is already fetching the same URL, a non-synchronous call returns null at
	 * once, and a synchronous one waits and then uses the cache. It fetches itself only when the
	 * cache is empty, which is always the case for file feeds. The first caller owns the marker
	 * and releases it in finally, even when the fetch fails.
	 */
	public List<FeedParser.FeedItem> fetchFeed(URL feedUrl, boolean synchronous) throws IOException, InterruptedException, XmlPullParserException {
		List<FeedParser.FeedItem> items;
        boolean wasAlreadyInFlight = false;
		String key = feedUrl.toString();
		PendingFetch in = null;
		try {
		    boolean filter;
		    synchronized (inFlight) {
                in = inFlight.get(key);
                if (in == null) {
                    in = new PendingFetch();
                    inFlight.put(key, in);
                }
                else
                    wasAlreadyInFlight = true;
            }

            filter = AppUris.isFileScheme(feedUrl.getProtocol());

            if (wasAlreadyInFlight) {
                if (!synchronous)
                    return null;
                synchronized (in) {
                    // done is checked under the marker's lock, so a fetch that finished before
                    // this point is not waited for.
                    if (!in.done)
                        in.wait();
                }
                items = getCached(feedUrl);
                if (items != null)
                    return items;
            }

            InputStream is = null;

            URLConnection urlConnection = feedUrl.openConnection();
            is = urlConnection.getInputStream();

            byte[] bytes = readAll(is);
            is.close();
            FeedParser parser = new FeedParser();
            try {
                items = parser.parse(new ByteArrayInputStream(bytes));
            } catch (Exception e) {
                // A parse failure is rethrown as it is when the connection still points at the
                // requested host; if the connection ended at another host, as after a redirect, it
                // becomes a ConnectException.
                if (feedUrl.getHost().equals(urlConnection.getURL().getHost())) {
                    throw e;
                }
                throw new ConnectException("rethrowing as ConnectException: " + e.toString());
            }
            // For file feeds, undated items take the install time, items dated after now are
            // dropped, inbox items up to now are merged in, and the list is sorted newest first.
            if (filter) {
                long cutOf = new Date().getTime();
                List<FeedParser.FeedItem> newList = new ArrayList<>();
                for (FeedParser.FeedItem item : items) {
                    if (item.getPubDate() == null)
                        item.setPubDate(AppUtils.formatRfc822(FeatureConfig.getInstallTime()));
                    if (item.getPubDate() == null || item.getPubDate().getTime() > cutOf) {
                        if (item.getPubDate() == null)
                            AppLog.logError("rss item without pub date");
                        continue;
                    }
                    newList.add(item);
                }
                newList.addAll(InboxStore.getItemsBefore(cutOf));
                Collections.sort(newList, new Comparator<FeedParser.FeedItem>() {
                    public int compare(FeedParser.FeedItem a, FeedParser.FeedItem b) {
                        return -a.getPubDate().compareTo(b.getPubDate());
                    }
                });
                items = newList;
            }

            String rssLastRequest = EyeGuideCFApp.getInstance().getStringPrefOrDefault("rss_req_" + urlKey(feedUrl), null);
            long nNewCount = 0;
            // if rss_req_cnt is not set, calculate the items shown on start
            if (rssLastRequest == null) {
                nNewCount = items.size();
            }
            else {
                // Publication dates pass through the compact format before the comparison, so both
                // sides share its precision. For example, a last read at 10:00 with items at
                // 09:30, 10:15 and 11:00 gives a count of 2.
                long rssPrevRequest = AppUtils.parseCompactTimestamp(rssLastRequest);

                for (FeedParser.FeedItem item : items) {
                    Date pud = item.getPubDate();
                    if (pud != null && AppUtils.parseCompactTimestamp(AppUtils.formatCompactDateTime(pud)) > rssPrevRequest) {
                        ++nNewCount;
                    }
                }
            }
            if (!filter) {
                // cache the retrieved items
                cache.put(feedUrl.toString(), items);
            }
            // Stored under rss_req_cnt plus the feed key, the same key that getNewCount and
            // markRead use.
            EyeGuideCFApp.getInstance().getPrefs().edit().putLong("rss_req_cnt" + urlKey(feedUrl), nNewCount).apply();
        }
        finally {
            // Only the caller that created the marker removes it and wakes the waiters.
            if (!wasAlreadyInFlight) {
                synchronized (inFlight) {
                    inFlight.remove(key);
                    synchronized (in) {
                        in.notifyAll();
                        in.done = true;
                    }
                }
            }
        }
        return items;
	}
	
	/**
	 * Refetches when the cache is missing or empty, or when its first item was fetched more than
	 * an hour ago, then returns the stored count. File feeds are never cached, so they always
	 * refetch. Throws when the index has no URL.
	 */
	public long getNewCount(int feedIndex) throws Exception {
		URL feedUrl = getFeedUrl(feedIndex);
		if (feedUrl == null)
			throw new Exception("Feed URL for index(" + Integer.toString(feedIndex) + ") does not exists!");
		
		List<FeedParser.FeedItem> list = getCached(feedUrl);
		if (list == null || list.isEmpty() || AppUtils.isOlderThan(list.get(0).getFetchedDate(), TimeUnit.HOURS.toMillis(1)))
			fetch(feedUrl);
		
		return EyeGuideCFApp.getInstance().getPrefs().getLong("rss_req_cnt" + urlKey(feedUrl), 0);
	}
	
	/**
	 * The read time saved here is what the next fetchFeed compares publication dates against; the
	 * stored count and the in-memory count are then zeroed.
	 */
	public void markRead(URL feedUrl) {
		// set last refresh to now, this is used to count new items on refresh
		EyeGuideCFApp.getInstance().setStringPref("rss_req_" + urlKey(feedUrl),
                AppUtils.formatNow());
		// zero the saved new items count
		EyeGuideCFApp.getInstance().getPrefs().edit().putLong("rss_req_cnt" + urlKey(feedUrl), 0).apply();
        clearCount(feedUrl);
	}

	/**
	 * Takes effect on the next call that reads the feed list; null removes the extra feed.
	 */
	public void setExtraFeed(String feedUrl) {
		extraFeedUrl = feedUrl;
	}

}

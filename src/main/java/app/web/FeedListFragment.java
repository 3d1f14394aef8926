/*
 * Shows the entries of one feed as a pull-to-refresh list and opens a tapped entry as an HTML
 * page. The feed URL comes from the fragment's uri query parameters, either "feed" or "index".
 * preloadData fills entries from the RssFeedManager cache or a fresh fetch, and onPreload then
 * binds them to the list. IDs of entries the user has opened are kept in shared preferences under
 * the feed's urlKey. These IDs are pruned on each load, added to on click, and read by the adapter
 * to show unread markers. A receiver registered between onStart and onStop reloads the feed when
 * the inbox-change broadcast arrives.
 */
package app.web;

import app.util.AppUris;
import app.util.AppUtils;
import app.util.AnalyticsTracker;
import app.util.FeedParser;
import app.util.FontUtils;
import app.featureconfig.AppLog;
import app.featureconfig.FeatureConfig;
import app.content.RssFeedManager;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Parcelable;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.bumptech.glide.Glide;

import de.teldatix.android.eyeguidecf.EyeGuideCFApp;
import de.teldatix.android.eyeguidecf.FileStorage;
import de.teldatix.android.eyeguidecf.R;

import eu.erikw.PullToRefreshListView;

import java.io.File;
import java.io.InterruptedIOException;
import java.net.URL;
import java.util.Date;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

/**
 * Implements the list's item click handler itself, so it is registered once an adapter exists.
 */
public class FeedListFragment extends BaseWebFragment implements AdapterView.OnItemClickListener {

	private PullToRefreshListView listView;
	private URL feedUrl;
	private List<FeedParser.FeedItem> entries;
	private TextView emptyView;
	/**
	 * Saved list position, applied once on the first bind after creation and then cleared.
	 */
	protected Parcelable listState;
	private InboxChangeReceiver receiver = new InboxChangeReceiver();

	/**
	 * Pairs with registerInboxReceiver in onStart, so the receiver is live only while the fragment
	 * is started.
	 */
	private void unregisterInboxReceiver() {
		getActivity().unregisterReceiver(receiver);
	}

	/**
	 * Keeps only stored read IDs that still match a non-null entry ID, so the set never outgrows
	 * the current feed. For example, stored {a, b} with entry IDs {b, c} becomes {b}.
	 */
	private void retainKnownReadIds() {
		Set<String> ids = EyeGuideCFApp.getInstance().getPrefs().getStringSet(RssFeedManager.getInstance().urlKey(feedUrl), new HashSet<String>());
		Set<String> retainedIds = new HashSet<>();
		for (String id : ids) {
			for (FeedParser.FeedItem item1 : entries) {
				if (item1.getId() != null && item1.getId().equals(id)) {
					retainedIds.add(id);
					break;
				}
			}
		}
		EyeGuideCFApp.getInstance().getPrefs().edit().putStringSet(RssFeedManager.getInstance().urlKey(feedUrl), retainedIds).apply();
	}

	/**
	 * True only when feedUrl is set and its protocol passes AppUris.isFileScheme. Several
	 * decisions in this class branch on that test.
	 */
	private boolean isRemoteFeed() {
		return feedUrl != null && AppUris.isFileScheme(feedUrl.getProtocol());
	}

	/**
	 * From API 33 a non-exported flag must be given, which limits delivery to this app's own
	 * broadcasts. Any failure is only printed, so the later unregister may then see an
	 * unregistered receiver.
	 */
	private void registerInboxReceiver() {
		try {
			IntentFilter filter = new IntentFilter();
			filter.addAction("de.teldatix.android.eyeguidecf.content.inboxmanager.CHANGE");
			if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU)
				getActivity().registerReceiver(receiver, filter, Context.RECEIVER_NOT_EXPORTED);
			else
				getActivity().registerReceiver(receiver, filter);
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * Dropping the cache first makes getCached in preloadData miss, so the task fetches again
	 * rather than reusing the stale list.
	 */
	private void reloadFeed() {
		if (feedUrl != null && getActivity() != null) {
			AppLog.logInfo("reloading " + feedUrl);
			requestDefaultDialog();
			RssFeedManager.getInstance().removeCache(feedUrl);
			new PreloadTask().execute();
		}
	}

	@Override
	public int getLayoutResId() {
		return 0;
	}

	/**
	 * resolveFeedUrl must run before the tracking call below, because that call keys on feedUrl.
	 */
	@Override
	protected View createWebView(LayoutInflater layoutInflater, ViewGroup viewGroup, Bundle savedInstanceState) {
		View result = layoutInflater.inflate(R.layout.fragment_feed_list, viewGroup, false);
		resolveFeedUrl();
		listView = result.findViewById(R.id.list);
		listView.setTextPullToRefresh(getString(R.string.rss_pull_to_refresh));
		listView.setTextRefreshing(getString(R.string.rss_refreshing));
		listView.setTextReleaseToRefresh(getString(R.string.rss_release_to_refresh));
		listView.setOnRefreshListener(new PullToRefreshListView.OnRefreshListener() {
			@Override
			public void onRefresh() {
				reloadFeed();
			}
		});
		emptyView = result.findViewById(R.id.empty_view);
		listView.setEmptyView(emptyView);
		// A fresh instance starts with no list state; a recreated one restores the position saved
		// under "listPos".
		if (savedInstanceState != null) {
			listState = savedInstanceState.getParcelable("listPos");
		} else {
			listState = null;
		}
		if (!noTracking)
			AnalyticsTracker.getInstance().trackRssView(RssFeedManager.getInstance().urlKey(feedUrl));
		return result;
	}

	@Override
	protected boolean isPreloadNeeded() {
		return true;
	}

	/**
	 * Runs after preloadData and returns early if the fragment is detached.
	 */
	@Override
	protected void onPreload() {
		if (getContext() == null)
			return;
		if (entries != null) {
			RssFeedManager.getInstance().markRead(feedUrl);
			FeedAdapter adapter = new FeedAdapter(getContext(), R.layout.list_item_feed, entries, isRemoteFeed());
			listView.setAdapter(adapter);
			listView.setOnItemClickListener(this);
			// Restoring only once keeps later pull-to-refresh reloads from jumping back to the old
			// position.
			if (listState != null) {
				listView.onRestoreInstanceState(listState);
				listState = null;
			}
		} else {
			listView.setAdapter(null);
			emptyView.setText(R.string.no_rss_entries);
		}
		// Called on both paths so the refresh header always collapses, even when loading failed.
		listView.onRefreshComplete();
	}

	@Override
	protected void preloadData() {
		try {
			// The URL is re-resolved here because uri may differ from the one seen in
			// createWebView. A change is only logged.
			URL originalFeedUrl = feedUrl;
			resolveFeedUrl();
			if (originalFeedUrl != null && feedUrl != null && !feedUrl.toString().equals(originalFeedUrl.toString())) {
				AppLog.logInfo("feed url has changed: before -" + originalFeedUrl.toString() + "- after: -" + feedUrl.toString() + "-");
			}
			// If feedUrl is still null, this call throws into the generic catch and entries keeps
			// its previous value.
			AppLog.logInfo("requesting " + feedUrl.toString());
			entries = RssFeedManager.getInstance().getCached(feedUrl);
			// A fetch is attempted on a cache miss only for file-scheme feeds or when the network
			// is available.
			if (entries == null && (isRemoteFeed() || EyeGuideCFApp.getInstance().isNetworkAvailable())) {
				AppLog.logInfo("cache miss");
				entries = RssFeedManager.getInstance().fetchFeed(feedUrl, true);
			}
			if (entries != null) {
				AppLog.logInfo("result: feed loaded with " + entries.size() + " entries");
				retainKnownReadIds();
			} else
				AppLog.logInfo("result: feed not loaded");
		} catch (InterruptedIOException | InterruptedException e) {
			// do nothing
		} catch (Exception e) {
			AppLog.logThrowable(FeedListFragment.class, e);
		}
	}

	@Override
	public void configureMenu(Menu menu) {
	}

	@Override
	public void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		// Captures the live position so a recreated fragment can restore it in createWebView.
		listState = listView.onSaveInstanceState();
		outState.putParcelable("listPos", listState);
	}

	@Override
	public void onStart() {
		registerInboxReceiver();
		super.onStart();
	}

	@Override
	public void onStop() {
		unregisterInboxReceiver();
		super.onStop();
	}

	@Override
	public void onItemClick(AdapterView parent, View view, int position, long id) {
		if (entries == null)
			return;
		if (position < 0) {
			AppLog.logInfo("requesting item at bad position " + position + " headers: " + listView.getHeaderViewsCount());
			return;
		}
		FeedParser.FeedItem item = entries.get(position);
		AnalyticsTracker.getInstance().trackRssClick(item.getId());
		// Marks the entry read, which hides its marker the next time the adapter binds it.
		if (item.getId() != null) {
			Set<String> ids = EyeGuideCFApp.getInstance().getPrefs().getStringSet(RssFeedManager.getInstance().urlKey(feedUrl), new HashSet<String>());
			ids.add(item.getId());
			EyeGuideCFApp.getInstance().getPrefs().edit().putStringSet(RssFeedManager.getInstance().urlKey(feedUrl), ids).apply();
		}
		FeedAdapter.ItemHolder holder = (FeedAdapter.ItemHolder) view.getTag();
		String content;

		FileStorage storage = FileStorage.INSTANCE;
		String template = storage.readStoredText("rss_template.html");

		String title = item.getTitle().trim();
		// A missing date becomes an empty string, so the date paragraph or placeholder ends up
		// empty.
		String date = item.getPubDate() != null ? AppUtils.formatDayAndDate(item.getPubDate(), true) : "";
		String homeUrl = AppUris.homeUri().toString();
		String readMoreLabel = EyeGuideCFApp.getInstance().getWebToursConfig().getString("rssReadMore", getString(R.string.rss_view_more));
		String readMore = null;
		// The read-more link is offered only when there is no body, a link exists, and that link
		// is not the app's home URI.
		if (TextUtils.isEmpty(item.getContent()) && !TextUtils.isEmpty(item.getLink()) && !item.getLink().equals(homeUrl)) {
			readMore = "<A HREF=\"" + item.getLink() + "\">" + readMoreLabel + "</A>";
		} else {
			readMore = "";
		}

		String itemContent;
		// Without content, the sender text stands in, with newlines turned into HTML breaks.
		if (!TextUtils.isEmpty(item.getContent())) {
			itemContent = item.getContent();
		} else {
			itemContent = item.getSender().replace("\n", "<br/>");
		}
		// With no stored template, a minimal page is built. For example, title "News" with date
		// "Mon 1" gives <H2>News</H2><P>Mon 1</P> followed by the body.
		if (TextUtils.isEmpty(template)) {
			StringBuilder sb = new StringBuilder();
			sb.append("<H2>").append(title).append("</H2>");
			if (!TextUtils.isEmpty(date))
				sb.append("<P>").append(date).append("</P>");
			sb.append(itemContent);
			if (!TextUtils.isEmpty(readMore))
				sb.append("<P>").append(readMore).append("</P>");
			content = sb.toString();
		} else {
			// Optional stylesheet; if it is missing or unreadable, the STYLES placeholder becomes
			// empty.
			File style = new File(storage.getWebContentDir(false), "css/rss.css");
			String styleContent = "";
			if (style.exists()) {
				try {
					styleContent = storage.readText(style);
				} catch (Exception e) {
					AppLog.logUnknownThrowable(e);
				}
			}
			// Each placeholder is replaced wherever it appears; placeholders absent from the
			// template are simply left out.
			content = template.replace("${STYLES}", styleContent).replace("${TITLE}", title).replace("${DATE}", date)
					.replace("${READMORE}", readMore).replace("${CONTENT}", itemContent);
		}

		Uri baseUri = AppUris.baseUrlUri(content, item.getPlainText(), feedUrl);
		// File-scheme feeds tag the opened URI with the entry ID as inboxId.
		if (isRemoteFeed())
			baseUri = AppUris.withQueryParameter(baseUri, "inboxId", item.getId());
		listener.openUri(baseUri);
	}

	@Override
	protected boolean shouldPreload() {
		return true;
	}

	/**
	 * "feed" takes precedence over "index". When neither is present or parsing fails, feedUrl
	 * keeps its previous value and the error is logged.
	 */
	protected void resolveFeedUrl() {
		if (uri != null)
			try {
				String feedSource = uri.getQueryParameter("feed");
				if (feedSource != null) {
					feedUrl = RssFeedManager.getInstance().toUrl(feedSource);
				} else {
					String feedIndexValue = uri.getQueryParameter("index");
					if (feedIndexValue != null && !feedIndexValue.isEmpty()) {
						int feedIndex = Integer.parseInt(feedIndexValue);
						feedUrl = RssFeedManager.getInstance().getFeedUrl(feedIndex);
					}
				}
			} catch (Exception e) {
				AppLog.logSourceError(FeedListFragment.class, e);
			}
	}

	/**
	 * Inner class so it can reach the fragment's feedUrl and reload. Only file-scheme feeds react
	 * to the broadcast.
	 */
	class InboxChangeReceiver extends BroadcastReceiver {

		@Override
		public void onReceive(Context context, Intent intent) {
			try {
				if (isRemoteFeed())
					reloadFeed();
			} catch (Exception e) {
				AppLog.logUnknownThrowable(e);
			}
		}
	}

	/**
	 * Renders entries with a thumbnail, title, summary, date and unread marker.
	 */
	private class FeedAdapter extends ArrayAdapter<FeedParser.FeedItem> {

		private boolean showThumbnails;

		public FeedAdapter(Context context, int resource, List<FeedParser.FeedItem> objects, boolean showThumbnails) {
			super(context, resource, objects);
			this.showThumbnails = showThumbnails;
		}

		/**
		 * Recycles rows through an ItemHolder stored in the view tag, so lookups and font setup
		 * happen once per inflated row.
		 */
		@Override
		public View getView(int position, View v, ViewGroup parent) {
			ItemHolder holder;
			View view = v;
			if (view == null) {
				LayoutInflater inflater = (LayoutInflater) getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
				view = inflater.inflate(R.layout.item_feed_entry, parent, false);
				FontUtils.applyFont(view);
				holder = new ItemHolder();
				holder.thumbnail = view.findViewById(R.id.thumbnail);
				// Applied only on first inflation, so it persists for recycled rows. At density
				// 2.0 the width is 2.0 × 48 = 96 px, with no right margin.
				if (showThumbnails) {
					ViewGroup.LayoutParams thumbnailSize = holder.thumbnail.getLayoutParams();
					thumbnailSize.width = (int) (holder.thumbnail.getResources().getDisplayMetrics().density * 48);
					if (thumbnailSize instanceof ViewGroup.MarginLayoutParams)
						((ViewGroup.MarginLayoutParams) thumbnailSize).rightMargin = 0;
				}
				holder.title = view.findViewById(R.id.title);
				holder.summary = view.findViewById(R.id.summary);
				holder.date = view.findViewById(R.id.date);
				holder.readMarker = view.findViewById(R.id.read_marker);
				view.setTag(holder);
			} else {
				holder = (ItemHolder) view.getTag();
			}
			FeedParser.FeedItem item = getItem(position);
			if (item != null) {
				// Images appear only when the item has a URL and the feature flag allows it;
				// otherwise the view collapses.
				boolean showImage = item.getImageUrl() != null && FeatureConfig.isRssImagesEnabled();
				holder.thumbnail.setVisibility(showImage ? View.VISIBLE : View.GONE);
				if (showImage) {
					Glide.with(getContext()).load(item.getImageUrl()).into(holder.thumbnail);
				}
				String desc = item.getSender().trim();
				holder.title.setText(item.getPlainText().trim());
				holder.title.setVisibility(TextUtils.isEmpty(item.getPlainText()) ? View.GONE : View.VISIBLE);
				// Line limits trade space between the texts: an empty summary gives the title 4
				// lines, and an empty title gives the summary 10 lines.
				holder.title.setMaxLines(TextUtils.isEmpty(desc) ? 4 : 2);
				holder.summary.setText(desc);
				holder.summary.setMaxLines(TextUtils.isEmpty(item.getPlainText()) ? 10 : 2);
				holder.date.setText(item.getPubDate() != null ? AppUtils.formatDayAndDate(item.getPubDate(), true) : "");
				holder.summary.setVisibility(!TextUtils.isEmpty(desc) ? View.VISIBLE : View.GONE);
				// Re-read on every bind, so IDs added by a click show as read on the next redraw.
				Set<String> ids = EyeGuideCFApp.getInstance().getPrefs().getStringSet(RssFeedManager.getInstance().urlKey(feedUrl), new HashSet<String>());
				holder.readMarker.setVisibility(ids.contains(item.getId()) ? View.GONE : View.VISIBLE);
			}
			return view;
		}

		/**
		 * Caches the row's child views for reuse.
		 */
		private class ItemHolder {
			ImageView thumbnail;
			TextView title;
			TextView summary;
			TextView date;
			View readMarker;
		}
	}

}

package de.teldatix.android.eyeguidecf;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.net.Uri;
import android.os.Looper;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;

import app.company2.InboxFragment;
import app.content.InboxStore;
import app.web.FeedListFragment;
import app.web.WebFragment;
import de.teldatix.android.eyeguidecf.activities.EgcfFragmentActivity;

/**
 * News and inbox. The news feed of the server stand-in (config.plist rssFeeds[0]) with the unread badge of
 * the News tab, and the inbox (rssFeeds[1], the local menu.rss with the InboxStore's messages) with its count in the
 * side menu's topic badge.
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = WebPages.Scripts.class)
public class WebNewsTest {

    /**
     * The News tab with one unread entry, as TestSupport.describe renders the tab and its badge.
     */
    private static final String NEWS_BADGE = "News\n  1";

    /** Opens a feed as its link does and taps its first entry. */
    private static void openFirstEntry(ActivityController<EgcfFragmentActivity> main, String feedUri, String entry) {
        TestSupport.open(main, feedUri);
        FeedListFragment feed = WebPages.fragment(main, FeedListFragment.class);
        TestSupport.waitFor(entry, () -> TestSupport.describe(main.get()).contains(entry));
        ListView list = feed.getView().findViewById(R.id.list);
        // List positions count the header views first, so this position is the first feed entry.
        shadowOf(list).performItemClick(list.getHeaderViewsCount());
        // Runs the fragment transaction the click posted, so the entry's page is on screen when
        // this returns.
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void readsTheNewsWithTheirUnreadBadgeAndAMessageOfTheInbox() {
        ActivityController<EgcfFragmentActivity> main = WebPages.start(false);
        // the start counts the news twice at once (the activity and its home page); the second count can miss the
        // first's fetch: once the feed is fetched, the visitor comes back to the app, which counts them again
        TestSupport.waitFor("the news fetched", () -> EyeGuideCFApp.getInstance().getPrefs().contains("rss_req_cnt" + TestSupport.SERVER + "/rss"));
        main.pause().resume();
        TestSupport.waitFor("the unread news on the tab", () -> TestSupport.describe(main.get()).contains(NEWS_BADGE));

        openFirstEntry(main, "eyeguidecf://rss?index=0&title=News", "Welcome to the fair.");
        WebFragment item = WebPages.fragment(main, WebFragment.class);
        assertTrue(item.getUri().getQueryParameter("stringdata").contains("<H2>Welcome</H2>"));
        // Opening the only unread entry marks it read, so the tab's badge disappears.
        assertFalse(TestSupport.describe(main.get()), TestSupport.describe(main.get()).contains(NEWS_BADGE));

        // a local notification is tapped: its message goes to the inbox and the side menu counts it
        main.newIntent(new Intent(Intent.ACTION_VIEW, Uri.parse(
                "eyeguidecf://push_local?title=Hall%203%20is%20open&message=Hall%203%20opens%20at%2010%3A00.")));
        // Lets the new intent's handling run before the badge is looked up.
        shadowOf(Looper.getMainLooper()).idle();
        TextView topic = main.get().findViewById(R.id.news_topic);
        // The count may appear after the intent is handled, so the test waits for the badge to be
        // visible.
        TestSupport.waitFor("the message count", () -> topic.getVisibility() == View.VISIBLE);
        assertEquals("1", topic.getText().toString());

        openFirstEntry(main, "eyeguidecf://rss?index=1&title=Messages", "Hall 3 opens at 10:00.");
        InboxFragment message = WebPages.fragment(main, InboxFragment.class);
        String id = message.getUri().getQueryParameter("inboxId");
        assertTrue(InboxStore.hasItem(id));
        WebPages.click(main.get(), "Delete");
        // Delete only asks first; the item is gone only after the positive button.
        WebPages.press(android.content.DialogInterface.BUTTON_POSITIVE);
        assertFalse(InboxStore.hasItem(id));
    }
}

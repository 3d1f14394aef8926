/*
 * Describes one home-screen entry: its type, texts, banner and background data, and the Uri opened
 * when it is chosen. The constructor fixes the Uri once. An explicit href is parsed, with RSS
 * hrefs wrapped in a feed Uri together with the title. Without an href, buildDefaultUri picks a
 * built-in target for the type, and HTML pages carry query parameters from the keys() and values()
 * pair. getIconResId maps types to tab icons, and position is the only field that can change.
 */
package app.exhibit;

import android.net.Uri;

import app.util.AppUris;

import de.teldatix.android.eyeguidecf.R;

public class HomeEntry {
    public enum EntryType {HTML_FAVORITES, CATALOG, QUICKLINKS, HIGHLIGHTS, INFO, MAP, MATCHMAKING, QRSCANNER, RSS, SEARCH, EVENTS, FAVORITES}

    private final EntryType type;
    private final Uri uri;
    private final String bgImage;
    private final String title;
    private final String subtitle;
    private final String bannerId;
    private final String bannerDestination;
    private final boolean bookmarkDisabled;
    private final boolean slides;
    private final String slidesTheme;
    /**
     * Set after construction through setPosition; it is 0 until then.
     */
    private int position;

    public HomeEntry(EntryType entryType, String subtitle, String bannerId, String bannerDestination, String bgImage, String title, String href, boolean bookmarkDisabled, boolean slides, String slidesTheme) {
        this.subtitle = subtitle;
        this.type = entryType;
        this.bannerId = bannerId;
        this.bannerDestination = bannerDestination;
        this.bgImage = bgImage;
        this.title = title;
        this.bookmarkDisabled = bookmarkDisabled;
        this.slides = slides;
        this.slidesTheme = slidesTheme;
        // The text fields and slides values are assigned above this block because the RSS and
        // default branches read them through getters and values().
        if (href != null) {
            switch (entryType) {
                case RSS:
                    this.uri = AppUris.feedUri(href, getTitle());
                    break;
                default:
                    this.uri = Uri.parse(href);
            }
        } else {
            // With no href, every type takes its fixed default target; a type without a case
            // leaves the Uri null.
            this.uri = buildDefaultUri();
        }
    }

    // Query parameter names for the HTML pages; values() supplies the matching values
    private static String[] keys() {
        return new String[]{"title", "isIndex", "bannerId", "bannerDestination", "bgImage", "bookmarkDisabled", "slides", "slidesTheme"};
    }

    /**
     * Values line up index by index with keys(), so the two arrays must change together. isIndex
     * and bookmarkDisabled are always "1" here, and slides becomes "1" or "0".
     */
    private String[] values() {
        String[] strArr = new String[8];
        strArr[0] = getTitle();
        strArr[1] = "1";
        strArr[2] = getBannerId();
        strArr[3] = getBannerDestination();
        strArr[4] = getBgImage();
        strArr[5] = "1";
        strArr[6] = this.slides ? "1" : "0";
        strArr[7] = this.slidesTheme;
        return strArr;
    }

    /**
     * HTML_FAVORITES and FAVORITES share one icon. 0, meaning no resource, is returned only for a
     * type without a case.
     */
    public static int getIconResId(EntryType entryType) {
        switch (entryType) {
            case HTML_FAVORITES:
            case FAVORITES:
                return R.drawable.tab_favorites;
            case CATALOG:
                return R.drawable.tab_home;
            case QUICKLINKS:
                return R.drawable.tab_quicklinks;
            case HIGHLIGHTS:
                return R.drawable.tab_highlights;
            case INFO:
                return R.drawable.tab_info;
            case MAP:
                return R.drawable.tab_map;
            case MATCHMAKING:
                return R.drawable.tab_matchmaking;
            case QRSCANNER:
                return R.drawable.tab_qrscanner;
            case RSS:
                return R.drawable.tab_rss;
            case SEARCH:
                return R.drawable.tab_search;
            case EVENTS:
                return R.drawable.tab_events;
            default:
                return 0;
        }
    }

    /**
     * Most types open a bundled HTML page. MAP, RSS, SEARCH, QRSCANNER and FAVORITES instead use
     * dedicated AppUris builders, several of which take the entry title.
     */
    private Uri buildDefaultUri() {
        switch (this.type) {
            case HTML_FAVORITES:
                return buildHtmlUri("favorites.html");
            case CATALOG:
                return buildHtmlUri("ihome.html");
            case QUICKLINKS:
                return buildHtmlUri("quicklinks.html");
            case HIGHLIGHTS:
                return buildHtmlUri("highlights.html");
            case INFO:
                return buildHtmlUri("index.html");
            case MAP:
                return AppUris.titleIdUri("0", getTitle());
            case MATCHMAKING:
                return buildHtmlUri("matchmaking.html");
            case EVENTS:
                return buildHtmlUri("events.html");
            case RSS:
                return AppUris.indexUri(getTitle());
            case SEARCH:
                return AppUris.searchTitleUri("", getTitle());
            case QRSCANNER:
                return AppUris.mapUri();
            case FAVORITES:
                return AppUris.companiesUri();
            default:
                return null;
        }
    }

    private Uri buildHtmlUri(String path) {
        // Every HTML page gets the same eight query parameters; only the path differs.
        return AppUris.appUri(path, keys(), values());
    }

    public String getSubtitle() {
        return this.subtitle;
    }

    public String getBannerDestination() {
        return this.bannerDestination;
    }

    public String getBannerId() {
        return this.bannerId;
    }

    public String getBgImage() {
        return this.bgImage;
    }

    public int getPosition() {
        return this.position;
    }

    public String getTitle() {
        return this.title;
    }

    public EntryType getType() {
        return this.type;
    }

    public Uri getUri() {
        return this.uri;
    }

    public boolean isBookmarkDisabled() {
        return this.bookmarkDisabled;
    }

    public void setPosition(int position) {
        this.position = position;
    }
}

/*
 * Builds and inspects the Android Uri values the app navigates with: deep links in the app's own
 * scheme whose authority names a screen and whose query parameters carry ids, titles and flags,
 * plus store, chat, file and web links. Most builders resolve host names and the scheme from the
 * EyeGuideCFApp singleton and end in buildUri, which owns the rule that empty keys or values never
 * reach the query. A second group edits existing Uris: it adds, replaces or removes single query
 * parameters, and keeps a "types" list and stand lists joined by U+2028. The predicates at the end
 * classify incoming links by scheme and host and check installed packages through the
 * PackageManager.
 */
package app.util;

import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.text.TextUtils;

import agenda.Location;
import app.agenda.Lecture;
import app.bookmark.Bookmark;
import contacts.Person;
import app.contacts.Appointment;
import app.contacts.Contact;
import app.company.Company;
import app.exhibit.SocialLink;
import app.news.NewsItem;
import app.featureconfig.AppLog;
import app.featureconfig.FeatureConfig;
import app.group.Group;
import app.image.ImageEntity;
import app.brand.BrandEntity;
import app.model.Item;
import app.oauth.NavigationManager;
import app.job.Job;
import app.vehicle.Vehicle;
import app.product.ProductEntity;
import app.db.query.Stand;
import app.entity.Theme;

import de.teldatix.android.eyeguidecf.EyeGuideCFApp;
import de.teldatix.android.eyeguidecf.R;
import de.teldatix.android.eyeguidecf.FileStorage;

import java.io.File;
import java.io.UnsupportedEncodingException;
import java.net.URL;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

public abstract class AppUris {
    /**
     * The http form opens in any browser, while the market: form below is handled by a store app;
     * the package name is concatenated unencoded.
     */
    public static Uri googlePlayUri(String packageName) {
        return Uri.parse("http://play.google.com/store/apps/details?id=" + packageName);
    }

    public static Uri marketUri(String packageName) {
        return Uri.parse("market://details?id=" + packageName);
    }

    /**
     * Path-only link without a query; passing null arrays makes buildUri skip the query loop
     * entirely.
     */
    public static Uri authorityUri(String scheme, String authority, String path) {
        return buildUri(scheme, authority, path, null, null);
    }

    /**
     * Web pages live under the app scheme with webHost as authority, so the path names the page
     * file and keys/values become its query.
     */
    public static Uri appUri(String path, String[] keys, String[] values) {
        return buildAppUri(EyeGuideCFApp.getInstance().webHost, path, keys, values);
    }

    /**
     * Wraps a single pair in one-element arrays; if value is empty, buildUri drops the pair and
     * the result has no query.
     */
    public static Uri singleParamUri(String scheme, String authority, String key, String value) {
        return schemeAuthorityUri(scheme, authority, new String[]{key}, new String[]{value});
    }

    public static Uri appUriWithKey(String authority, String key, String value) {
        return singleParamUri(EyeGuideCFApp.getInstance().appScheme, authority, key, value);
    }

    public static Uri pairParamUri(String scheme, String authority, String path, String key, String value) {
        return buildUri(scheme, authority, path, new String[]{key}, new String[]{value});
    }

    public static Uri appUriWithPair(String authority, String path, String key, String value) {
        return pairParamUri(EyeGuideCFApp.getInstance().appScheme, authority, path, key, value);
    }

    public static Uri appUriWithId(String authority, String path, String value) {
        return appUriWithPair(authority, path, "id", value);
    }

    public static Uri buildAppUri(String authority, String path, String[] keys, String[] values) {
        return buildUri(EyeGuideCFApp.getInstance().appScheme, authority, path, keys, values);
    }

    public static Uri schemeUri(String authority, String path) {
        return authorityUri(EyeGuideCFApp.getInstance().appScheme, authority, path);
    }

    public static Uri schemeAuthorityUri(String scheme, String authority, String[] keys, String[] values) {
        return buildUri(scheme, authority, null, keys, values);
    }

    public static Uri buildUri(String scheme, String authority, String path, String[] keys, String[] values) {
        if (keys != null && values != null && keys.length != values.length) {
            return null;
        }
        Uri.Builder builder = new Uri.Builder();
        builder.scheme(scheme);
        builder.authority(authority);
        // appendPath encodes its argument as one segment, so a slash inside path is escaped rather
        // than starting a new segment.
        if (!TextUtils.isEmpty(path)) {
            builder.appendPath(path);
        }
        if (keys != null && values != null) {
            for (int i = 0; i < keys.length; i++) {
                // pairs with an empty key or value are left out
                if (!TextUtils.isEmpty(keys[i]) && !TextUtils.isEmpty(values[i])) {
                    builder.appendQueryParameter(keys[i], values[i]);
                }
            }
        }
        return builder.build();
    }

    public static Uri chatRoomUri(String me, String peer, String name, String initials, String avatar) {
        return chatRoomUri(me, peer, name, initials, avatar, null, null);
    }

    /**
     * Starts from the configured "chat_url" (empty string when unset) and appends to its existing
     * query. Unlike buildUri, name, initials, me, peer and appname are appended without an
     * emptiness check; only avatar, call and accept are optional.
     */
    public static Uri chatRoomUri(String me, String peer, String name, String initials, String avatar, String call, String accept) {
        Uri.Builder builder = Uri.parse(EyeGuideCFApp.getInstance().getUrlConfig().getString("chat_url", "")).buildUpon();
        builder.appendQueryParameter("name", name);
        builder.appendQueryParameter("initials", initials);
        if (!TextUtils.isEmpty(avatar)) {
            builder.appendQueryParameter("avatar", avatar);
        }
        builder.appendQueryParameter("me", me);
        builder.appendQueryParameter("peer", peer);
        builder.appendQueryParameter("appname", EyeGuideCFApp.getInstance().appName);
        if (!TextUtils.isEmpty(call)) {
            builder.appendQueryParameter("call", call);
            // accept is only sent together with call; with an empty call it is ignored even when
            // set.
            if (!TextUtils.isEmpty(accept)) {
                builder.appendQueryParameter("accept", accept);
            }
        }
        return builder.build();
    }

    public static Uri contactChatUri(Contact contact) {
        return chatUri(contact.getId(), contact.getDisplayName(), contact.getAvatar(), null);
    }

    /**
     * name must be non-null because it is split directly. Initials are the first character of
     * every space-separated fragment, and empty fragments from repeated spaces are skipped: "Ada
     * Lovelace" gives "AL". Null avatar and group become "", which buildUri then omits.
     */
    public static Uri chatUri(String id, String name, String avatar, String group) {
        String initials = "";
        String[] nameFragments = name.split(" ");
        if (nameFragments != null) {
            for (String fragment : nameFragments) {
                if (fragment.length() > 0) {
                    initials = initials + fragment.substring(0, 1);
                }
            }
        }
        String[] keys = {"receiver", "avatar", "initials", "title", "group"};
        String[] values = {id, avatar == null ? "" : avatar, initials, name, group == null ? "" : group};
        return appUri("chat.html", keys, values);
    }

    public static Uri appUriWithKey(String authority, String[] keys, String[] values) {
        return schemeAuthorityUri(EyeGuideCFApp.getInstance().appScheme, authority, keys, values);
    }

    /**
     * Plain string concatenation, so host may carry a path (siteUri relies on this) and nothing is
     * encoded; no query handling happens here.
     */
    public static Uri schemeUriBuilder(String scheme, String host) {
        return Uri.parse(scheme + "://" + host);
    }

    public static Uri standUri(String standId) {
        return appUriWithKey(EyeGuideCFApp.getInstance().navigatorHost, "stand_id", standId);
    }

    /**
     * The noHeader flag is sent as "1" or "0"; both are non-empty, so the parameter is always
     * present.
     */
    public static Uri noHeaderUri(String id, boolean noHeader) {
        String[] keys = {"title", "id", "noHeader"};
        String[] values = {EyeGuideCFApp.getInstance().getString(R.string.contact_support_title), id, noHeader ? "1" : "0"};
        return appUriWithKey(EyeGuideCFApp.getInstance().supportPageHost, keys, values);
    }

    public static Uri companiesUri() {
        return appUriWithKey(EyeGuideCFApp.getInstance().favoritesHost, "type", "companies");
    }

    public static Uri supportUri() {
        return appUriWithKey(EyeGuideCFApp.getInstance().supportHost, "title", EyeGuideCFApp.getInstance().getString(R.string.contact_support_title));
    }

    public static Uri mapUri() {
        return hostUri(EyeGuideCFApp.getInstance().scannerHost);
    }

    public static Uri overviewUri() {
        return hostUri(EyeGuideCFApp.getInstance().overviewHost);
    }

    public static Uri hostUri(String host) {
        return schemeUriBuilder(EyeGuideCFApp.getInstance().appScheme, host);
    }

    /**
     * Either value may be empty; buildUri drops that pair and keeps the other.
     */
    public static Uri hintUri(String standId, String mapHint) {
        String[] keys = {"stand_id", "map_hint"};
        String[] values = {standId, mapHint};
        return appUriWithKey(EyeGuideCFApp.getInstance().navigatorHost, keys, values);
    }

    public static Uri sessionUri(String id) {
        return idUri(EyeGuideCFApp.getInstance().sessionHost, id);
    }

    public static Uri reminderUri(String id) {
        return appUriWithKey(EyeGuideCFApp.getInstance().sessionHost, new String[]{"id", "reminder"}, new String[]{id, "1"});
    }

    public static Uri idTitleUri(String id, String title) {
        return appUriWithKey(EyeGuideCFApp.getInstance().infoHost, new String[]{"id", "title"}, new String[]{id, title});
    }

    public static Uri pageIdUri(String id) {
        return idUri(EyeGuideCFApp.getInstance().jobsHost, id);
    }

    public static Uri topicUri(String id, String title) {
        return appUriWithKey(EyeGuideCFApp.getInstance().topicHost, new String[]{"title", "id"}, new String[]{title, id});
    }

    public static Uri idUri(String authority, String id) {
        return appUriWithKey(authority, "id", id);
    }

    public static Uri exhibitorIdUri(String id) {
        return idUri(EyeGuideCFApp.getInstance().productsHost, id);
    }

    public static Uri mapIdUri(String id) {
        return idUri(EyeGuideCFApp.getInstance().brandHost, id);
    }

    /**
     * index is always "0"; only title can vanish when empty.
     */
    public static Uri indexUri(String title) {
        String[] keys = {"index", "title"};
        String[] values = {"0", title};
        return appUriWithKey(EyeGuideCFApp.getInstance().feedHost, keys, values);
    }

    /**
     * Copies the configured intro page onto the app's web host: its path becomes the page path and
     * isIndex=1 is put first, ahead of the intro URL's own parameters.
     */
    public static Uri indexPageUri() {
        Uri uri = Uri.parse(FeatureConfig.getIntroUrl());
        Set<String> queryParams = uri.getQueryParameterNames();
        List<String> keys = new ArrayList<>();
        List<String> values = new ArrayList<>();
        keys.add("isIndex");
        values.add("1");
        if (queryParams != null) {
            // getQueryParameterNames yields each name once and getQueryParameter returns only its
            // first value, so repeated parameters in the intro URL collapse to their first
            // occurrence.
            for (String queryParamName : queryParams) {
                String queryParamValue = uri.getQueryParameter(queryParamName);
                if (queryParamValue != null) {
                    keys.add(queryParamName);
                    values.add(queryParamValue);
                }
            }
        }
        return appUri(uri.getPath(), keys.toArray(new String[keys.size()]), values.toArray(new String[values.size()]));
    }

    public static Uri lobbyUri(String id, String title) {
        return appUriWithKey(EyeGuideCFApp.getInstance().themesHost, new String[]{"title", "id"}, new String[]{title, id});
    }

    public static Uri categoryUri(String id, String title) {
        return appUriWithKey(EyeGuideCFApp.getInstance().categoryHost, new String[]{"title", "id"}, new String[]{title, id});
    }

    /**
     * Parameter order is title, url, trackUrl; a null trackUrl is dropped by buildUri, which is
     * how trackedUrlNoHeader sends none.
     */
    public static Uri trackedUrl(String url, String trackUrl, String title) {
        String[] keys = {"title", "url", "trackUrl"};
        String[] values = {title, url, trackUrl};
        return appUriWithKey(EyeGuideCFApp.getInstance().webHost, keys, values);
    }

    public static Uri hostedUri(String url, String type, String title, String returnUrl) {
        return returnTypedUri(EyeGuideCFApp.getInstance().oauthHost, url, type, title, returnUrl);
    }

    /**
     * Both helpers carry a target url and a return address as query values; buildUri encodes them,
     * so nested query strings survive as single values.
     */
    private static Uri returnUri(String authority, String url, String returnUrl) {
        return appUriWithKey(authority, new String[]{"url", "return"}, new String[]{url, returnUrl});
    }

    private static Uri returnTypedUri(String authority, String url, String type, String title, String returnUrl) {
        return appUriWithKey(authority, new String[]{"url", "type", "title", "return"}, new String[]{url, type, title, returnUrl});
    }

    public static Uri pollUri(String id) {
        return idUri(EyeGuideCFApp.getInstance().vehiclesHost, id);
    }

    public static Uri pageUri(String id) {
        return idUri(EyeGuideCFApp.getInstance().jobsHost, id);
    }

    /**
     * No encoding or slash handling: path is appended directly after the web content directory's
     * trailing slash.
     */
    public static Uri localUri(String path) {
        return Uri.parse(fileBaseUrl() + path);
    }

    public static Uri privacyPageUri() {
        return appUri("datenschutz.html", null, null);
    }

    public static Uri identityUri(Uri uri) {
        return uri;
    }

    public static Uri innovationGuideUri() {
        return appUri("innovation_guide.html", new String[]{"title"}, new String[]{EyeGuideCFApp.getInstance().getApplicationContext().getString(R.string.innovation_guide_title)});
    }

    /**
     * Appends without removing an existing _routePlanner, so calling twice repeats the parameter;
     * isRoutePlannerLink reads the first value.
     */
    public static Uri routePlannerUri(Uri uri) {
        return uri.buildUpon().appendQueryParameter("_routePlanner", "1").build();
    }

    /**
     * Same copying scheme as indexPageUri, but id and bookmarkDisabled=true come first. If the
     * registration URL also has an id, both end up in the query and getQueryParameter("id")
     * returns the passed one.
     */
    public static Uri bookmarkUri(String id) {
        Uri uri = Uri.parse(FeatureConfig.getEventRegistrationUrl());
        Set<String> queryParams = uri.getQueryParameterNames();
        List<String> keys = new ArrayList<>();
        List<String> values = new ArrayList<>();
        keys.add("id");
        values.add(id);
        keys.add("bookmarkDisabled");
        values.add("true");
        if (queryParams != null) {
            for (String queryParamName : queryParams) {
                String queryParamValue = uri.getQueryParameter(queryParamName);
                if (queryParamValue != null) {
                    keys.add(queryParamName);
                    values.add(queryParamValue);
                }
            }
        }
        return appUri(uri.getPath(), keys.toArray(new String[0]), values.toArray(new String[0]));
    }

    /**
     * Maps an entry to its detail screen by runtime type. Checks run top to bottom and the first
     * match wins, so a class that extends another listed type goes to whichever branch comes
     * earlier. Unknown types, including null, yield null.
     */
    public static Uri uriForEntry(Item entry) {
        if (entry instanceof Theme) {
            return lobbyUri(entry.getId(), ((Theme) entry).getTitleText());
        }
        if (entry instanceof Company) {
            return eventUri(entry.getId());
        }
        if (entry instanceof Location) {
            return locationUri(entry.getId());
        }
        if (entry instanceof Appointment) {
            return appointmentsUri(entry.getId());
        }
        if (entry instanceof Lecture) {
            return sessionUri(entry.getId());
        }
        if (entry instanceof Vehicle) {
            return pollUri(entry.getId());
        }
        if (entry instanceof ProductEntity) {
            return exhibitorIdUri(entry.getId());
        }
        if (entry instanceof BrandEntity) {
            return mapIdUri(entry.getId());
        }
        if (entry instanceof Bookmark) {
            return linkTargetUri((Bookmark) entry);
        }
        if (entry instanceof Contact) {
            return appointmentIdUri(entry.getId());
        }
        if (entry instanceof Person) {
            return cardUri(entry.getId());
        }
        if (entry instanceof NewsItem) {
            return exhibitionUri(entry.getId());
        }
        if (entry instanceof Job) {
            return pageUri(entry.getId());
        }
        if (entry instanceof Group) {
            return groupUri((Group) entry);
        }
        if (entry instanceof ImageEntity) {
            ImageEntity image = (ImageEntity) entry;
            // The link is scoped to the map currently held by NavigationManager, so getCurrentMap
            // must be non-null when an ImageEntity is passed.
            return typedUri(NavigationManager.getInstance().getCurrentMap().getId(), image.getLabel(), image);
        }
        if (entry instanceof Stand) {
            return standUri(entry.getId());
        }
        return null;
    }

    /**
     * A URL with a scheme is used as it is; one without, such as "news/a.html", is treated as a
     * page path on the app's web host via siteUri.
     */
    public static Uri linkTargetUri(Bookmark bookmark) {
        Uri link = Uri.parse(bookmark.getUrl());
        if (link.getScheme() == null) {
            return siteUri(bookmark.getUrl());
        }
        return link;
    }

    public static Uri groupUri(Group group) {
        return appUriWithKey(EyeGuideCFApp.getInstance().licensesHost, new String[]{"id", "title"}, new String[]{group.getId(), group.getTitle()});
    }

    public static Uri titledIdUri(String id, String title) {
        return appUriWithKey(EyeGuideCFApp.getInstance().themeProductsHost, new String[]{"title", "id"}, new String[]{title, id});
    }

    /**
     * The ids are joined with commas, matching idsFromUri, which splits the "ids" parameter on
     * commas; the authority is a fixed literal rather than a configured host.
     */
    public static Uri recommendationsUri(List<String> list, String contextTitle) {
        return appUriWithKey("recommendations", new String[]{"ids", "title"}, new String[]{TextUtils.join(",", list), contextTitle});
    }

    public static Uri searchUri(String name) {
        return appUriWithKey(EyeGuideCFApp.getInstance().searchHost, "searchStr", name);
    }

    public static Uri feedUri(String feedTag, String title) {
        return appUriWithKey(EyeGuideCFApp.getInstance().feedHost, new String[]{"feed", "title"}, new String[]{feedTag, title});
    }

    public static Uri modeUri(String modeTag) {
        return appUriWithKey(EyeGuideCFApp.getInstance().scannerHost, "mode", modeTag);
    }

    public static Uri searchTitleUri(String name, String title) {
        return appUriWithKey(EyeGuideCFApp.getInstance().searchHost, new String[]{"searchStr", "title"}, new String[]{name, title});
    }

    /**
     * Stand ids are joined with U+2028 into a single "atStand" value; standsUri below does the
     * same for the companies host.
     */
    public static Uri atStandUri(String[] standId, String title) {
        return appUriWithKey(EyeGuideCFApp.getInstance().sessionHost, new String[]{"atStand", "title"}, new String[]{joinWithSeparator(standId), title});
    }

    public static Uri standsUri(String[] standId, String title) {
        return appUriWithKey(EyeGuideCFApp.getInstance().companiesHost, new String[]{"atStand", "title"}, new String[]{joinWithSeparator(standId), title});
    }

    public static Uri registrationUri() {
        return appUriWithKey(EyeGuideCFApp.getInstance().settingsHost, "title", EyeGuideCFApp.getInstance().getString(R.string.settings_title));
    }

    public static Uri settingsUri(String settingsPage) {
        return appUriWithKey(EyeGuideCFApp.getInstance().settingsHost, new String[]{"title", "settingsPage"}, new String[]{EyeGuideCFApp.getInstance().getString(R.string.settings_title), settingsPage});
    }

    /**
     * Lists let optional parameters be left out; a null title or type is skipped here, and an
     * empty one is dropped later by buildUri, so url is the only parameter always attempted.
     */
    public static Uri browserUri(String url, String title, String type) {
        List<String> keys = new ArrayList<>();
        List<String> values = new ArrayList<>();
        keys.add("url");
        values.add(url);
        if (title != null) {
            keys.add("title");
            values.add(title);
        }
        if (type != null) {
            keys.add("type");
            values.add(type);
        }
        return appUriWithKey(EyeGuideCFApp.getInstance().browserHost, keys.toArray(new String[keys.size()]), values.toArray(new String[values.size()]));
    }

    public static Uri trackedUrlNoHeader(String url, String title) {
        return trackedUrl(url, null, title);
    }

    public static Uri zoomedTitledUrl(String url, String title) {
        return zoomedTrackedUrl(url, null, title);
    }

    /**
     * zoomEnabled is always "1"; trackUrl may be null and is then omitted.
     */
    public static Uri zoomedTrackedUrl(String url, String trackUrl, String title) {
        String[] keys = {"title", "url", "trackUrl", "zoomEnabled"};
        String[] values = {title, url, trackUrl, "1"};
        return appUriWithKey(EyeGuideCFApp.getInstance().webHost, keys, values);
    }

    public static Uri zoomablePageUri(String path) {
        return appUri(path, new String[]{"zoomEnabled"}, new String[]{"1"});
    }

    /**
     * Both ids go under the appointment_request path, with id before appointmentId.
     */
    public static Uri appointmentIdUri(String id, String appointmentId) {
        String[] keys = {"id", "appointmentId"};
        String[] values = {id, appointmentId};
        return buildAppUri(EyeGuideCFApp.getInstance().matchmakingHost, "appointment_request", keys, values);
    }

    public static Uri appointmentRequestUri(String id) {
        return appUriWithId(EyeGuideCFApp.getInstance().matchmakingHost, "appointment_request", id);
    }

    public static Uri appointmentsUri(String id) {
        return appUriWithId(EyeGuideCFApp.getInstance().matchmakingHost, "appointments", id);
    }

    /**
     * loginType is added only when non-empty, so the plain edit link is returned unchanged
     * otherwise.
     */
    public static Uri appointmentEditUri(String loginType) {
        Uri uri = schemeUri(EyeGuideCFApp.getInstance().matchmakingHost, "edit");
        return !TextUtils.isEmpty(loginType) ? uri.buildUpon().appendQueryParameter("loginType", loginType).build() : uri;
    }

    public static Uri appointmentListUri() {
        return schemeUri(EyeGuideCFApp.getInstance().matchmakingHost, "list");
    }

    public static String relativeUrlPath(URL url) {
        String baseUrl = fileBaseUrl();
        String urlString = url.toString();
        if (urlString.startsWith(baseUrl)) {
            return urlString.substring(baseUrl.length());
        }
        return url.toString();
    }

    public static Uri stringDataUri(String stringData, String title, String query) {
        String[] keys = {"stringdata", "title", "q"};
        String[] values = {stringData, title, query};
        return appUriWithKey(EyeGuideCFApp.getInstance().webHost, keys, values);
    }

    public static Uri appointmentIdUri(String id) {
        return idUri(EyeGuideCFApp.getInstance().matchmakingHost, id);
    }

    private static String fileBaseUrl() {
        return "file://" + FileStorage.INSTANCE.getWebContentDir(true).getAbsolutePath() + "/";
    }

    /**
     * Replaces the query with an empty one while keeping scheme, authority, path and fragment.
     */
    public static String urlWithoutQuery(String url) {
        Uri.Builder builder = Uri.parse(url).buildUpon();
        builder.query("");
        return builder.build().toString();
    }

    public static Uri baseUrlUri(String stringData, String title, URL baseUrl) {
        String[] keys = {"stringdata", "title", "baseUrl"};
        String[] values = {stringData, title, baseUrl.toString()};
        return appUriWithKey(EyeGuideCFApp.getInstance().webHost, keys, values);
    }

    /**
     * Reduces name to a path relative to the pictures directory with no leading slash, so both
     * "/pics/x.jpg" under that directory and "x.jpg" give "x.jpg"; trackUrl is the same path on
     * the web host.
     */
    public static Uri localPageUri(String name, String title) {
        String picturesDir = FileStorage.INSTANCE.getPicturesDir().getAbsolutePath();
        if (name.startsWith(picturesDir)) {
            name = name.substring(picturesDir.length());
        }
        if (name.startsWith("/")) {
            name = name.substring(1);
        }
        String[] keys = {"path", "title", "zoomEnabled", "trackUrl"};
        String[] values = {name, title, "1", siteUri(name).toString()};
        return appUriWithKey(EyeGuideCFApp.getInstance().zoomImageHost, keys, values);
    }

    public static Uri eventUri(String id) {
        return idUri(EyeGuideCFApp.getInstance().companiesHost, id);
    }

    /**
     * Anything that is not a ProductEntity counts as not bookmarked; only products consult their
     * own flag.
     */
    public static boolean isNotBookmarkedEntry(Object entry) {
        return !(entry instanceof ProductEntity) || ((ProductEntity) entry).isNotBookmarked();
    }

    public static Uri siteUri(String path) {
        return hostUri(EyeGuideCFApp.getInstance().webHost + "/" + path);
    }

    /**
     * Drops one leading slash ("/a/b" gives "a/b"); a null path or one without a leading slash is
     * returned unchanged.
     */
    public static String pathWithoutSlash(Uri uri) {
        String path = uri.getPath();
        return (path == null || !path.startsWith("/")) ? path : path.substring(1);
    }

    /**
     * Adds entry to a list split on commas or U+2028 and returns it joined with U+2028. The
     * HashSet drops duplicates and does not keep the original order: "a,b" plus "b" gives a and b
     * once each, in hash order. A null entry returns list untouched.
     */
    public static String addListValue(String list, String entry) {
        if (entry != null) {
            if (list == null) {
                list = "";
            }
            StringBuilder sb = new StringBuilder();
            String[] items = splitCommaList(list);
            Set<String> set = new HashSet<>(Arrays.asList(items));
            set.add(entry);
            // Despite its name, this flag becomes true after the first item, so the separator goes
            // before every item except the first.
            boolean first = false;
            for (String item : set) {
                if (first) {
                    sb.append("\u2028");
                }
                sb.append(item);
                first = true;
            }
            list = sb.toString();
        }
        return list;
    }

    public static boolean hasHttpScheme(String url) {
        if (url != null) {
            return isHttpScheme(Uri.parse(url).getScheme());
        }
        return false;
    }

    /**
     * Returns null for a null Uri or when getQueryParameter throws (it does so on opaque Uris such
     * as mailto:), so callers need no try block.
     */
    public static String queryParameterOrNull(Uri uri, String name) {
        if (uri != null) {
            try {
                return uri.getQueryParameter(name);
            } catch (Exception e) {
                return null;
            }
        }
        return null;
    }

    /**
     * Replaces every occurrence of key with a single new value. A null or empty value turns this
     * into a pure removal: ?a=1&b=2 with ("a", "") gives ?b=2. A null uri or key returns the
     * input.
     */
    public static Uri withQueryParameter(Uri uri, String key, String value) {
        if (uri == null || key == null) {
            return uri;
        }
        Uri clean = withoutQueryParameter(uri, key);
        if (clean != null) {
            Uri.Builder builder = clean.buildUpon();
            if (value != null && !value.isEmpty()) {
                builder.appendQueryParameter(key, value);
            }
            clean = builder.build();
        }
        return clean;
    }

    /**
     * Rebuilds the query from the parameter names, skipping the exact (case-sensitive) name. Every
     * kept name reappears once with its first value only, so ?x=1&x=2&y=3 without "y" gives ?x=1.
     */
    public static Uri withoutQueryParameter(Uri uri, String name) {
        if (uri == null || name == null) {
            return uri;
        }
        Uri.Builder builder = uri.buildUpon().clearQuery();
        if (uri.getQueryParameterNames() != null) {
            for (String key : uri.getQueryParameterNames()) {
                if (name.compareTo(key) != 0) {
                    builder.appendQueryParameter(key, uri.getQueryParameter(key));
                }
            }
        }
        return builder.build().buildUpon().build();
    }

    /**
     * Turns a path under the local web content directory into the same page on the app's web host;
     * other paths, and null, are returned unchanged.
     */
    public static String localUriFromPath(String path) {
        String base = fileBaseUrl();
        return (path == null || !path.startsWith(base)) ? path : siteUri(path.substring(base.length())).toString();
    }

    public static String fileName(URL url) {
        try {
            if (url != null) {
                if (isFileScheme(url.getProtocol())) {
                    File file = new File(url.getFile());
                    return file.getName();
                }
            }
        } catch (Exception e) {
            AppLog.logUnknownThrowable(e);
        }
        return null;
    }

    /**
     * Removes one type from the "types" parameter; when nothing is left the parameter is removed
     * instead of being kept empty.
     */
    public static Uri removeTypeValue(Uri entry, String id) {
        if (entry != null) {
            String typesList = entry.getQueryParameter("types");
            String remainingTypes = removeTypeEntry(typesList, id);
            if (remainingTypes == null || remainingTypes.isEmpty()) {
                entry = withoutQueryParameter(entry, "types");
            } else {
                entry = withQueryParameter(entry, "types", remainingTypes);
            }
        }
        return entry;
    }

    public static boolean hasTypes(Uri uri) {
        return uri != null && uri.getQueryParameter("types") != null;
    }

    /**
     * A null type leaves the list as it was; otherwise the merged list replaces the existing
     * "types" value.
     */
    public static Uri addTypeValue(Uri uri, String type) {
        if (uri == null) {
            return uri;
        }
        String typesList = uri.getQueryParameter("types");
        String allTypes = addListValue(typesList, type);
        if (allTypes != null) {
            uri = withQueryParameter(uri, "types", allTypes);
        }
        return uri;
    }

    /**
     * Splits on U+2028 when present, otherwise on commas; a missing or empty parameter gives null,
     * not an empty list.
     */
    public static List<String> getTypesList(Uri uri) {
        if (uri == null) {
            return null;
        }
        String types = uri.getQueryParameter("types");
        if (types == null || types.isEmpty()) {
            return null;
        }
        return Arrays.asList(splitCommaList(types));
    }

    /**
     * The contains test is a substring check that skips the work when typesToRemove does not
     * appear at all. A list that is exactly that one type yields null. Otherwise the items go
     * through a HashSet, so "a,b,c" minus "b" gives a and c joined by U+2028 in hash order, and
     * duplicates collapse even if nothing was removed.
     */
    public static String removeTypeEntry(String str, String typesToRemove) {
        if (str == null || typesToRemove == null) {
            return str;
        }
        if (!str.contains(typesToRemove)) {
            return str;
        }
        StringBuilder sb = new StringBuilder();
        String[] items = splitCommaList(str);
        if (items.length == 1 && items[0].equals(typesToRemove)) {
            return null;
        }
        Set<String> set = new HashSet<>(Arrays.asList(items));
        set.remove(typesToRemove);
        boolean removed = false;
        for (String item : set) {
            if (removed) {
                sb.append("\u2028");
            }
            sb.append(item);
            removed = true;
        }
        return sb.toString();
    }

    /**
     * Joins the keys of the entries with U+2028; null or no entries give null, which typedUri
     * turns into an empty, and thus omitted, types value.
     */
    public static String joinPathSegments(ImageEntity... segments) {
        if (segments == null || segments.length <= 0) {
            return null;
        }
        StringBuilder urlPathBuilder = new StringBuilder();
        for (int i = 0; i < segments.length; i++) {
            urlPathBuilder.append(segments[i].getKey());
            if (i < segments.length - 1) {
                urlPathBuilder.append("\u2028");
            }
        }
        return urlPathBuilder.toString();
    }

    public static Uri mainIdUri(String id, String mainId, String title) {
        String[] keys = {"id", "mainId", "title"};
        String[] values = {id, mainId, title};
        return appUriWithKey(EyeGuideCFApp.getInstance().companiesHost, keys, values);
    }

    public static String joinWithSeparator(String[] standIds) {
        StringBuilder sb = new StringBuilder();
        for (int i = 0; i < standIds.length; i++) {
            sb.append(standIds[i]);
            if (i != standIds.length - 1) {
                sb.append("\u2028");
            }
        }
        return sb.toString();
    }

    public static String joinCollection(Collection<String> standIds) {
        return StringUtils.join("\u2028", standIds);
    }

    /**
     * The uri must be non-null; a missing parameter gives null.
     */
    public static String themeIdFromUri(Uri uri) {
        return uri.getQueryParameter("themeId");
    }

    public static Uri themedUri(String title, String themeId) {
        String[] params = {"title", "themeId"};
        String[] values = {title, themeId};
        return appUriWithKey(EyeGuideCFApp.getInstance().navigatorHost, params, values);
    }

    /**
     * Counterpart of recommendationsUri: a missing or empty "ids" value yields null rather than an
     * empty array.
     */
    public static String[] idsFromUri(Uri uri) {
        String value = uri.getQueryParameter("ids");
        return !TextUtils.isEmpty(value) ? value.split(",") : null;
    }

    public static Uri exhibitionUri(String id) {
        return idUri(EyeGuideCFApp.getInstance().newsHost, id);
    }

    public static Uri tagUri(String id, String title) {
        return appUriWithKey(EyeGuideCFApp.getInstance().tagHost, new String[]{"title", "id"}, new String[]{title, id});
    }

    public static Uri cardUri(String id) {
        return idUri(EyeGuideCFApp.getInstance().cardHost, id);
    }

    public static Uri highFavsUri(String id) {
        String[] keys = {"id", "highFavs"};
        String[] values = {id, "1"};
        return appUriWithKey(EyeGuideCFApp.getInstance().navigatorHost, keys, values);
    }

    /**
     * A single non-empty stand_id wins and becomes a one-element list; otherwise stand_list is
     * split on U+2028. With neither present, or a null uri, the result is null. An empty
     * stand_list still yields one empty element, because only null is excluded there.
     */
    public static List<String> standIdsFromUri(Uri navigationDestinationUri) {
        List<String> stringListFromUri = null;
        if (navigationDestinationUri != null) {
            String stands = navigationDestinationUri.getQueryParameter("stand_id");
            if (TextUtils.isEmpty(stands)) {
                String stands2 = navigationDestinationUri.getQueryParameter("stand_list");
                if (stands2 != null) {
                    stringListFromUri = Arrays.asList(stands2.split("\u2028"));
                }
            } else {
                stringListFromUri = Collections.singletonList(stands);
            }
        }
        return stringListFromUri;
    }

    /**
     * Same lookup order as standIdsFromUri for map_hint and map_hints, except that an empty
     * map_hints also yields null.
     */
    public static List<String> mapHintsFromUri(Uri navigationDestinationUri) {
        List<String> stringListFromUri = null;
        if (navigationDestinationUri != null) {
            String hints = navigationDestinationUri.getQueryParameter("map_hint");
            if (TextUtils.isEmpty(hints)) {
                String hints2 = navigationDestinationUri.getQueryParameter("map_hints");
                if (!TextUtils.isEmpty(hints2)) {
                    stringListFromUri = Arrays.asList(hints2.split("\u2028"));
                }
            } else {
                stringListFromUri = Collections.singletonList(hints);
            }
        }
        return stringListFromUri;
    }

    public static Uri standRoutePlannerUri(String id, String title) {
        String[] keys = {"id", "title", "_routePlanner"};
        String[] values = {id, title, "1"};
        return appUriWithKey(EyeGuideCFApp.getInstance().navigatorHost, keys, values);
    }

    public static Uri highFavsTitleUri(String id, String title) {
        String[] keys = {"id", "title", "highFavs"};
        String[] values = {id, title, "1"};
        return appUriWithKey(EyeGuideCFApp.getInstance().navigatorHost, keys, values);
    }

    public static Uri titleIdUri(String id, String title) {
        String[] keys = {"id", "title"};
        String[] values = {id, title};
        return appUriWithKey(EyeGuideCFApp.getInstance().navigatorHost, keys, values);
    }

    public static Uri typedIdUri(String id, String type) {
        String[] keys = {"id", "type"};
        String[] values = {id, type};
        return appUriWithKey(EyeGuideCFApp.getInstance().noteHost, keys, values);
    }

    /**
     * The ids of the given images travel as the U+2028-joined "types" value that isAppLink and
     * getTypesList read back.
     */
    public static Uri typedUri(String id, String title, ImageEntity... entries) {
        String types = joinPathSegments(entries);
        String[] keys = {"id", "title", "types"};
        String[] values = {id, title, types != null ? types : ""};
        return appUriWithKey(EyeGuideCFApp.getInstance().navigatorHost, keys, values);
    }

    public static Uri locationUri(String id) {
        return idUri(EyeGuideCFApp.getInstance().locationHost, id);
    }

    public static boolean isSocialLink(Uri uri) {
        String host = uri.getHost();
        if ("www.youtube.com".equalsIgnoreCase(host)) {
            return isSocialAppInstalled(SocialLink.SocialType.YOUTUBE);
        }
        if (!"www.twitter.com".equalsIgnoreCase(host) && !"twitter.com".equalsIgnoreCase(host)) {
            if (!"www.linkedin.com".equalsIgnoreCase(host) && !"linkedin.com".equalsIgnoreCase(host)) {
                return false;
            }
            return isSocialAppInstalled(SocialLink.SocialType.LINKEDIN);
        }
        return isSocialAppInstalled(SocialLink.SocialType.TWITTER);
    }

    public static boolean isRoutePlannerLink(Uri uri) {
        return uri != null && "1".equals(uri.getQueryParameter("_routePlanner"));
    }

    /**
     * Each known type maps to a fixed package id; any other type is reported as not installed.
     */
    public static boolean isSocialAppInstalled(SocialLink.SocialType type) {
        switch (type) {
            case GOOGLEPLUS:
                return hasLaunchIntent("com.google.android.apps.plus");
            case LINKEDIN:
                return hasLaunchIntent("com.linkedin.android");
            case TWITTER:
                return hasLaunchIntent("com.twitter.android");
            case YOUTUBE:
                return hasLaunchIntent("com.google.android.youtube");
            default:
                return false;
        }
    }

    /**
     * A package with no launcher activity counts as not installed even if present.
     */
    public static boolean hasLaunchIntent(String packageName) {
        return EyeGuideCFApp.getInstance().getPackageManager().getLaunchIntentForPackage(packageName) != null;
    }

    public static boolean isLiveVoiceLink(Uri uri) {
        return uri != null && uri.toString().startsWith("https://livevoice.io/listen/");
    }

    /**
     * Accepts "true" in any letter case and "1"; anything else, including "yes" and empty or null,
     * is false.
     */
    public static boolean isTrueString(String str) {
        if (TextUtils.isEmpty(str)) {
            return false;
        }
        return str.equalsIgnoreCase("true") || str.equals("1");
    }

    /**
     * Accepts both the configured app scheme and the fixed egcf-link alias.
     */
    public static boolean isAppScheme(String scheme) {
        return scheme != null && (scheme.equals(EyeGuideCFApp.getInstance().appScheme) || isEgcfScheme(scheme));
    }

    public static boolean isEgcfScheme(String scheme) {
        return scheme != null && scheme.equals("egcf-link");
    }

    public static Uri toAppScheme(Uri uri) {
        String scheme = uri.getScheme();
        if (isEgcfScheme(scheme)) {
            return Uri.parse(EyeGuideCFApp.getInstance().appScheme + uri.toString().substring(scheme.length()));
        }
        return uri;
    }

    /**
     * A file Uri under the localized web directory becomes the same relative path on the app's web
     * host, for example …/web/de/a.html to <appScheme>://<webHost>/a.html; file Uris elsewhere and
     * other schemes are returned unchanged.
     */
    public static Uri toLocalUri(Uri uri) {
        if (uri != null && isFileScheme(uri.getScheme())) {
            String localizedWebDir = FileStorage.INSTANCE.getLocalizedWebDir().getAbsolutePath();
            if (uri.getPath().startsWith(localizedWebDir)) {
                Uri.Builder builder = uri.buildUpon();
                builder.scheme(EyeGuideCFApp.getInstance().appScheme);
                builder.authority(EyeGuideCFApp.getInstance().webHost);
                builder.path(uri.getPath().substring(localizedWebDir.length()));
                return builder.build();
            }
            return uri;
        }
        return uri;
    }

    public static boolean isFileScheme(String scheme) {
        return "file".equalsIgnoreCase(scheme);
    }

    public static boolean isHttpScheme(String scheme) {
        return "http".equalsIgnoreCase(scheme) || "https".equalsIgnoreCase(scheme);
    }

    /**
     * The prefix test is case-sensitive, unlike isHttpScheme; url must be non-null.
     */
    public static boolean startsWithHttp(String url) {
        return url.startsWith("http://") || url.startsWith("https://");
    }

    public static String withHttpScheme(String url) {
        return !startsWithHttp(url) ? "http://" + url : url;
    }

    public static String[] splitCommaList(String fragments) {
        return splitList(fragments, ",");
    }

    /**
     * reg is a regular expression, as String.split takes it, while U+2028 is matched literally;
     * when no separator matches, a one-element array holding the whole text is returned.
     */
    public static String[] splitList(String fragments, String reg) {
        if (fragments != null) {
            // a line separator in the text takes precedence over the given separator
            return fragments.contains("\u2028") ? fragments.split("\u2028") : fragments.split(reg);
        }
        return null;
    }

    /**
     * Form encoding, so spaces become "+" and "/" becomes "%2F"; the null branch is only reachable
     * on an UnsupportedEncodingException, and UTF-8 is a charset every Java platform must support.
     */
    public static String urlEncode(String url) {
        try {
            return URLEncoder.encode(url, "utf-8");
        } catch (UnsupportedEncodingException e) {
            AppLog.logUnknownThrowable(e);
            return null;
        }
    }

    /**
     * A link counts only if it uses an app scheme, targets the navigator host in any letter case
     * and carries a "types" parameter.
     */
    public static boolean isAppLink(Uri uri) {
        return uri != null && isAppScheme(uri.getScheme()) && uri.getHost() != null && uri.getHost().equalsIgnoreCase(EyeGuideCFApp.getInstance().navigatorHost) && hasTypes(uri);
    }

    /**
     * Pauses navigation before such a link is followed; any exception during the check is logged
     * and swallowed so link handling goes on.
     */
    public static void handleLink(Uri uri) {
        try {
            if (isAppLink(uri)) {
                NavigationManager.getInstance().setPaused(true);
            }
        } catch (Exception e) {
            AppLog.logUnknownThrowable(e);
        }
    }

    public static boolean hasWebViewFeature() {
        return EyeGuideCFApp.getInstance().getPackageManager().hasSystemFeature("android.software.webview");
    }

    /**
     * Looks up the WebView package by id; a missing package gives false through
     * NameNotFoundException, and a found one has its version logged.
     */
    public static boolean isWebViewInstalled() {
        boolean z = false;
        try {
            PackageInfo packageInfo = EyeGuideCFApp.getInstance().getPackageManager().getPackageInfo("com.google.android.webview", 0);
            if (packageInfo != null) {
                AppLog.logInfo("webview version " + packageInfo.versionName);
            }
            if (packageInfo != null) {
                z = true;
            }
            return z;
        } catch (PackageManager.NameNotFoundException e) {
            return false;
        }
    }

    public static Uri urlReturnUri(String url, String returnUrl) {
        return returnUri(EyeGuideCFApp.getInstance().redirectHost, url, returnUrl);
    }

    public static boolean urisEqual(Uri first, Uri second) {
        // equal when both are null, or both are set and equal
        return (first == null || second == null || first.equals(second)) && !((first != null) ^ (second != null));
    }

    /**
     * "*" stands for every hall and takes the guide title; any other hall is formatted into the
     * hall title string.
     */
    public static Uri innovationHallUri(String hall) {
        String[] keys = {"innovationHall", "title"};
        String[] values = new String[2];
        values[0] = hall;
        if ("*".equals(hall)) {
            values[1] = EyeGuideCFApp.getInstance().getApplicationContext().getString(R.string.innovation_guide_title);
        } else {
            values[1] = EyeGuideCFApp.getInstance().getApplicationContext().getString(R.string.innovation_hall_title, hall);
        }
        return appUriWithKey(EyeGuideCFApp.getInstance().productsHost, keys, values);
    }

    public static Uri eventRegistrationUri(String id, String eventRegistration) {
        String[] keys = {"id", "eventRegistration"};
        String[] values = {id, eventRegistration};
        return appUriWithKey(EyeGuideCFApp.getInstance().sessionHost, keys, values);
    }

    public static Uri votingUri(String url) {
        // Uses a fixed literal authority; an empty url leaves the link without a query.
        return appUriWithKey("voting", new String[]{"url"}, new String[]{url});
    }

    /** The start page (EgcfFragmentActivity opens its start URI for this host). */
    public static Uri homeUri() {
        return hostUri(EyeGuideCFApp.getInstance().hostNews);
    }

    /** The login page of the favourites sync (OAuthLoginFragment). */
    public static Uri linkUri(String url, String title, String type) {
        return appUriWithKey(EyeGuideCFApp.getInstance().syncAuthKey, new String[]{"url", "title", "type"}, new String[]{url, title, type});
    }

    /** A remote page in the in-app browser. */
    public static Uri pathUri(String url, String title) {
        return browserUri(url, title, null);
    }

    /** The vehicles of a theme. */
    public static Uri pagesUri(String id, String title) {
        return appUriWithKey(EyeGuideCFApp.getInstance().hostThemeVehicles, new String[]{"title", "id"}, new String[]{title, id});
    }

    /** The jobs of a theme. */
    public static Uri titleIdUriZ(String id, String title) {
        return appUriWithKey(EyeGuideCFApp.getInstance().hostThemeJobs, new String[]{"title", "id"}, new String[]{title, id});
    }

    /** The detail page of a person (speaker). */
    public static Uri personIdUri(String id) {
        return idUri(EyeGuideCFApp.getInstance().hostBrands, id);
    }

    /** The chat room with a video call started. */
    public static Uri chatUriWithCall(String me, String peer, String name, String initials, String avatar) {
        // Sets call to "1" and leaves accept out, since chatRoomUri only sends accept together
        // with a non-empty call.
        return chatRoomUri(me, peer, name, initials, avatar, "1", null);
    }

    /**
     * Puts the app's pack user name and password into the user-info part of an https download URL;
     * fileName is appended as it is, without encoding.
     */
    public static String webPackageUrl(String fileName) {
        return "https://" + EyeGuideCFApp.getInstance().packUser + ":" + EyeGuideCFApp.getInstance().packPassword + "@downloads.example/eccpack/" + fileName;
    }
}

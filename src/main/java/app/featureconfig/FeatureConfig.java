/*
 * Answers feature, layout and service questions from the app's property lists, and keeps the
 * user's settings in the app's preferences, all through static methods of a class that cannot be
 * instantiated. Plist values come from config.plist through config() or from the app's url config.
 * Each lookup falls back to a default while the app or the list is missing, so early callers get
 * defaults rather than failures. Boolean settings written through setPref notify the registered
 * state listeners afterwards, while the other setters write silently. Many accessors call app()
 * directly and therefore need the app instance to exist.
 */
package app.featureconfig;

import android.content.Context;
import android.content.res.Configuration;
import android.graphics.Color;
import android.text.TextUtils;

import androidx.fragment.app.Fragment;

import api.UserApi;
import app.agenda.Lecture;
import app.calendar.CalendarFragment;
import app.imaging.ImageAlign;
import app.route.RouteNode;
import app.route.model.TimeRange;
import app.sorting.LoadFlag;
import app.util.DisplayUtils;
import app.util.PropertyListMap;
import app.web.MapFragment;

import de.teldatix.android.eyeguidecf.Config;
import de.teldatix.android.eyeguidecf.EyeGuideCFApp;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.TimeZone;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * Feature flags and persisted settings. The flags are read from config.plist (and urlconfig.plist), the user's
 * settings are kept in the app's preferences; before the configs are loaded every flag has its default.
 */
public final class FeatureConfig {

    public static final LoadFlag DEFAULT_SORT_ORDER = LoadFlag.S_ORDER_NUMERICS_FIRST;

    /**
     * Copy-on-write, so a listener may register or remove listeners while setPref is looping; that
     * loop keeps working on the list as it was when it began.
     */
    private static final List<LogListener> stateListeners = new CopyOnWriteArrayList<>();

    private FeatureConfig() {
    }

    /**
     * Null while there is no app instance or no loaded config, which every reader below turns into
     * its default.
     */
    private static PropertyListMap config() {
        EyeGuideCFApp app = EyeGuideCFApp.getInstance();
        return app != null ? app.getWebToursConfigPlist() : null;
    }

    private static boolean flag(String key, boolean defaultValue) {
        PropertyListMap config = config();
        return config != null ? config.getBoolean(key, defaultValue) : defaultValue;
    }

    private static int number(String key, int defaultValue) {
        PropertyListMap config = config();
        return config != null ? config.getInt(key, defaultValue) : defaultValue;
    }

    private static String text(String key) {
        PropertyListMap config = config();
        return config != null ? config.getString(key) : null;
    }

    /**
     * Each element becomes its toString text, with null elements kept as null, so a number 5
     * becomes 5. A missing key gives null, not an empty array.
     */
    private static String[] texts(String key) {
        PropertyListMap config = config();
        Object[] values = config != null ? config.getArray(key) : null;
        if (values == null) {
            return null;
        }
        String[] result = new String[values.length];
        for (int i = 0; i < values.length; i++) {
            result[i] = values[i] != null ? values[i].toString() : null;
        }
        return result;
    }

    /**
     * A number is taken as the colour int itself. Text goes through Color.parseColor, so #FF0000
     * gives opaque red, 0xFFFF0000. Missing, empty or unparsable values give 0, which is fully
     * transparent, and bad text is logged.
     */
    private static int color(String key) {
        PropertyListMap config = config();
        Object value = config != null ? config.get(key) : null;
        if (value instanceof Number) {
            return ((Number) value).intValue();
        }
        if (value instanceof String && !((String) value).isEmpty()) {
            try {
                return Color.parseColor((String) value);
            } catch (IllegalArgumentException e) {
                AppLog.logError("invalid colour " + key + ": " + value);
            }
        }
        return 0;
    }

    private static EyeGuideCFApp app() {
        return EyeGuideCFApp.getInstance();
    }

    /**
     * Unlike setPref, reading tolerates a missing app or missing preferences and returns the
     * default.
     */
    private static boolean pref(String key, boolean defaultValue) {
        EyeGuideCFApp app = app();
        return app != null && app.getPrefs() != null ? app.getBooleanPrefOrDefault(key, defaultValue) : defaultValue;
    }

    /**
     * Needs the app instance. Listeners run after the value is stored and on the caller's thread,
     * so they can read the new state back.
     */
    private static void setPref(String key, boolean value) {
        app().setBooleanPref(key, value);
        for (LogListener listener : stateListeners) {
            listener.onEvent();
        }
    }

    public static void addStateListener(LogListener listener) {
        stateListeners.add(listener);
    }

    public static void removeStateListener(LogListener listener) {
        stateListeners.remove(listener);
    }

    // --- language

    /** The content language: German on German devices, else English. */
    public static String getLanguage() {
        // Only the device's default locale decides: German gives de, and any other language,
        // French for example, gives en.
        return "de".equals(Locale.getDefault().getLanguage()) ? "de" : "en";
    }

    /**
     * Returns the context unchanged when its first locale already has the content language.
     * Otherwise it builds a context from a copy of the configuration with that language. On a
     * French device the first locale is fr and getLanguage is en, so an English context is
     * created.
     */
    public static Context applyLocale(Context base) {
        Configuration configuration = base.getResources().getConfiguration();
        Locale current = configuration.getLocales().get(0);
        if (current != null && getLanguage().equals(current.getLanguage())) {
            return base;
        }
        Configuration localized = new Configuration(configuration);
        localized.setLocale(new Locale(getLanguage()));
        return base.createConfigurationContext(localized);
    }

    public static TimeZone getEventTimeZone() {
        String id = text("eventTimeZone");
        // With no id configured, the device's zone applies; an id Java does not recognise gives
        // GMT, as TimeZone.getTimeZone does.
        return !TextUtils.isEmpty(id) ? TimeZone.getTimeZone(id) : TimeZone.getDefault();
    }

    // --- user settings (preferences)

    public static boolean isPushNotificationsEnabled() {
        // Enabled until the user turns it off.
        return pref("pushNotificationsEnabled", true);
    }

    public static void setPushNotificationsEnabled(boolean enabled) {
        setPref("pushNotificationsEnabled", enabled);
    }

    /** Push notifications can be had when the push server is configured. */
    public static boolean isAlwaysAvailable() {
        EyeGuideCFApp app = app();
        PropertyListMap urlConfig = app != null ? app.getUrlConfig() : null;
        // Read from the url config rather than config.plist; an empty apns_url counts as not
        // configured.
        return urlConfig != null && !TextUtils.isEmpty(urlConfig.getString("apns_url"));
    }

    public static boolean isExternalContentEnabled() {
        // The user's choice, stored under the app's externalContentKey, wins. Until it is set,
        // config.plist's externalContentEnabled decides, and without that the feature is off.
        return pref(app().externalContentKey, flag("externalContentEnabled", false));
    }

    public static void setExternalContentEnabled(boolean enabled) {
        setPref(app().externalContentKey, enabled);
    }

    public static boolean isBleServiceEnabled() {
        return pref("bleServiceEnabled", false);
    }

    public static void setBleServiceEnabled(boolean enabled) {
        setPref("bleServiceEnabled", enabled);
    }

    public static boolean isMapGpsActivated() {
        return pref("mapGpsActivated", false);
    }

    public static void setMapGpsActivated(boolean activated) {
        setPref("mapGpsActivated", activated);
    }

    public static boolean isCrashOccurred() {
        return pref("crashOccurred", false);
    }

    public static void setCrashOccurred(boolean occurred) {
        // Without preferences nothing is written, and unlike setPref this notifies no listeners.
        EyeGuideCFApp app = app();
        if (app != null && app.getPrefs() != null) {
            // from the uncaught-exception handler: written at once, the process ends next
            app.getPrefs().edit().putBoolean("crashOccurred", occurred).commit();
        }
    }

    public static boolean isReviewShown() {
        return pref("reviewShown", false);
    }

    public static void setReviewShown(boolean shown) {
        setPref("reviewShown", shown);
    }

    /** Seconds of use after which the review prompt may show; 0 never. */
    public static long getReviewTime() {
        PropertyListMap config = config();
        // A missing config or key gives 0, which turns the prompt off.
        return config != null ? config.getLong("reviewTime", 0L) : 0L;
    }

    /** Seconds the app has been in the foreground. */
    public static long getUsageTime() {
        // Needs the app instance; on a fresh install this reads 0.
        return app().getLongPrefOrDefault("usageTime", 0L);
    }

    public static void setUsageTime(long seconds) {
        app().setLongPref("usageTime", seconds);
    }

    /** The time of the first start. */
    public static Date getInstallTime() {
        // 0 doubles as not recorded yet: the first call stores the current time, so whichever call
        // comes first fixes the install time for good.
        long time = app().getLongPrefOrDefault("installTime", 0L);
        if (time == 0L) {
            time = System.currentTimeMillis();
            app().setLongPref("installTime", time);
        }
        return new Date(time);
    }

    public static boolean isInstallTrackingDone() {
        return pref("installTrackingDone", false);
    }

    public static void markInstallTrackingDone() {
        setPref("installTrackingDone", true);
    }

    public static String getInstalledVersion() {
        return app().getStringPref("installedVersion");
    }

    public static void setInstalledVersion(String version) {
        app().setStringPref("installedVersion", version);
    }

    public static UserApi.SortOrder getMatchmakingSortOption() {
        // Stored as the constant's name. A name that matches no constant is logged, and the
        // default order is used, as it is when nothing is stored.
        String name = app().getStringPref("matchmakingSortOption");
        if (name != null) {
            try {
                return UserApi.SortOrder.valueOf(name);
            } catch (IllegalArgumentException e) {
                AppLog.logInfo("unknown matchmaking sort option " + name);
            }
        }
        return UserApi.SortOrder.MMSortDefault;
    }

    public static void setMatchmakingSortOption(UserApi.SortOrder sortOrder) {
        app().setStringPref("matchmakingSortOption", sortOrder.name());
    }

    /** Kiosk mode: a timeout was set by the test-configuration link. */
    public static boolean isKioskTimeoutSet() {
        EyeGuideCFApp app = app();
        // A stored value of 0 or less, or none at all (read as -1), means no kiosk timeout.
        return app != null && app.getPrefs() != null && app.getLongPref("kioskTimeout", -1L) > 0;
    }

    // --- intro, password and interests

    /** The intro page, relative to the web content (config.plist introUrl), may carry a query. */
    public static String getIntroUrl() {
        return text("introUrl");
    }

    public static String getIntroUrlWithoutQuery() {
        String url = getIntroUrl();
        // Cuts at the first question mark, so intro.html?a=1 gives intro.html; a url without one
        // comes back unchanged, null included.
        return url != null && url.contains("?") ? url.substring(0, url.indexOf('?')) : url;
    }

    public static boolean needsIntro() {
        // Always the opposite of isIntroShown: without an intro url there is nothing to show.
        return !TextUtils.isEmpty(getIntroUrl()) && !isIntroShown();
    }

    /** The intro has been passed (or there is none to show). */
    public static boolean isIntroShown() {
        return TextUtils.isEmpty(getIntroUrl()) || pref("introShown", false);
    }

    public static void markIntroShown() {
        setPref("introShown", true);
    }

    public static boolean isIntroDone() {
        return pref("introDone", false);
    }

    public static void markIntroDone() {
        setPref("introDone", true);
    }

    /** The app is locked by a password that the intro asks for (config.plist password). */
    public static boolean hasPassword() {
        return !TextUtils.isEmpty(text("password"));
    }

    public static boolean isPasswordValid(String password) {
        // Only the entered text is trimmed, and the comparison is case-sensitive: ' abc ' matches
        // abc, but ABC does not. Without a configured password no input is valid.
        return hasPassword() && !TextUtils.isEmpty(password) && text("password").equals(password.trim());
    }

    public static Set<String> getInterests() {
        return app().getStringSetPref("interests");
    }

    public static void setInterests(Set<String> interests) {
        app().setStringSetPref("interests", interests);
    }

    /** Whether a notification for the given interests applies: always when it names none. */
    public static boolean hasMatchingInterest(String[] tags) {
        // Tags a and b against saved interests {b} match; with no saved interests, every
        // notification that names tags is rejected.
        if (tags == null || tags.length == 0) {
            return true;
        }
        Set<String> interests = getInterests();
        if (interests != null) {
            for (String tag : tags) {
                if (interests.contains(tag)) {
                    return true;
                }
            }
        }
        return false;
    }

    // --- colours and layout (config.plist)

    public static int getNavBarBgColor() {
        return color("navBarBgColor");
    }

    public static int getNavBarFgColor() {
        return color("navBarFgColor");
    }

    public static int getHighlightColor() {
        return color("highlightColor");
    }

    public static int getTabBarHighlightColor() {
        return color("tabBarHighlightColor");
    }

    public static ImageAlign getBgImageAlign() {
        // The text must equal a constant's name exactly; anything else is logged and START_Y is
        // used, as when the key is absent.
        String align = text("bgImageAlign");
        if (align != null) {
            try {
                return ImageAlign.valueOf(align);
            } catch (IllegalArgumentException e) {
                AppLog.logInfo("unknown bgImageAlign " + align);
            }
        }
        return ImageAlign.START_Y;
    }

    /** Categories shown before the list collapses; -1 never collapses. */
    public static int getCategoryListMaxCount() {
        return number("categoryListMaxCount", -1);
    }

    /** Seconds before the interstitial's close button shows; -1 at once. */
    public static int getInterstitialCloseButtonDelay() {
        return number("interstitialCloseButtonDelay", -1);
    }

    /** Horizontal position of the interstitial's close button in percent; -1 the layout's own. */
    public static int getInterstitialCloseButtonLocation() {
        return number("interstitialCloseButtonLocation", -1);
    }

    /**
     * From here on, each flag reads the config.plist key of the same name, and the second argument
     * applies when the key or the whole config is missing.
     */
    public static boolean isDefaultTalkListDividerEnabled() {
        return flag("defaultTalkListDividerEnabled", true);
    }

    public static boolean isTalkListItemDividerEnabled() {
        return flag("talkListItemDividerEnabled", false);
    }

    public static int getTalkListDividerHeight() {
        return number("talkListDividerHeight", 0);
    }

    public static int getTalkListItemSpacing() {
        return number("talkListItemSpacing", 0);
    }

    /** Device rotation is allowed for the map and the calendars. */
    public static boolean isRotationApplicable(Fragment fragment) {
        // Decided by the fragment's class alone, which includes subclasses of either fragment.
        return fragment instanceof MapFragment || fragment instanceof CalendarFragment;
    }

    /** Page transitions with a shared view apply where the next page replaces this one: not in the tablet's two panes. */
    public static boolean isNavigationFragment(Fragment fragment) {
        // A fragment that is not added yet never qualifies, whatever the device.
        return fragment.isAdded() && !DisplayUtils.isTablet();
    }

    // --- feature flags (config.plist)

    public static boolean isSideFilterEnabled() {
        return flag("sideFilterEnabled", false);
    }

    public static boolean isSortByCountryEnabled() {
        return flag("sortByCountryEnabled", false);
    }

    /**
     * On unless config.plist turns it off.
     */
    public static boolean isSortByHallEnabled() {
        return flag("sortByHallEnabled", true);
    }

    public static boolean isTopResultsEnabled() {
        return flag("topResultsEnabled", false);
    }

    public static boolean isMerchandiseInfoSearchEnabled() {
        return flag("merchandiseInfoSearchEnabled", false);
    }

    public static boolean useMergedCategories() {
        return flag("useMergedCategories", false);
    }

    public static boolean isPagingEnabled() {
        return flag("pagingEnabled", false);
    }

    public static boolean isPersistCookies() {
        return flag("persistCookies", false);
    }

    public static boolean isRssImagesEnabled() {
        return flag("rssImagesEnabled", true);
    }

    public static boolean isLogoPlaceholderEnabled() {
        return flag("logoPlaceholderEnabled", false);
    }

    public static boolean isInitialsEnabled() {
        return flag("initialsEnabled", true);
    }

    public static boolean isThemeFavoritesEnabled() {
        return flag("themeFavoritesEnabled", false);
    }

    public static boolean isPersonFavoritesEnabled() {
        return flag("personFavoritesEnabled", false);
    }

    public static boolean isPersonFavoritesFromQRCodeEnabled() {
        return flag("personFavoritesFromQRCodeEnabled", false);
    }

    public static boolean isPersonHideContactDataEnabled() {
        return flag("personHideContactDataEnabled", false);
    }

    public static boolean isSlotBookingEnabled() {
        return flag("slotBookingEnabled", false);
    }

    public static boolean isMeetingRequestEnabled() {
        return flag("meetingRequestEnabled", false);
    }

    public static boolean isMeetingRequestHidden() {
        return flag("meetingRequestHidden", false);
    }

    /** Favourites sync logs in through OAuth rather than with a user name and password. */
    public static boolean isFavSyncConfigured() {
        return flag("favSyncConfigured", false);
    }

    /** The sync URL asks for an e-mail address only: it has no password placeholder. */
    public static boolean hasNoPasswordPlaceholder() {
        // Also true when no base url is set; only a base url that contains $(PASSWORD) makes it
        // false.
        return Config.baseUrl == null || !Config.baseUrl.contains("$(PASSWORD)");
    }

    public static String[] getBarcodeTypes() {
        return texts("barcodeTypes");
    }

    // --- map and routes

    public static boolean isMapRoutingEnabled() {
        return flag("mapRoutingEnabled", true);
    }

    public static boolean isMapRoundTripEnabled() {
        return flag("mapRoundTripEnabled", false);
    }

    public static boolean isBarrierFreeNavigationEnabled() {
        return flag("barrierFreeNavigationEnabled", false);
    }

    public static RouteNode.RouteType getNavigationType() {
        // Follows the barrier-free flag; there is no separate setting.
        return isBarrierFreeNavigationEnabled() ? RouteNode.RouteType.NTBarrierFree : RouteNode.RouteType.NTStandard;
    }

    /** The fair's opening hours (config.plist openingHours: dictionaries with the dates begin and end). */
    public static List<TimeRange> getOpeningHours() {
        // Entries that are not dictionaries, or whose begin or end is not a Date, are skipped
        // without notice. Without the key the result is an empty list, never null.
        PropertyListMap config = config();
        Object[] entries = config != null ? config.getArray("openingHours") : null;
        List<TimeRange> ranges = new ArrayList<>();
        if (entries != null) {
            for (Object entry : entries) {
                if (entry instanceof Map) {
                    Object begin = ((Map) entry).get("begin");
                    Object end = ((Map) entry).get("end");
                    if (begin instanceof Date && end instanceof Date) {
                        ranges.add(new TimeRange((Date) begin, (Date) end));
                    }
                }
            }
        }
        return ranges;
    }

    // --- lectures and event registration

    /** The voting page of a lecture (config.plist votingLink, $(ID) the lecture's id), or null. */
    public static String getVotingLink(Lecture lecture) {
        String link = text("votingLink");
        // Every $(ID) is replaced, so vote?l=$(ID) for lecture 42 gives vote?l=42. An empty or
        // missing link gives null.
        return !TextUtils.isEmpty(link) ? link.replace("$(ID)", lecture.getId()) : null;
    }

    /** The seat reservation service is configured (urlconfig.plist event_registration_url). */
    public static boolean hasEventRegistrationUrl() {
        EyeGuideCFApp app = app();
        PropertyListMap urlConfig = app != null ? app.getUrlConfig() : null;
        // Checks urlconfig.plist, while hasEventRegistration checks the page in config.plist, so
        // the two can disagree.
        return urlConfig != null && !TextUtils.isEmpty(urlConfig.getString("event_registration_url"));
    }

    /** The registration page, relative to the web content (config.plist eventRegistrationUrl), may carry a query. */
    public static String getEventRegistrationUrl() {
        return text("eventRegistrationUrl");
    }

    public static String getEventRegistrationUrlBase() {
        String url = getEventRegistrationUrl();
        // The same cut at the first question mark as for the intro url.
        return url != null && url.contains("?") ? url.substring(0, url.indexOf('?')) : url;
    }

    public static boolean hasEventRegistration() {
        return !TextUtils.isEmpty(getEventRegistrationUrl());
    }

    /** Per lecture id, the HTML shown about its registration. */
    public static Map getEventRegistrationData() {
        PropertyListMap config = config();
        // Null while the config is not loaded; the values are handed on as the plist holds them.
        return config != null ? config.getMap("eventRegistrationData") : null;
    }

    // --- matchmaking

    public static boolean hasMatchmakingUrl() {
        EyeGuideCFApp app = app();
        PropertyListMap urlConfig = app != null ? app.getUrlConfig() : null;
        // As with the other url checks, an empty value counts as absent.
        return urlConfig != null && !TextUtils.isEmpty(urlConfig.getString("matchmaking_url"));
    }

    public static String[] getMatchMakingThemes() {
        String[] themes = texts("matchMakingThemes");
        // Never null, unlike the filter lists below, so callers can iterate at once.
        return themes != null ? themes : new String[0];
    }

    public static String[] getMatchMakingFilterThemes() {
        return texts("matchMakingFilterThemes");
    }

    public static String[] getMatchMakingFilterTypes() {
        return texts("matchMakingFilterTypes");
    }

    public static boolean hasNoMatchMakingFilterThemes() {
        String[] themes = getMatchMakingFilterThemes();
        // A missing list and an empty one count alike.
        return themes == null || themes.length == 0;
    }

    public static String[] getMatchMakingCalculateMatch() {
        return texts("matchMakingCalculateMatch");
    }

    @SuppressWarnings("unchecked")
    public static Map<String, String> getMatchmakingQuestions() {
        PropertyListMap config = config();
        // The plist map is viewed as text to text without checking any of its entries.
        return config != null ? (Map<String, String>) (Map) config.getMap("matchmakingQuestions") : null;
    }

    public static boolean isMatchMakingHideEnabled() {
        return flag("matchMakingHideEnabled", false);
    }

    public static boolean isMatchMakingDisableEmailsEnabled() {
        return flag("matchMakingDisableEmailsEnabled", false);
    }

    public static boolean isVideoChatOptInEnabled() {
        return flag("videoChatOptInEnabled", false);
    }

    public static boolean isEmailNotificationOptionEnabled() {
        return flag("emailNotificationOptionEnabled", false);
    }

    public static boolean isCompanyRequired() {
        return flag("companyRequired", false);
    }

    public static boolean isExtraFieldEnabled() {
        return flag("extraFieldEnabled", false);
    }

    /** Demo mode: video calls between participants. */
    public static boolean isDemoModeEnabled() {
        return flag("demoModeEnabled", false);
    }

    public static boolean isDemoMode() {
        // Gives the same answer as isDemoModeEnabled.
        return isDemoModeEnabled();
    }
}

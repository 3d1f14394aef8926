/*
 * The application class keeps process-wide state that screens reach through getInstance. On start,
 * initApp installs a crash handler and fills the URI host strings from string resources. It also
 * opens the shared preferences, builds a thread pool, picks a storage location and creates the
 * image cache. Callers must then run loadConfigs, which reads the plist config files from storage
 * and builds Config.baseUrl, and loadFeatureFlags, which turns non-empty database tables into
 * feature switches; until then the config getters return null and the flags are false. The class
 * also offers typed preference helpers, beacon and step-counting service control, a network check
 * and URI-driven overrides that are carried over to the next process start.
 */
package de.teldatix.android.eyeguidecf;

import api.ApiBase;
import api.UserApi;
import app.model.AssignmentRepository;
import app.beacon.BeaconScanner;
import app.brand.BrandEntity;
import app.ui.ImageCache;
import app.featureconfig.AppLog;
import app.featureconfig.FeatureConfig;
import app.db.Database;
import app.db.SqlBuilder;
import app.company.ItemFilter;
import app.job.Job;
import app.agenda.Lecture;
import app.group.Group;
import app.content.PackType;
import contacts.Person;
import app.news.NewsItem;
import app.product.ProductEntity;
import app.product.Selfie;
import app.contacts.UserProfile;
import ratings.Rating;
import app.download.Download;
import app.db.query.MapQuery;
import app.db.query.Stand;
import app.db.query.StandQuery;
import app.prefs.StepCountReceiver;
import app.prefs.StepCountService;
import app.prefs.StepCounting;
import app.util.AnalyticsTracker;
import app.util.AppUtils;
import app.util.FontUtils;
import app.util.PermissionHelper;
import app.util.PropertyListMap;
import app.util.ReceiverBridge;
import app.vehicle.Vehicle;

import de.teldatix.android.eyeguidecf.content.ContentManager;
import de.teldatix.android.eyeguidecf.content.TimedNotificationManager;

import android.Manifest;
import android.app.AlarmManager;
import android.app.PendingIntent;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.net.ConnectivityManager;
import android.net.Network;
import android.net.NetworkCapabilities;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.SystemClock;
import android.provider.Settings;
import android.text.TextUtils;
import android.util.DisplayMetrics;
import android.widget.Toast;

import androidx.core.content.ContextCompat;
import androidx.multidex.MultiDexApplication;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.List;
import java.util.Set;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;
import java.util.zip.ZipException;

public final class EyeGuideCFApp extends MultiDexApplication {

	public static boolean DEBUG;

	/** Set once the start-up pop-up has been looked for in this process. */
	public static boolean debugFlag;

	/**
	 * Reset to false by initApp on each process start, while initApp also stores true under the
	 * showRotationHint preference.
	 */
	public boolean rotationHintShown;

	/**
	 * Host and label strings for app URIs. They are null until initApp assigns them, either by
	 * resource id or by resource name through getResourceString, so they must not be read before
	 * onCreate has run.
	 */
	public String appUriPrefix;
	public String hostRss;
	public String hostLaunchApp;
	public String labelFavorites;
	public String hostBrand;
	public String hostOpenUrl;
	public String hostScanner;
	public String hostContactQr;
	public String labelShare;
	public String hostFavorites;
	public String labelBrochure;
	public String hostRedirect;
	public String hostOauth;
	public String labelPhotos;
	public String hostJobs;
	public String labelExhibitors;
	public String hostLicenses;
	public String hostBrands;
	public String hostFavSync;
	public String hostTimeline;
	public String hostCalendar;
	public String hostNote;
	public String labelPress;

	public String labelContact;
	public String labelWebtours;	
	public String labelSoftwareLicenses;
	public String labelOther;
	public String labelStandInfo;
	public String labelInfoHalls;
	public String hostNews;
	public String labelRatio;
	public String hostSettings;

	public String labelRouteInfo;
	public String hostExport;

	public String titleVisitor;
	public String titleExhibitor;
	public String hostThemeJobs;
	public String hostMap;
	public String titleFeedback;
	public String hostThemeCompanies;
	public String hostThemes;
	public String hostLectures;
	public String hostVehicles;
	public String hostProducts;

	// URI hosts read by resource name (string resources host_title*/host_label*)
	public String titleAbout;
	public String hostThemeProducts;
	public String hostThemeVehicles;
	public String hostSessions;
	public String hostMatchmaking;
	public String hostCall;
	public String hostZoomImage;
	public String hostGallery;
	public String hostBackground;
	public String hostWeb;
	public String hostSearch;

	// The hosts of the app-scheme URIs that AppUris builds: each is the host that DeepLinkRouter and
	// ControllerFactory route to the same page (set in initApp), or a host of its own.
	public String appScheme;
	public String urlScheme;
	public String uriScheme;
	public String webHost;
	public String browserHost;
	public String favSyncHost;
	public String navigatorHost;
	public String scannerHost;
	public String infoHost;
	public String matchmakingHost;
	public String sessionHost;
	public String companiesHost;
	public String appUriScheme;
	public String productsHost;
	public String vehiclesHost;
	public String jobsHost;
	public String brandHost;
	public String licensesHost;
	public String newsHost;
	public String themesHost;
	public String themeProductsHost;
	public String settingsHost;
	public String searchHost;
	public String feedHost;
	public String zoomImageHost;
	public String redirectHost;
	public String oauthHost;
	public String favoritesHost;
	public String uriAuthority;
	/**
	 * These hosts are fixed literals rather than resources, so unlike the fields above they do not
	 * depend on the build's string resources or locale.
	 */
	public final String supportHost = "support";
	public final String supportPageHost = "supportpage";
	public final String overviewHost = "overview";
	public final String topicHost = "topic";
	public final String categoryHost = "category";
	public final String tagHost = "tag";
	public String cardHost;
	public final String locationHost = "location";
	public String noteHost;

	// values of the "type" parameter of note links (NoteEditFragment); the detail pages pass their hosts
	// (AbstractDetailFragment.openHomepage): vehicles, exhibitors, products, lectures (host_titleSelfie)
	public final String typeExhibit = "vehicles";
	public final String typeExhibitor = "companies";
	public final String typeExhibitorKey = "companyKey";
	public final String typeProduct = "products";
	public final String typeArticle = "pressinfo";
	public final String typeAssignment = "sessions";
	public final String typeAssignmentKey = "key";
	public final String typeAssignmentCode = "code";
	public final String typeAssignmentName = "name";

	/** The user and password of the app version check at the download server (string resources pack_user, pack_password). */
	public String packUser;
	public String packPassword;
	/** The app's name at the chat server. */
	public String appName;
	
	public final String externalContentKey = "externalContent";
	public final String exportCalendarKey = "exportCalendar";
	public final String feedbackKey = "feedback";
	public final String introKey = "intro";
	public final String votingKey = "voting";
	public final String ticketKey = "ticket";
	public final String recommendationsKey = "recommendations";
	public final String navDialogKey = "navDialog";
	public final String selfieKey = "selfie";
	public final String routePlannerKey = "route_planner";
	public final String eventRegistrationKey = "event_registration";
	public final String voucherKey = "voucher";

	public String appNameBase;
	public String appPrefixName;
	public String appPushName;
	/**
	 * A fixed default that initApp does not change; the preference file itself is opened under a
	 * name built from the app_prefix_name resource, not from this key.
	 */
	public String appPrefsKey = "egcfapp";

	/**
	 * Appends the app's version name, so "kioskTimeout" with version name "4.2" becomes
	 * "kioskTimeout_4.2". Values written through the keyed helpers are therefore not found again
	 * after the version name changes.
	 */
	public String keyWithSuffix(String key) {
		return key + "_" + AppUtils.getAppVersionName();
	}

	/**
	 * Returns the instance opened in initApp; it is null if called before onCreate.
	 */
	public synchronized SharedPreferences getPrefs() {
		return prefs;
	}

	/**
	 * apply updates the in-memory values at once and writes to disk in the background, so a read
	 * right after this call already sees the new value.
	 */
	public synchronized void setStringPref(String key, String value) {
		prefs.edit().putString(key, value).apply();
	}

	/**
	 * Pairs with getKeyedStringPref and removeKeyedPref; a plain getStringPref with the bare key
	 * will not find this value.
	 */
	public synchronized void setStringPrefKeyed(String key, String value) {
		setStringPref(keyWithSuffix(key), value);
	}

	public synchronized String getStringPref(String key) {
		return prefs.getString(key, null);
	}

	public synchronized String getStringPrefOrDefault(String key,
			String defaultVal) {
		return prefs.getString(key, defaultVal);
	}

	/**
	 * Reads the version-suffixed key written by setStringPrefKeyed.
	 */
	public synchronized String getKeyedStringPref(String key) {
		return getStringPref(keyWithSuffix(key));
	}

	public synchronized void removePref(String key) {
		prefs.edit().remove(key).apply();
	}

	/**
	 * Removes only the entry for the current version name; entries stored under other version
	 * names stay.
	 */
	public synchronized void removeKeyedPref(String key) {
		removePref(keyWithSuffix(key));
	}

	public synchronized void setLongPref(String key, long value) {
		prefs.edit().putLong(key, value).apply();
	}

	public synchronized void setLongPrefKeyed(String key, long value) {
		setLongPref(keyWithSuffix(key), value);
	}

	/**
	 * Adds the version suffix before reading, so it matches setLongPrefKeyed and not setLongPref;
	 * getLongPrefOrDefault reads the bare key.
	 */
	public synchronized long getLongPref(String key, long defVal) {
		return getLongPrefOrDefault(keyWithSuffix(key), defVal);
	}

	/**
	 * If the key holds a value of another type, for example a String written earlier, getLong
	 * throws ClassCastException. The entry is then deleted and the default is returned, so the
	 * next write can store a long.
	 */
	public synchronized long getLongPrefOrDefault(String key, long defaultVal) {
		long val;
		try {
			val = prefs.getLong(key, defaultVal);
		} catch (ClassCastException e) {
			val = defaultVal;
			AppLog.logInfo("Setting type mismatch "+key+" resetting to default");
			removePref(key);
		}
		return val;
	}

	public synchronized void setIntPref(String key, int value) {
		prefs.edit().putInt(key, value).apply();
	}

	/**
	 * Reads the bare key without a version suffix, so it pairs with setIntPref; a type mismatch
	 * removes the entry and yields the default.
	 */
	public synchronized int getIntPref(String key, int defaultVal) {
		int val;
		try {
			val = prefs.getInt(key, defaultVal);
		} catch (ClassCastException e) {
			val = defaultVal;
			AppLog.logInfo("Setting type mismatch "+key+" resetting to default");
			removePref(key);
		}
		return val;
	}

	public synchronized void setBooleanPref(String key, boolean value) {
		prefs.edit().putBoolean(key, value).apply();
	}

	public synchronized void setBooleanPrefKeyed(String key, boolean value) {
		setBooleanPref(keyWithSuffix(key), value);
	}

	/**
	 * Adds the version suffix, pairing with setBooleanPrefKeyed; the bare-key read is
	 * getBooleanPrefOrDefault.
	 */
	public synchronized Boolean getBooleanPref(String key, boolean defVal) {
		return getBooleanPrefOrDefault(keyWithSuffix(key), defVal);
	}

	/**
	 * A mismatched stored type is handled like getLongPrefOrDefault: the default is returned and
	 * the entry is removed.
	 */
	public synchronized Boolean getBooleanPrefOrDefault(String key,
			Boolean defaultVal) {
		Boolean val;
		try {
			val = prefs.getBoolean(key, defaultVal);
		} catch (ClassCastException e) {
			val = defaultVal;
			AppLog.logInfo("Setting type mismatch "+key+" resetting to default");
			removePref(key);
		}
		return val;
	}

	public synchronized void setStringSetPref(String key, Set<String> value) {
		prefs.edit().putStringSet(key, value).apply();
	}

	/**
	 * Returns null, not an empty set, when the key is absent.
	 */
	public synchronized Set<String> getStringSetPref(String key) {
		return prefs.getStringSet(key, null);
	}

	/**
	 * Opened in initApp; every accessor above dereferences it, so they require onCreate to have
	 * run.
	 */
	private SharedPreferences prefs;

	/**
	 * Parsed config files. Each stays null until loadConfigs reads it, and also when its file is
	 * missing, because loadConfigFile returns null in that case.
	 */
	private PropertyListMap configPlist;
	private PropertyListMap urlConfigPlist;
	private PropertyListMap uiCustomPlist;
	private PropertyListMap beaconPlist;
	private PropertyListMap geofencingPlist;
	private PropertyListMap pushPlist;

	/**
	 * Created in initApp with one thread per available core.
	 */
	private ThreadPoolExecutor threadPool;
	private ImageCache imageCache;

	public String syncAuthKey = "syncauth";
	public String chatKey = "chat";
	public String trackKey = "track";
	public String videoCallKey = "video_call";
	public String videoHangupKey = "video_hangup";

	/**
	 * Set by initApp (updateSyncPrefix and updateSyncSuffix from fixed character sequences,
	 * pushPrefix and pushSuffix from string resources) and by loadUpdateUrls and applyUriOverrides
	 * (the update URLs).
	 */
	public String updateSyncPrefix;
	public String pushPrefix;
	public String updateCheckUrl;
	public String updateDownloadUrl;
	/**
	 * True when updateCheckUrl came from an override, either carried over from the previous
	 * process through preferences or given in a URI, rather than from urlconfig.plist.
	 */
	private boolean checkUrlFromPrefs;
	public String updateSyncSuffix;
	public String pushSuffix;

	/**
	 * The flag getters return the values computed by loadFeatureFlags; each is false until that
	 * method has run.
	 */
	public boolean isLectureColorsEnabled() {
		return lectureColorsEnabled;
	}

	public boolean isStandEntriesEnabled() {
		return standEntriesEnabled;
	}

	public boolean isStandsEnabled() {
		return standsEnabled;
	}

	public boolean isLecturesEnabled() {
		return lecturesEnabled;
	}

	public boolean isRatingsEnabled() {
		return ratingsEnabled;
	}

	public boolean isProductsEnabled() {
		return productsEnabled;
	}

	public boolean isStandProductRelEnabled() {
		return standProductRelEnabled;
	}

	public boolean isVehiclesEnabled() {
		return vehiclesEnabled;
	}

	public boolean isBrandsEnabled() {
		return brandsEnabled;
	}

	public boolean isJobsEnabled() {
		return jobsEnabled;
	}

	public boolean isLicensesEnabled() {
		return licensesEnabled;
	}

	public boolean isPersonsEnabled() {
		return personsEnabled;
	}

	public boolean isPressEnabled() {
		return pressEnabled;
	}

	public boolean isExternalResourcesEnabled() {
		return externalResourcesEnabled;
	}

	public boolean isTournamentActive() {
		return tournamentActive;
	}

	public boolean isItemFilterEnabled() {
		return itemFilterEnabled;
	}

	public boolean isMapsEnabled() {
		return mapsEnabled;
	}

	public boolean isSelfieEnabled() {
		return selfieEnabled;
	}

	/**
	 * From here on, several getters return one of the same flags under another name; for example
	 * isAssignmentsEnabled and isInfoGroupsEnabled both report tournamentActive.
	 */
	public boolean isLevelGroupVisible() {
		return lecturesEnabled;
	}

	public boolean isT0Enabled() {
		return personsEnabled;
	}

	public boolean isSpeakersEnabled() {
		return personsEnabled;
	}

	public boolean isPersonListEnabled() {
		return personsEnabled;
	}

	public boolean isProductBoothSortEnabled() {
		return standProductRelEnabled;
	}

	public boolean isDownloadsEnabled() {
		return externalResourcesEnabled;
	}

	public boolean isGroupsEnabled() {
		return licensesEnabled;
	}

	public boolean isAssignmentsEnabled() {
		return tournamentActive;
	}

	public boolean isInfoGroupsEnabled() {
		return tournamentActive;
	}

	public boolean isProductThemesEnabled() {
		return productsEnabled;
	}

	public boolean isProductSearchEnabled() {
		return productsEnabled;
	}

	public boolean isZipCodeFilterEnabled() {
		return itemFilterEnabled;
	}

	public boolean isPostcodeFilterEnabled() {
		return itemFilterEnabled;
	}

	public boolean isCategoryColorsEnabled() {
		return lectureColorsEnabled;
	}

	public boolean isL0Enabled() {
		return lectureColorsEnabled;
	}

	/**
	 * Read directly from config.plist on each call rather than cached by loadFeatureFlags; it is
	 * false when the config is not loaded or lacks the key.
	 */
	public boolean isDateSortEnabled() {
		return configPlist != null && configPlist.getBooleanOr("dateSortEnabled", false);
	}

	/**
	 * Follows the photoButtonEnabled config value, whose default is false.
	 */
	public boolean isCameraFeatureEnabled() {
		return getPhotoButtonEnabled();
	}

	/**
	 * Camera use is refused whenever FeatureConfig reports that a kiosk timeout is set.
	 */
	public boolean isCameraAllowed() {
		return !FeatureConfig.isKioskTimeoutSet();
	}

	public String getAppTitle() {
		return getString(R.string.app_name);
	}

	/** The token that the favourites sync server handed out. */
	public String getAuthToken() {
		// Returns the same field that getWebToursUrl returns and setWebToursUrl assigns.
		return webtoursUrl;
	}

	/**
	 * getValueOr supplies the default when the key is absent; the cast assumes the plist stores a
	 * boolean under this key.
	 */
	public Boolean getNoteButtonEnabled() {
		return (Boolean) getWebToursConfigPlist().getValueOr("noteButtonEnabled", Boolean.FALSE);
	}

	public Boolean getPhotoEnabled() {
		return (Boolean) getWebToursConfigPlist().getValueOr("photoEnabled", Boolean.TRUE);
	}

	public Boolean getPhotoButtonEnabled() {
		return (Boolean) getWebToursConfigPlist().getValueOr("photoButtonEnabled", Boolean.FALSE);
	}

	private boolean standsEnabled;
	private boolean standEntriesEnabled;
	private boolean lecturesEnabled;
	private boolean lectureColorsEnabled;
	private boolean ratingsEnabled;
	private boolean productsEnabled;
	private boolean standProductRelEnabled;
	private boolean vehiclesEnabled;
	private boolean brandsEnabled;
	private boolean jobsEnabled;
	private boolean licensesEnabled;
	private boolean personsEnabled;
	private boolean pressEnabled;
	private boolean externalResourcesEnabled;
	private boolean tournamentActive;
	private boolean itemFilterEnabled;
	private boolean mapsEnabled;
	private boolean selfieEnabled;
	private String webtoursUrl;

	/**
	 * Each flag is true when the matching database table has at least one row, so the database
	 * must be ready before this runs. Call it again after content changes to refresh the flags.
	 */
	public void loadFeatureFlags() { 

		// The assignment is the condition: standEntriesEnabled is only recomputed when stands
		// exist, so with an empty stand table it keeps whatever value it had before. The same
		// holds for lectureColorsEnabled below.
		if (standsEnabled = hasCachedRecords(Stand.class)) {
			standEntriesEnabled = StandQuery.hasStands();
		}
		if (lecturesEnabled = hasCachedRecords(Lecture.class)) {
			lectureColorsEnabled = hasColorColumn();
		}
		ratingsEnabled = hasCachedRecords(Rating.class);
		productsEnabled = hasCachedRecords(ProductEntity.class);
		standProductRelEnabled = hasTableRows("PRODUKTE_STAENDE_REL");
		vehiclesEnabled = hasCachedRecords(Vehicle.class);
		brandsEnabled = hasCachedRecords(BrandEntity.class);
		jobsEnabled = hasCachedRecords(Job.class);
		licensesEnabled = hasCachedRecords(Group.class);
		personsEnabled = hasCachedRecords(Person.class);
		pressEnabled = hasCachedRecords(NewsItem.class);
		externalResourcesEnabled = hasCachedRecords(Download.class);
		// An assignment list that is null or empty counts as no active tournament.
		final List assignments = AssignmentRepository.getAll();
		tournamentActive = assignments != null && assignments.size() > 0;	
		itemFilterEnabled = ItemFilter.isEnabled();
		mapsEnabled = MapQuery.hasMaps();
		selfieEnabled = Selfie.isEnabled();

	}

	/**
	 * Counts lecture rows for which the negated FARBE null check holds; any such row turns lecture
	 * colours on.
	 */
	private boolean hasColorColumn() {

		final SqlBuilder selectCountAll = new SqlBuilder().select().countAll().from().token("VORTRAEGE").where().not().columnIs("VORTRAEGE", "FARBE", "null");
		return Database.getInstance().queryForLong(selectCountAll.toString(), null) > 0;

	}

	/**
	 * Runs a COUNT(*) over the named table; a positive count means true.
	 */
	private boolean hasTableRows(String tableName) {
		final SqlBuilder selectCountAll = new SqlBuilder().select().countAll().from().token(tableName);
		return Database.getInstance().queryForLong(selectCountAll.toString(), null) > 0;
	}

	/**
	 * Maps each entity class to its table name and counts that table's rows, so a class with one
	 * or more stored rows yields true.
	 */
	private boolean hasCachedRecords(Class<?> cls) {

		final SqlBuilder selectCountAll = new SqlBuilder().select().countAll().from();

		if (cls == Lecture.class) {
			selectCountAll.token("VORTRAEGE");
		}
		else if (cls == Rating.class) {
			selectCountAll.token("BEWERTUNGEN");
		}
		else if (cls == ProductEntity.class) {
			selectCountAll.token("PRODUKTE");
		}
		else if (cls == Vehicle.class) {
			selectCountAll.token("FAHRZEUGE");
		}
		else if (cls == BrandEntity.class) {
			selectCountAll.token("MARKEN");
		}
		else if (cls == Job.class) {
			selectCountAll.token("JOBS");
		}
		else if (cls == Group.class) {
			selectCountAll.token("LIZENZEN");
		}
		else if (cls == Person.class) {
			selectCountAll.token("PERSONEN");
		}
		else if (cls == NewsItem.class) {
			selectCountAll.token("PRESSEINFOS");
		}
		else if (cls == Download.class) {
			selectCountAll.token("EXTERNE_RESSOURCEN");
		}
		else if(cls == Stand.class) {
			selectCountAll.token("STAENDE");
		}

		return Database.getInstance().queryForLong(selectCountAll.toString(), null) > 0;

	}

	public Integer getIntegerResource(int id) {
		return getResources().getInteger(id);
	}

	/**
	 * Resolves a string resource by name at runtime. If the name is unknown (resource id 0) or the
	 * lookup throws, the name itself is returned, so "host_labelOk" with no such resource gives
	 * the literal "host_labelOk".
	 */
	public String getResourceString(String stringName) {

		try {
			final int resId = getResources().getIdentifier(stringName, "string", getPackageName());
			if (resId != 0)
				return getString(resId);
		} catch (Exception e) {
			AppLog.logUnknownThrowable(e);
		}
		return stringName;
	}

	/**
	 * These config getters all return the same config.plist map and are null until loadConfigs has
	 * read it.
	 */
	public synchronized PropertyListMap getWebToursConfigPlist()
	{
		return configPlist;
	}

	// config.plist under the names its readers use
	public synchronized PropertyListMap getWebToursConfig() {
		return configPlist;
	}

	public synchronized PropertyListMap getSettings() {
		return configPlist;
	}

	public synchronized PropertyListMap getConfig() {
		return configPlist;
	}

	public synchronized PropertyListMap getListConfig() {
		return configPlist;
	}

	public synchronized PropertyListMap getFeatureSettings() {
		return configPlist;
	}


	/**
	 * Holds 15, 10, 5 or 0 as set by updateMemoryLevel, or -1 if measuring failed.
	 */
	private int memoryLevel = 0;

	/**
	 * These URLs come from urlconfig.plist through getUrl, with the app name base substituted.
	 */
	public String getProductImageUrl() {
		return getUrl("productimage_url");
	}

	public String getExhibitorLogoUrl() {
		return getUrl("exhibitorlogo_url");
	}

	public String getVehicleImageUrl() {
		return getUrl("vehicleimage_url");
	}

	public String getPressImageUrl() {
		return getUrl("pressimage_url");
	}

	public synchronized PropertyListMap getUrlConfig() {
		return urlConfigPlist;
	}

	public synchronized PropertyListMap getUiCustomConfig() {
		return uiCustomPlist;
	}

	/**
	 * A non-breaking space is the default hall/stand separator; loadConfigs replaces it when
	 * config.plist supplies hallStandSeparator.
	 */
	private final String nbspConstant = "\u00a0";
	public String hallStandSeparator = nbspConstant;


	public String getWebToursUrl() {
		return webtoursUrl;
	}

	public void setWebToursUrl(String url) {
		webtoursUrl = url;
	}

	/**
	 * Returns an empty array when the key is absent; the cast assumes the plist value is a String
	 * array.
	 */
	public String[] getWebToursTypes() { 
		return (String[])getUrlConfig().getArrayOr("webtours_types", new String[0]);
	}

	public String[] getFavoriteRootIds() { 
		return (String[])getWebToursConfigPlist().getArrayOr("themeFavoriteRootIds", new String[0]);
	}

	public boolean isSideMenuEnabled() {
		return (Boolean) getWebToursConfigPlist().getValueOr("sideMenuEnabled", Boolean.FALSE);
	}

	public Config.ExhibitMode getMapLocalization() {
		return Config.parseMapLocalization(getWebToursConfigPlist().getString("mapLocalization"));
	}

	public ImageCache getImageCache() {
		return imageCache;
	}

	/**
	 * Returns null when nothing is cached under the key; the cast assumes only bitmaps are stored
	 * in the cache.
	 */
	public Bitmap getCachedBitmap(String key) {
		return (Bitmap)imageCache.get(key);
	}

	/**
	 * Re-measures on every call; it is true for levels 15 and 10, which means the heap limit is
	 * less than seven times the memory in use.
	 */
	public boolean isLowMemory() {
		updateMemoryLevel();
		return memoryLevel == 15 || memoryLevel == 10; 
	}

	/**
	 * The level comes from maxMemory divided by used heap. For example, max 256 MB with 64 MB used
	 * gives 4, which is below 7, so the level is 10. With 20 MB used the ratio is 12.8, giving
	 * level 5. Float division means a used value of 0 yields Infinity, which gives level 0.
	 */
	private synchronized void updateMemoryLevel() {

		try {
			final Runtime runtime = Runtime.getRuntime(); 
			final float used = runtime.totalMemory() - runtime.freeMemory();
			final float count = (float)runtime.maxMemory() / used;

			if (count < 2)
				memoryLevel = 15;
			else if (count < 7)
				memoryLevel = 10;
			else if (count < 15)
				memoryLevel = 5;
			else
				memoryLevel = 0;
		} catch (Exception e) {
			memoryLevel = -1;
		}

	}

	/**
	 * Only stores when the key is absent, so the first bitmap cached under a key stays until the
	 * cache drops it.
	 */
	public void cacheBitmap(String key, Bitmap bitmap) {

		if (getCachedBitmap(key) == null)
			imageCache.put(key, bitmap);

	}

	/**
	 * Runs the task through AsyncTask.execute, not through the thread pool held here.
	 */
	@SuppressWarnings("unchecked")
	public void executeTask(AsyncTask task, Object... args) {
		task.execute(args);
	}


	/**
	 * Defaults to true both when no config is loaded and when the key is absent.
	 */
	public boolean isSslCertificateCheckEnabled() {

		if(configPlist == null)
			return true;

		return configPlist.getBooleanOr("sslCertificateCheckEnabled", true);
	}

	/**
	 * Returns false when no config is loaded, but true when config.plist is loaded and lacks the
	 * key.
	 */
	public boolean isInternalBrowserEnabled() {

		if (configPlist == null)
			return false;

		return configPlist.getBooleanOr("internalBrowserEnabled", true); 
	}

	/**
	 * Requires urlconfig.plist to be loaded. An absent or empty value comes back as null from
	 * replaceAppNameBase.
	 */
	private String getUrl(String key) {
		String url = getUrlConfig().getString(key);
		return replaceAppNameBase(url);	
	}

	public synchronized PropertyListMap getPushConfig() {
		return pushPlist;
	}

	// returns the loaded geofencing config, otherwise reads the file again without caching it
	public synchronized PropertyListMap getGeofencingConfig() { 

		if(geofencingPlist != null)
			return geofencingPlist;

		try {
			return loadConfig("geofencing.plist", true);
		} catch (Exception e) {
			e.printStackTrace();
			return null;
		}
	}

	/**
	 * Loaded and cached on first use. A failed load leaves the field null, so the next call tries
	 * again.
	 */
	public synchronized PropertyListMap getBeaconConfig() {

		if (beaconPlist == null) {
			try {
				beaconPlist = loadConfig("beacon.plist", true);
			} catch (Exception e) {
				e.printStackTrace();
			}
		}

		return beaconPlist;
	}

	private ContentManager contentStore;

	private static EyeGuideCFApp instance;

	/**
	 * Logs free space for diagnostics only. When external storage is unavailable or reports 0 free
	 * bytes, it also logs whether storage is mounted; any failure is logged, not thrown.
	 */
	public void logStorageSpace() {
		try {
			final File root = new File(getFilesDir().getAbsoluteFile().toString());
			final long inBytes = root.getFreeSpace();

			long exBytes = 0L;
			final File extDesc = getExternalFilesDir(null);
			if (extDesc != null) {
				final File ext = new File(extDesc.toString());
				exBytes = ext.getFreeSpace();
			}
			AppLog.logInfo("free space: internal " + inBytes + ", external " + (extDesc != null ? Long.toString(exBytes) : "unavailable"));

			if (exBytes == 0L) {
				try {
					AppLog.logInfo("isFullyAccessible: " + FileStorage.INSTANCE.isStorageMounted());
				} catch (Exception e) {
					AppLog.logInfo("isFullyAccessible failed: " + e.toString());
				}
			}
		}
		catch (Exception e) {
			AppLog.logInfo("cannot get free space: " + e.toString());
			try {
				AppLog.logInfo("isFullyAccessible: " + FileStorage.INSTANCE.isStorageMounted());
			} catch (Exception e2) {
				AppLog.logInfo("isFullyAccessible failed: " + e2.toString());
			}
		}

	}

	/**
	 * Chosen once and stored as the enum ordinal under storageLocation, so later starts reuse it.
	 * The order of the StorageLocation constants must therefore stay fixed.
	 */
	private void initStorageLocation() {
		final int storageLoc = getIntPref("storageLocation", -1);
		final FileStorage.StorageLocation storageLocation;
		if (storageLoc == -1) {
			final long inBytes;
			File root = new File(getFilesDir().getAbsoluteFile().toString());
			inBytes = root.getFreeSpace();

			final long exBytes;
			final File extDesc = getExternalFilesDir(null);
			if (extDesc != null) {
				final File ext = new File(extDesc.toString());
				exBytes = ext.getFreeSpace();
			}
			else
				exBytes = 0L;

			// Decision with 1 GB and 100 MB limits. Internal 2 GB gives all internal, and so does
			// having no external storage. Internal 80 MB with external 500 MB gives all external.
			// Internal 500 MB, or internal 80 MB with only 50 MB external, gives data internal.
			final long maxInternalSpace = (long)1024 * 1024 * 1024;
			final long sufficientSpace = (long)100 * 1024 * 1024;
			if ((inBytes > maxInternalSpace) || (exBytes == 0L))
				storageLocation = FileStorage.StorageLocation.SL_ALL_INTERNAL;
			else if ((inBytes <= sufficientSpace) && (inBytes <= exBytes))
				storageLocation = FileStorage.StorageLocation.SL_ALL_EXTERNAL;
			else
				storageLocation = FileStorage.StorageLocation.SL_DATA_INTERNAL;
			AppLog.logInfo("Setting storage location to: " + storageLocation.toString());
			setIntPref("storageLocation", storageLocation.ordinal());
		}
		else {
			// Indexes the enum by the stored ordinal written above.
			storageLocation = FileStorage.StorageLocation.values()[storageLoc];
			AppLog.logInfo("Storage location is: " + storageLocation);
		}
		FileStorage.INSTANCE.setStorageLocation(storageLocation);
	}

	/**
	 * Needs to run before any other member is used. The instance, the preferences, the thread pool
	 * and the image cache all start as null and are set here.
	 */
	private void initApp() {

		// Set first so that code reached during the rest of start-up can already use getInstance.
		instance = this;

		// Each uncaught exception is logged and flagged as a crash through FeatureConfig, then
		// passed on to the handler that was installed before, which keeps the platform's normal
		// crash handling.
		final Thread.UncaughtExceptionHandler prevExceptionHandler = Thread.getDefaultUncaughtExceptionHandler();
		Thread.setDefaultUncaughtExceptionHandler(new Thread.UncaughtExceptionHandler() {
			@Override
			public void uncaughtException(Thread t, Throwable e) {
				AppLog.logUnknownThrowable(e);
				FeatureConfig.setCrashOccurred(true);
				prevExceptionHandler.uncaughtException(t, e);
			}
		});

		appUriPrefix = getString(R.string.host_titleMain);
		hostRss = getString(R.string.host_labelSearch);
		hostLaunchApp = getString(R.string.host_labelHome);
		labelFavorites = getString(R.string.host_labelFavorites);
		hostBrand = getString(R.string.host_labelStand);
		hostOpenUrl = getString(R.string.host_labelMap);
		hostScanner = getString(R.string.host_labelSchedule);
		hostContactQr = getString(R.string.host_labelDownload);
		hostFavorites = getString(R.string.host_labelSideMenu);
		labelBrochure = getString(R.string.host_labelBrochure);
		hostBrands = getString(R.string.host_labelBrands);
		labelSoftwareLicenses = getString(R.string.host_labelSoftwareLicenses);
		hostRedirect = getString(R.string.host_labelNotes);
		hostOauth = getString(R.string.host_labelPhotoSpot);
		labelPhotos = getString(R.string.host_labelPhotos);
		hostJobs = getString(R.string.host_labelProducts);
		hostFavSync = getString(R.string.host_labelJobs);
		labelInfoHalls = getString(R.string.host_labelInfoHalls);
		labelWebtours = getString(R.string.host_labelWebtours);
		hostNote = getString(R.string.host_labelPersons);
		labelPress = getString(R.string.host_labelPress);
		labelExhibitors = getString(R.string.host_labelExhibitors);
		hostLicenses = getString(R.string.host_labelVehicles);
		hostThemes = getString(R.string.host_titleVoting);
		labelOther = getString(R.string.host_labelOther);
		hostTimeline = getString(R.string.host_labelLogin);
		hostCalendar = getString(R.string.host_labelLogout);
		labelShare = getString(R.string.host_labelShare);
		hostSettings = getString(R.string.host_labelSettings);
		hostNews = getString(R.string.host_labelHelp);
		labelRatio = getString(R.string.host_labelRatio);
		labelStandInfo = getString(R.string.host_labelStandInfo);
		labelContact = getString(R.string.host_labelContact);
		hostExport = getString(R.string.host_labelTour);
		labelRouteInfo = getString(R.string.host_labelRouteInfo);
		titleExhibitor = getString(R.string.host_titleExhibitor);
		hostThemeJobs = getString(R.string.host_titleNavDialog);
		hostLectures = getString(R.string.host_titleRoutePlanner);
		hostMap = getString(R.string.host_titleRegistration);
		hostProducts = getString(R.string.host_titleVoucher);
		hostVehicles = getString(R.string.host_titleExhibitors);
		titleVisitor = getString(R.string.host_titleVisitor);
		titleFeedback = getString(R.string.host_titleFeedback);
		hostThemeCompanies = getString(R.string.host_titleTicket);
		// These hosts are looked up by resource name, so a missing resource leaves the name itself
		// as the host instead of failing.
		titleAbout = getResourceString("host_titleAbout");
		hostThemeProducts = getResourceString("host_titleIntro");
		hostThemeVehicles = getResourceString("host_titleRecommendations");
		hostSessions = getResourceString("host_titleSelfie");
		hostMatchmaking = getResourceString("host_labelError");
		hostCall = getString(R.string.egcf_param_call);
		hostZoomImage = getResourceString("host_labelOk");
		hostGallery = getResourceString("host_labelGallery");
		hostBackground = getResourceString("host_labelBackgroundImage");
		hostWeb = getResourceString("host_labelLicenses");
		hostSearch = getResourceString("host_labelPressRelease");

		// Each alias below copies a host assigned above, so all of those assignments must come
		// first.
		appScheme = getString(R.string.app_scheme);
		urlScheme = appScheme;
		uriScheme = appScheme;
		webHost = hostWeb;
		browserHost = hostWeb;
		favSyncHost = hostFavSync;
		navigatorHost = hostMap;
		noteHost = hostNote;
		scannerHost = hostScanner;
		infoHost = hostMap;
		matchmakingHost = hostMatchmaking;
		sessionHost = hostSessions;
		companiesHost = titleAbout;
		appUriScheme = titleAbout;
		productsHost = hostProducts;
		vehiclesHost = hostVehicles;
		jobsHost = hostJobs;
		brandHost = hostBrand;
		licensesHost = hostLicenses;
		cardHost = hostBrands;
		newsHost = hostNews;
		themesHost = hostThemes;
		themeProductsHost = hostThemeProducts;
		settingsHost = hostSettings;
		searchHost = hostSearch;
		feedHost = hostRss;
		zoomImageHost = hostZoomImage;
		redirectHost = hostRedirect;
		oauthHost = hostOauth;
		favoritesHost = hostFavorites;
		uriAuthority = hostThemeProducts;
		packUser = getResourceString("pack_user");
		packPassword = getResourceString("pack_password");

		updateSyncPrefix = String.valueOf(new char[]{'S','Y','N','C','_','U','S','E','R'});
		updateSyncSuffix = String.valueOf(new char[]{'S','Y','N','C','_','P','A','S','S','W','O','R','D'});
		pushPrefix = getApplicationContext().getString(R.string.app_prefix_name);
		pushSuffix = getApplicationContext().getString(R.string.app_name_base);

		rotationHintShown = false;

		// Must be opened before setBooleanPref below and before initStorageLocation, both of which
		// use prefs.
		prefs = getSharedPreferences(getString(R.string.app_prefix_name)+ "_prefs",MODE_PRIVATE);

		contentStore = new ContentManager();

		// Written on every process start, so the rotation hint is reset each time the app is
		// launched.
		setBooleanPref("showRotationHint", true);

		// init thread pool and cache
		final int memSize = (int)Runtime.getRuntime().maxMemory();
		// One tenth of the heap limit, so a 256 MB limit gives a cache of about 25.6 MB.
		final int cacheSize = memSize / 10;

		AppLog.logInfo("maxMemory "+memSize+" Byte");
		AppLog.logInfo("cacheSize "+cacheSize+" Byte");

		final int noCores = Runtime.getRuntime().availableProcessors();
		AppLog.logInfo("number of cores " + noCores);
		final LinkedBlockingQueue<Runnable> queue = new LinkedBlockingQueue<Runnable>();
		// Core and maximum size are equal and the queue has no bound, so the pool never grows past
		// the core count. Extra tasks wait in the queue, and the one-second keep-alive has no
		// effect.
		threadPool = new ThreadPoolExecutor(
				noCores, noCores,
				1, TimeUnit.SECONDS,
				queue);

		// Storage is logged and chosen before the image cache is created.
		logStorageSpace();
		initStorageLocation();
		imageCache = new ImageCache(getApplicationContext(), cacheSize);
		try {
			// A font set-up failure is logged and start-up continues.
			FontUtils.init(this);
		} catch (Exception ex) {
			AppLog.logUnknownThrowable(ex);
		}
	}

	@Override
	protected void attachBaseContext(Context base) {
		super.attachBaseContext(FeatureConfig.applyLocale(base));
	}

	public synchronized ContentManager getContentStore() {
		return contentStore;
	}

	/**
	 * The pack's stored version as a decimal string, for example 42 becomes "42".
	 */
	public synchronized String formatContentId(PackType packType) {
		return Long.toString(ContentManager.getStoredVersion(packType));
	}

	private PropertyListMap loadConfig(String rule, boolean fromDataDir)
			throws Exception {
		return loadConfigFile(rule, fromDataDir, false);
	}

	private PropertyListMap loadRequiredConfig(String rule, boolean fromDataDir)
			throws Exception {
		return loadConfigFile(rule, fromDataDir, true);
	}

	/**
	 * Reads the file as text and parses it into a PropertyListMap. A missing file yields null
	 * rather than an empty map; it is logged as an error for required configs and as info
	 * otherwise.
	 */
	private PropertyListMap loadConfigFile(String ruleName,
			boolean fromDataDir, boolean logMissingAsError) throws Exception {

		final FileStorage fs = FileStorage.INSTANCE;
		final File configFile = fs.getDatabaseFile(ruleName, false, fromDataDir);
		final PropertyListMap config = new PropertyListMap();
		if (configFile.exists()) {
			AppLog.logInfo("reading config file " + ruleName);
			final String json = fs.readText(configFile);
			config.load(json, true);
			AppLog.logInfo("config file read: " + ruleName);
		} else {
			if (logMissingAsError)
				AppLog.logError("config file " + configFile.getAbsolutePath() + " does not exist.");
			else
				AppLog.logInfo("config file " + configFile.getAbsolutePath() + " does not exist.");
			return null;
		}

		return config;

	}

	/**
	 * Should run after onCreate. The three required configs are read first. If config.plist is
	 * missing, configPlist is null and the separator lookup throws; the outer catch then only logs
	 * it, so nothing after that point is loaded.
	 */
	public void loadConfigs() {

		try {
			configPlist = loadRequiredConfig("config.plist", false);
			urlConfigPlist = loadRequiredConfig("urlconfig.plist", false);
			uiCustomPlist = loadRequiredConfig("uicustom.plist", true);
			final String hallStandSepha = configPlist.getString("hallStandSeparator");
			hallStandSeparator = hallStandSepha != null ? hallStandSepha : nbspConstant;

			beaconPlist = loadConfig("beacon.plist", true);
			geofencingPlist = loadConfig("geofencing.plist", true);
			pushPlist = loadConfig("push.plist", true);

			// Needs urlConfigPlist, which is loaded above.
			loadUpdateUrls();
			appNameBase = (String)urlConfigPlist.get("kapp_name_base");

			// appNameBase must be set before applyWebToursUrl and getUrl, which both substitute it
			// into URLs.
			appPrefixName = "a" + appNameBase;
			appPushName = (String)urlConfigPlist.get("app_push_name");
			appName = appNameBase;
			if (TextUtils.isEmpty(appPushName))
				appPushName = appNameBase;

			AnalyticsTracker.init(this);

			// Passing null uses the kwebtours_url value from urlconfig.plist.
			applyWebToursUrl(null);

		} catch (Exception e) {
			AppLog.logUnknownThrowable(e);
		}

	}

	/**
	 * Override URLs saved by applyUriOverrides survive only one process restart: they are read and
	 * then removed from the preferences. After that, the urlconfig.plist values apply again.
	 */
	private void loadUpdateUrls() {

		updateCheckUrl = null;
		updateDownloadUrl = null;

		// restore url parameter as outlived the last process death
		if (prefs != null) {
			if (prefs.contains("kcheck_url")) {
				updateCheckUrl = prefs.getString("kcheck_url", null);
				// one time re-check
				prefs.edit().remove("kcheck_url").apply();
				checkUrlFromPrefs = true;
			}
			if (prefs.contains("kdownload_url")) {
				updateDownloadUrl = prefs.getString("kdownload_url", null);
				// one time re-download
				prefs.edit().remove("kdownload_url").apply();
			}
		}

		// else use baked default url
		if (updateCheckUrl == null) {
			// The plist value resets checkUrlFromPrefs, so the flag is true only for a URL that
			// was carried over.
			updateCheckUrl = (String)urlConfigPlist.get("kcheck_url");
			checkUrlFromPrefs = false;
		}

		if (updateDownloadUrl == null)
			updateDownloadUrl = (String)urlConfigPlist.get("kdownload_url");

	}

	/**
	 * Returns null for a null or empty input. For example "$(APP_NAME_BASE)/logo.png" becomes the
	 * app name base followed by "/logo.png".
	 */
	private String replaceAppNameBase(String param) {
		String url = null;
		if (param != null && !param.isEmpty()) {
			url = param.replace("$(APP_NAME_BASE)", appNameBase);
		}
		return url;
	}

	/**
	 * An override URL takes precedence over the kwebtours_url config value. An empty result leaves
	 * Config.baseUrl unchanged. The webtoursUrl field is not set here.
	 */
	private void applyWebToursUrl(String overrideUrl)
	{
		String url;
		if (overrideUrl != null) {
			url = overrideUrl;
		} else {
			url = (String) getUrlConfig().get("kwebtours_url");
		}

		if (!TextUtils.isEmpty(url)) {
			String credentials = "";
			// ANDROID_ID from Settings.Secure is used as the device identifier; an encoding
			// failure is logged and the raw value is kept.
			String uniqueDeviceId = Settings.Secure.getString(getApplicationContext().getContentResolver(), Settings.Secure.ANDROID_ID);

			try {
				uniqueDeviceId = URLEncoder.encode(uniqueDeviceId, "UTF-8");
			} catch (Exception e) {
				AppLog.logUnknownThrowable(e);
			}

			try {
				// Fills the placeholders in the template. $(NFM_CREDENTIALS) becomes an empty
				// string, and the device model and id are URL-encoded.
				Config.baseUrl = url.replace("$(NFM_CREDENTIALS)", credentials)
						.replace("$(APP_NAME)", appNameBase)
						.replace("$(LANGUAGE)", FeatureConfig.getLanguage())
						.replace("$(DEVICE_MODEL)", URLEncoder.encode(Build.MANUFACTURER + " " + Build.MODEL, "utf-8"))
						.replace("$(DEVICE_UID)", URLEncoder.encode(uniqueDeviceId, "utf-8"));
			} catch (UnsupportedEncodingException e) {
				AppLog.logUnknownThrowable(e);
			}
		}
	}

	public DisplayMetrics getDisplayMetrics()
	{
		return getResources().getDisplayMetrics();
	}

	public static synchronized EyeGuideCFApp getInstance() {
		return instance;
	}

	@Override
	public void onCreate() {
		AppLog.logInfo("EyeGuideCFApp::onCreate");

		super.onCreate();

		// instance is expected to be null at this point; a non-null value is only logged, and
		// initApp then sets it again.
		if (instance != null) {
			instance = this;
			AppLog.logInfo("WTF? static variable not null");
		}
		initApp();
		AppLog.logInfo("EyeGuideCFApp::onCreate done");
	}

	/**
	 * Unzips the asset <code>assetName</code>.zip into the <code>destination</code> folder.
	 * @param assetName the name of the zipped asset without the ".zip" extension
	 * @param destination the folder to extract the contents to
	 * @throws IOException thrown if an error happens while opening or extracting the asset file
	 */
	public synchronized void copyAssetZip(String assetName, File destination) throws IOException {
		InputStream is = getAssets().open(assetName + ".zip");
		try {
			FileStorage.INSTANCE.unzip(is, destination);
		} catch (IOException e) {
			// An IOException whose top stack frame is AssetManager.readAsset is rethrown as a
			// ZipException, so callers can tell a failed asset read from other I/O errors.
			if (e.getStackTrace() != null 
					&& e.getStackTrace().length > 0  
					&& e.getStackTrace()[0].toString().startsWith("android.content.res.AssetManager.readAsset"))
				throw new ZipException("IOException in readAsset");
			else
				throw e;
		}
	}

	/**
	 * Enables the StepCountReceiver component, starts StepCountService and schedules the repeating
	 * alarm. From Android O on, the service is started as a foreground service.
	 */
	public void startStepCountingTournament() {
		AppLog.logInfo("startStepCountingTournament");

		final ComponentName receiver = new ComponentName(this, StepCountReceiver.class);
		final PackageManager pm = getPackageManager();
		pm.setComponentEnabledSetting(receiver, PackageManager.COMPONENT_ENABLED_STATE_ENABLED, PackageManager.DONT_KILL_APP);

		Intent serviceIntent = new Intent(this, StepCountService.class);
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
			startForegroundService(serviceIntent);
		} else
			startService(serviceIntent);

		final AlarmManager am = (AlarmManager)getSystemService(Context.ALARM_SERVICE);
		// broadcast to the receiver roughly every minute, starting after 30 seconds
		Intent intent = new Intent(this, StepCountReceiver.class);
		PendingIntent pendingIntent = PendingIntent.getBroadcast(this, 0, intent, PendingIntent.FLAG_IMMUTABLE);
		am.setInexactRepeating(AlarmManager.ELAPSED_REALTIME_WAKEUP, SystemClock.elapsedRealtime() + 30 * 1000, 60 * 1000, pendingIntent);
	}

	/**
	 * Reverses startStepCountingTournament: it disables the receiver, stops the service and
	 * cancels the alarm.
	 */
	public void stopAlarmService()
	{
		final ComponentName receiver = new ComponentName(this, StepCountReceiver.class);
		final PackageManager pm = getPackageManager();
		pm.setComponentEnabledSetting(receiver, PackageManager.COMPONENT_ENABLED_STATE_DISABLED, PackageManager.DONT_KILL_APP);

		Intent serviceIntent = new Intent(this, StepCountService.class);
		stopService(serviceIntent);
		Intent intent = new Intent(this, StepCountReceiver.class);
		// The PendingIntent is built exactly like the scheduled one (same request code 0, same
		// intent and flags), so AlarmManager.cancel matches and removes the alarm.
		PendingIntent pendingIntent = PendingIntent.getBroadcast(this, 0, intent, PendingIntent.FLAG_IMMUTABLE);
		final AlarmManager am = (AlarmManager)getSystemService(Context.ALARM_SERVICE);
		am.cancel(pendingIntent);
	}

	/**
	 * Returns false when the device has no Bluetooth adapter.
	 */
	public synchronized boolean isBluetoothEnabled() {

		boolean enabled = false;
		BluetoothManager bluetoothManager = (BluetoothManager)getSystemService(BLUETOOTH_SERVICE);
		BluetoothAdapter bluetoothAdapter = bluetoothManager.getAdapter();

		if (bluetoothAdapter != null) {
			enabled = bluetoothAdapter.isEnabled();
		}

		return enabled;
	}

	/**
	 * Does not check whether Bluetooth is switched on; use isBluetoothEnabled for that.
	 */
	public boolean isBluetoothReady() {
		return FeatureConfig.isBleServiceEnabled() && hasBluetoothLe();
	}

	public synchronized boolean hasBluetoothLe() {
		return getPackageManager().hasSystemFeature(PackageManager.FEATURE_BLUETOOTH_LE);
	}

	/**
	 * Beacon scanning starts only when BLE is enabled in the feature config, the device supports
	 * BLE, Bluetooth is on and the permissions (without background location) are granted.
	 */
	public synchronized void initBackgroundServices() {

		if (FeatureConfig.isBleServiceEnabled() && hasBluetoothLe() && isBluetoothEnabled() && hasRequiredPermissions(false))
			startBeaconService();

		// When push notifications are enabled, the ReceiverBridge services are stopped at this
		// point.
		if (FeatureConfig.isPushNotificationsEnabled())
			ReceiverBridge.stopServices();
		TimedNotificationManager.initialize();

		// Step counting resumes only for a running tournament and only with the
		// ACTIVITY_RECOGNITION permission granted.
		boolean isPermitted = ContextCompat.checkSelfPermission(this, Manifest.permission.ACTIVITY_RECOGNITION)
				== PackageManager.PERMISSION_GRANTED;
		if (StepCounting.isTournamentRunning() && isPermitted)
			startStepCountingTournament();
	}

	/**
	 * The location permission is always required. Background location is also required on Android
	 * 11 and later when forLocation is true. On Android 12 and later, BLUETOOTH_SCAN and
	 * BLUETOOTH_CONNECT are both required, so with location granted but BLUETOOTH_SCAN denied the
	 * result is false.
	 */
	public boolean hasRequiredPermissions(boolean forLocation) {
		if (ContextCompat.checkSelfPermission(getApplicationContext(), PermissionHelper.getLocationPermission()) != PackageManager.PERMISSION_GRANTED) {
			return false;
		}
		if ((Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) && forLocation) {
			final int requiredPermission = ContextCompat.checkSelfPermission(this, Manifest.permission.ACCESS_BACKGROUND_LOCATION);
			if (requiredPermission != PackageManager.PERMISSION_GRANTED) return false;
		}
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
			final int permission1 = ContextCompat.checkSelfPermission(this, Manifest.permission.BLUETOOTH_SCAN);
			final int permission2 = ContextCompat.checkSelfPermission(this, Manifest.permission.BLUETOOTH_CONNECT);
			return permission1 == PackageManager.PERMISSION_GRANTED && permission2 == PackageManager.PERMISSION_GRANTED;
		}
		return true;
	}

	/**
	 * When BLE is supported but Bluetooth is off, this only logs and the scanner is not started.
	 */
	public synchronized void startBeaconService() {

		if (hasBluetoothLe()) {
			if (isBluetoothEnabled()) {
				BeaconScanner.start(getApplicationContext());
			}
			else {
				AppLog.logInfo("Bluetooth not enabled during launchBeaconService()");
			}
		}

	}

	public synchronized void stopBeaconService() {

		if (hasBluetoothLe())
			BeaconScanner.shutdown();

	}

	/**
	 * Stops the beacon scanner and the timed notifications, and stops step counting only while a
	 * tournament is running.
	 */
	public synchronized void stopTracking() {

		if(hasBluetoothLe())
			stopBeaconService();

		TimedNotificationManager.destroy();

		if(StepCounting.isTournamentRunning())
			stopAlarmService();

	}

	public ThreadPoolExecutor getThreadPool() {
		return threadPool;
	}

	/**
	 * Applies override settings from the URI
	 */
	public void applyUriOverrides(Uri uri) {

		// Each query parameter is optional and handled on its own. reset runs first and clears all
		// preferences, so values given by later parameters in the same URI are kept.
		String param = uri.getQueryParameter("reset");
		if (param != null) {
			contentStore.resetInit();
			BeaconScanner.clearPreferences();
			// The current user's registration is marked as not completed and the profile is saved,
			// which is done before the preferences are cleared.
			final UserProfile userProfile = ApiBase.getCurrentUser(getApplicationContext());
			if(userProfile != null) {
				userProfile.registrationCompleted = false;
				UserApi.saveProfile(userProfile);
			}
			prefs.edit().clear().apply();
		}

		// A URI check URL is treated like one carried over from preferences, so
		// isCheckUrlFromPrefs reports true.
		param = uri.getQueryParameter("updateCheckURL");
		if (param != null) {
			updateCheckUrl = param;
			checkUrlFromPrefs = true;
		}
		param = uri.getQueryParameter("updateDownloadURL");
		if (param != null)
			updateDownloadUrl = param;

		param = uri.getQueryParameter("updateSyncURL");
		// Rebuilds Config.baseUrl from the given template instead of the configured one.
		if (param != null) {
			applyWebToursUrl(param);
		}

		param = uri.getQueryParameter("testDevice");
		if (param != null) {
			// Stored as fcmTestDevice. If push notifications are disabled, only a toast is shown
			// and the services are not started.
			setStringPref("fcmTestDevice", param);
			if (FeatureConfig.isPushNotificationsEnabled())
				ReceiverBridge.startServices();
			else
				Toast.makeText(getApplicationContext(), R.string.log_error_fcm_topic_disabled, Toast.LENGTH_LONG).show();
		}

		// Stored under the version-suffixed key as a long, so "?kioskTimeout=120" stores 120 under
		// "kioskTimeout_" plus the version name. A non-numeric value is ignored.
		param = uri.getQueryParameter("kioskTimeout");
		if (param != null) {
			try {
				final long val = Long.parseLong(param);
				setLongPrefKeyed("kioskTimeout", val);
			} catch (NumberFormatException ex) {
				// ignore
			}
		}

		param = uri.getQueryParameter("kioskLocation");
		if (param != null)
			setStringPref("kioskLocation", param);

		param = uri.getQueryParameter("kioskAdTimeout");
		if (param != null) {
			try {
				final long val = Long.parseLong(param);
				setLongPrefKeyed("kioskAdTimeout", val);
			} catch (NumberFormatException ex) {
				// ignore
			}
		}

		param = uri.getQueryParameter("kioskAdSpec");
		if (param != null)
			setStringPref("kioskAdSpec", param);

		param = uri.getQueryParameter("kioskTopBannerId");
		if (param != null)
			setStringPref("kioskTopBannerId", param);

		param = uri.getQueryParameter("kioskTopBannerDestination");
		if (param != null)
			setStringPref("kioskTopBannerDestination", param);

		param = uri.getQueryParameter("kioskHome");
		if (param != null)
			setStringPref("kioskHome", param);

		param = uri.getQueryParameter("customTrackingId");
		if (param != null)
			setStringPref("customTrackingId", param);

		// Persists the current update URLs so loadUpdateUrls can use them once after the next
		// process start. Storing null for a URL removes its key from the preferences.
		prefs
		.edit()
		.putString("kcheck_url", updateCheckUrl)
		.putString("kdownload_url", updateDownloadUrl)
		.apply();
	}

	public boolean isCheckUrlFromPrefs() {
		return checkUrlFromPrefs;
	}

	/**
	 * Also false while the content store is running an update, even if all three required configs
	 * are loaded.
	 */
	public boolean isConfigLoaded() { 
		return configPlist != null && urlConfigPlist != null && uiCustomPlist != null && !getContentStore().isUpdateRunning(); 
	}

	/**
	 * Counts only Wi-Fi, cellular and VPN connections as available; other transports, such as
	 * Ethernet, give false. It does not test whether the internet can actually be reached.
	 */
	public synchronized boolean isNetworkAvailable() {
		final ConnectivityManager cm = (ConnectivityManager)getSystemService(Context.CONNECTIVITY_SERVICE);

		// Android M and later use the capabilities of the active network; older versions fall back
		// to the type in NetworkInfo.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
			final Network activeNetwork = cm.getActiveNetwork();
			if (activeNetwork != null) {
				final NetworkCapabilities nc = cm.getNetworkCapabilities(activeNetwork);
				if (nc != null) {
					if (nc.hasTransport(NetworkCapabilities.TRANSPORT_WIFI)
							|| nc.hasTransport(NetworkCapabilities.TRANSPORT_CELLULAR)
							|| nc.hasTransport(NetworkCapabilities.TRANSPORT_VPN)) {
						AppLog.logInfo("network available");
						return true;
					}
				}
			}
		}
		else {
			NetworkInfo networkInfo = cm.getActiveNetworkInfo();
			if (networkInfo != null) {
				if (networkInfo.getType() == ConnectivityManager.TYPE_WIFI
						|| networkInfo.getType() == ConnectivityManager.TYPE_MOBILE
						|| networkInfo.getType() == ConnectivityManager.TYPE_VPN) {
					AppLog.logInfo("network available");
					return true;

				}
			}
		}

		AppLog.logInfo("network NOT available");

		return false;
	}
}

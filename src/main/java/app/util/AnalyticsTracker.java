/*
 * Sends app usage events to a Matomo tracker and to SecondaryTracker through one singleton. Public
 * track methods build an event key by joining a type or area name with an action (for example
 * "company_view"), choose an id or text as category, and add an optional label and numeric value
 * before passing them to dispatchEvent. While analytics is enabled, dispatchEvent sends at once.
 * Otherwise it holds up to 20 events in a queue, and that queue is replayed oldest first ahead of
 * the next event sent once analytics is enabled. The Matomo tracker is built lazily on the first
 * send from URL and site id configuration, using the context that init stored.
 */
package app.util;

import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.text.TextUtils;

import app.agenda.CompanyAppointment;
import app.agenda.Lecture;
import app.bookmark.Bookmark;
import app.brand.BrandEntity;
import app.company.Company;
import app.contacts.Appointment;
import app.contacts.Contact;
import app.db.query.Stand;
import app.download.Download;
import app.entity.Theme;
import app.exhibit.Brand;
import app.exhibit.Exhibitable;
import app.exhibit.PressInfo;
import app.exhibit.Product;
import app.exhibit.Titled;
import app.exhibit.VehicleCategory;
import app.featureconfig.AppLog;
import app.featureconfig.FeatureConfig;
import app.group.Group;
import app.image.ImageEntity;
import app.job.Job;
import app.model.BaseEntity;
import app.model.FlaggedEntity;
import app.model.Item;
import app.news.NewsItem;
import app.oauth.NavigationManager.NavigationPoint;
import app.product.ProductEntity;
import ratings.Rating;
import app.model.AssignmentRepository;
import app.util.SecondaryTracker;
import app.vehicle.Vehicle;
import contacts.Person;
import de.teldatix.android.eyeguidecf.EyeGuideCFApp;

import org.matomo.sdk.Matomo;
import org.matomo.sdk.QueryParams;
import org.matomo.sdk.TrackMe;
import org.matomo.sdk.Tracker;
import org.matomo.sdk.TrackerBuilder;
import org.matomo.sdk.extra.CustomVariables;
import org.matomo.sdk.extra.TrackHelper;

import java.util.Collection;
import java.util.LinkedList;
import java.util.concurrent.TimeUnit;

public final class AnalyticsTracker {

	/**
	 * Queued event held while analytics is disabled. The getters cross over: getCategory returns
	 * the action field and getAction returns the category field. The constructor receives the key
	 * as category, so the replay call sendToTracker(getAction(), getCategory(), …) still passes
	 * key then category, the same order as a direct send.
	 */
	private class PendingEvent {
		private String category, action;
		private String label;
		private Long value;

		PendingEvent(String category, String action, String label, Long value) {
			this.category = category;
			this.action = action;
			this.label = label;
			this.value = value;
		}

		public String getCategory() {
			return action;
		}

		public String getAction() {
			return category;
		}

		public String getLabel() {
			return label;
		}

		public Long getValue() {
			return value;
		}

	}

	/**
	 * Set by init and read only when the Matomo tracker is built; getInstance alone does not set
	 * it.
	 */
	private static Context appContext;
    /**
     * Null until initTracker builds it, and stays null while isConfigured is false, so
     * sendToTracker calls initTracker again on every send in that state.
     */
    private Tracker matomoTracker;
    /**
     * Visit variables, with slot 1 holding the app version, injected into each TrackMe this class
     * builds; created in the same branch as matomoTracker.
     */
    private CustomVariables customVariables;
	/**
	 * Dispatch interval handed to the Matomo tracker: 30 seconds, which is 30000 ms.
	 */
	private static long timeoutMillis = TimeUnit.SECONDS.toMillis(30);

	/**
	 * Queue cap. When a 21st event arrives while tracking is disabled, the oldest is dropped, so
	 * only the newest 20 survive.
	 */
	private final int maxPending = 20;
	/**
	 * Only logs; the Matomo tracker is not built until the first send.
	 */
	private AnalyticsTracker() {
		if (this.isAnalyticsEnabled()) {
			AppLog.logInfo("GA Tracker is enabled");
		}
	}

	private void trackEvent(String key, String category, String label, Long value) {
		dispatchEvent(key, category, label, value, false);

	}

	/**
	 * A null category becomes "-" on entry, so neither queued nor sent events carry a null
	 * category. With forceSend the current event is sent even when disabled, but the queue is
	 * flushed only when tracking is actually enabled, so a forced send leaves earlier queued
	 * events in place.
	 */
	private void dispatchEvent(String key, String category, String label, Long value, boolean forceSend) {
		if (category == null) {
			category = "-";
		}
		AppLog.logInfo("GATracker track: " + key + " action: " + category +
				" label: " + (label != null ? label : "-") + " value: " +
				(value != null ? value.toString() : "-"));

		// while tracking is disabled, events are queued (up to maxPending) and sent once it is enabled
		boolean enabled = isAnalyticsEnabled();
		if (enabled || forceSend) {
			// Queued events go out first, in arrival order, so they reach the tracker before the
			// current event.
			if (enabled && pending.size() > 0) {
				for (int i = 0; i < pending.size(); i++) {
					PendingEvent evt = (PendingEvent) pending.get(i);
					sendToTracker(evt.getAction(), evt.getCategory(), evt.getLabel(), evt.getValue());
				}
				pending.clear();
			}
			sendToTracker(key, category, label, value);
		}
		else {
			// FIFO eviction: with 20 events queued, removeFirst drops the oldest before the new
			// one is appended.
			if (pending.size() >= maxPending)
				pending.removeFirst();
			pending.add(new PendingEvent(key, category, label, value));
		}
	}

    /**
     * Calls dispatchEvent with forceSend false, exactly as trackEvent does, so the event waits
     * only under the disabled-queue rule.
     */
    private void trackEventDeferred(String key, String category, String label, Long value) {
        dispatchEvent(key, category, label, value, false);
    }

	/**
	 * A Company entity gives the key "company_fav_add", its uuid as category and its title as
	 * label (empty for a Contact).
	 */
	private void trackFavoriteAdded(FlaggedEntity entity) {
		trackEvent(joinKey(entityTypeName(entity), "fav") + "_add", entity.getUuid(), entityTitle(entity), null);
	}

	/**
	 * Items that are not Titled send nothing.
	 */
	private void trackFavoriteItemAdded(Exhibitable item) {
		if (item instanceof Titled) {
			trackEvent(joinKey(itemTypeName((Titled)item), "fav") + "_add", item.getKey(), item.getTitle(), null);
		}
	}

	private void trackFavoriteCompleted(FlaggedEntity entity) {
		trackEvent(joinKey(entityTypeName(entity), "fav") + "_complete", entity.getUuid(), entityTitle(entity), null);
	}

	private void trackFavoriteItemCompleted(Exhibitable item) {
		if (item instanceof Titled) {
			trackEvent(joinKey(itemTypeName((Titled)item), "fav") + "_complete", item.getKey(), item.getTitle(), null);
		}
	}

	private void trackFavoriteDeleted(FlaggedEntity entity) {
		trackEvent(joinKey(entityTypeName(entity), "fav") + "_del", entity.getUuid(), entityTitle(entity), null);
	}

	private void trackFavoriteItemDeleted(Exhibitable item) {
		if (item instanceof Titled) {
			trackEvent(joinKey(itemTypeName((Titled)item), "fav") + "_del", item.getKey(), item.getTitle(), null);
		}
	}

	/**
	 * Maps exhibit item classes to key prefixes, checked in order. A Product with flag 1 reports
	 * "innovation" instead of "product", and unmatched types give null.
	 */
	private String itemTypeName(Titled item) {
		if (item instanceof app.exhibit.Company)
			return "company";
		else if(item instanceof VehicleCategory)
			return "vehicle";
		else if(item instanceof Product){
			if(((Product)item).hasFlag(1)){
				return "innovation";
			}else {
				return "product";
			}
		}
		else if (item instanceof Brand)
			return "brand";
		else if (item instanceof PressInfo)
			return "pressinfo";

		return null;
	}

	/**
	 * instanceof checks run in order, so an object matching several branches takes the first. Some
	 * prefixes differ from the class name: Contact is "networker", Group "license", ImageEntity
	 * "poi", Bookmark "website" and NewsItem "pressinfo".
	 */
	private String entityTypeName(Item item) {
		if (item instanceof Company)
			return "company";
		else if(item instanceof Vehicle)
			return "vehicle";
		else if(item instanceof ProductEntity){
			if(((ProductEntity)item).hasFlag(1)){
				return "innovation";
			}else{
				return "product";
			}
		}
		else if (item instanceof CompanyAppointment || item instanceof Appointment)
			return "appointment";
		else if (item instanceof Lecture)
			return "lecture";
		else if (item instanceof Contact)
			return "networker";
		else if (item instanceof Person)
			return "person";
		else if (item instanceof BrandEntity)
			return "brand";
		else if (item instanceof NewsItem)
			return "pressinfo";
		else if (item instanceof Bookmark)
			return "website";
		else if (item instanceof Theme)
			return "theme";
		else if(item instanceof Job)
			return "job";
		else if(item instanceof Group)
			return "license";
		else if(item instanceof ImageEntity)
			return "poi";
		else if (item instanceof Stand)
			return "stand";

		return null;
	}

	/**
	 * Matches the exact class with equals, so a subclass gives null. ProductEntity always maps to
	 * "product" here because no instance is available to test flag 1.
	 */
	private String classTypeName(Class type) {
		if (type.equals(Company.class))
			return "company";
		else if(type.equals(Vehicle.class))
			return "vehicle";
		else if(type.equals(ProductEntity.class))
			return "product";
		else if (type.equals(Lecture.class))
			return "lecture";
		else if (type.equals(Contact.class))
			return "networker";
		else if (type.equals(Person.class))
			return "person";
		else if (type.equals(BrandEntity.class))
			return "brand";
		else if (type.equals(NewsItem.class))
			return "pressinfo";
		else if (type.equals(Bookmark.class))
			return "website";
		else if (type.equals(Theme.class))
			return "theme";
		else if(type.equals(Job.class))
			return "job";
		else if(type.equals(Group.class))
			return "license";
		else if(type.equals(ImageEntity.class))
			return "poi";
		else if (type.equals(Stand.class))
			return "stand";
		else if (type.equals(CompanyAppointment.class) || type.equals(Appointment.class))
			return "appointment";
		
		return null;
	}

	/**
	 * Only for ProductEntity, looks the id up and returns "innovation" when an entity is found
	 * with flag 1 set. A missing entity or any other type falls back to classTypeName.
	 */
	private String typeNameForEntity(Class type, String id){
		if(type.equals(ProductEntity.class)){
			FlaggedEntity entity = AssignmentRepository.findById(id);
			if(entity != null && entity.hasFlag(1)){
				return "innovation";
			}
		}
		return classTypeName(type);
	}
	
	/**
	 * A null part is concatenated as the text "null", so an unmapped type in trackEntityView
	 * produces "null_view".
	 */
	private String joinKey(String k1, String k2) {
		return k1 + "_" + k2;
	}

    private void initTracker() {
        if (isConfigured()) {
            // Built only when the URL and site id pass isConfigured; otherwise just
            // SecondaryTracker.init runs below.
            matomoTracker = TrackerBuilder.createDefault(getTrackerUrl(), getSiteId()).build(Matomo.getInstance(appContext));
            matomoTracker.setDispatchInterval(timeoutMillis);
            // The user id is cleared, so visits are tied only to the visitor id.
            matomoTracker.setUserId(null);

            // The visitor id is kept in a preference so restarts reuse it: the first run stores
            // the tracker's generated id, and later runs restore it.
            String visitorId = EyeGuideCFApp.getInstance().getStringPref("matomoVisitorId");
            if (visitorId == null) {
                visitorId = matomoTracker.getVisitorId();
                EyeGuideCFApp.getInstance().setStringPref("matomoVisitorId", visitorId);
            } else {
                matomoTracker.setVisitorId(visitorId);
            }

            customVariables = new CustomVariables();
            // If the package lookup throws NameNotFoundException, the exception is swallowed and
            // slot 1 is left unset.
            try {
                PackageInfo pInfo = EyeGuideCFApp.getInstance().getPackageManager().getPackageInfo(EyeGuideCFApp.getInstance().getPackageName(), 0);
                customVariables.put(1, "App version", pInfo.versionName);
            } catch (PackageManager.NameNotFoundException ex) {
            }

            // The done flag is marked before the install event is built and tracked.
            if (!FeatureConfig.isInstallTrackingDone()) {
                FeatureConfig.markInstallTrackingDone();

                // The same built address is recorded both as download and as page path.
                final String prefixed = "https://" + EyeGuideCFApp.getInstance().pushPrefix + "/Android?version=4.2";
                TrackMe trackMe = new TrackMe()
                        .set(QueryParams.DOWNLOAD, prefixed)
                        .set(QueryParams.URL_PATH, prefixed);
                customVariables.injectVisitVariables(trackMe);
                matomoTracker.track(trackMe);
            }

            // With no stored version, the current string is stored and no update event is sent. A
            // stored value that differs is replaced and reported with from and to in the address.
            // An equal value sends nothing.
            String prevVersion = FeatureConfig.getInstalledVersion();
            if (prevVersion != null) {
                if (!"4.2".equals(prevVersion)) {
                    FeatureConfig.setInstalledVersion("4.2");

                    final String prefixed = "https://" + EyeGuideCFApp.getInstance().pushPrefix + ".update/Android?from=" + prevVersion + "&to=4.2";
                    TrackMe trackMe = new TrackMe()
                            .set(QueryParams.DOWNLOAD, prefixed)
                            .set(QueryParams.URL_PATH, prefixed);
                    customVariables.injectVisitVariables(trackMe);
                    matomoTracker.track(trackMe);
                }
            } else
                FeatureConfig.setInstalledVersion("4.2");
        }

        // Runs on every initTracker call, whether or not Matomo is configured.
        SecondaryTracker.init(appContext);
    }

	/**
	 * Contacts always report an empty title; every other item reports its getTitle value.
	 */
	private String entityTitle(Item entity) {
		return (entity instanceof Contact) ? "" : entity.getTitle();
	} 
	
	/**
	 * Returns an empty string when the point or its POI is null.
	 */
	private String locationId(NavigationPoint point) {
		String locationID = "";
		if(point != null && point.getPoi() != null) {
			locationID = point.getPoi().getId();
		}
		return locationID;
	}
	
	/**
	 * The POI title takes precedence over the point's own title; the result is empty when both are
	 * absent or the point is null.
	 */
	private String locationTitle(NavigationPoint point) {
		String locationTitle = "";
		
		if(point != null) {
			if(point.getPoi() != null) {
				locationTitle = point.getPoi().getTitle();
			} else if(point.getTitle() != null) {
				locationTitle = point.getTitle();
			}
		}
		
		return locationTitle;
	}

	// a custom tracking id overrides the configured one; -1 means no site id
	private int getSiteId() {
		// A non-numeric custom id is ignored and falls through to configuration. When getInt
		// yields -1, the string form is parsed, so an id stored as text "7" ends as 7. Unparseable
		// text keeps -1, which isConfigured treats as unconfigured.
		String customId = EyeGuideCFApp.getInstance().getStringPref("customTrackingId");
		if(!TextUtils.isEmpty(customId)) {
			try {
				return Integer.parseInt(customId);
			}
			catch (Exception ex) {

			}
		}

		int idValue = EyeGuideCFApp.getInstance().getUrlConfig().getInt("matomo_id", -1);
		if (idValue == -1) {
			String idString = EyeGuideCFApp.getInstance().getUrlConfig().getString("matomo_id");
			if (idString != null) {
				try {
					idValue = Integer.parseInt(idString);
				}
				catch (Exception ex) {

				}
			}
		}

		return idValue;
	}

	/**
	 * A URL ending in a slash gets the script name appended, so both a base URL and a full
	 * endpoint work. A missing value stays empty, which makes isConfigured false.
	 */
	private String getTrackerUrl() {
		String result = EyeGuideCFApp.getInstance().getUrlConfig().getStringOrDefault("matomo_url","");
		if (result.endsWith("/")) {
			result += "piwik.php";
		}
		return result;
	}

	/**
	 * Takes the part after the last slash and strips the query and fragment:
	 * "a/b/page.html?x=1#top" gives "page.html". split drops trailing empty strings, so "a/b/"
	 * gives "b".
	 */
	private static String lastUrlSegment(String url) {
		if (TextUtils.isEmpty(url))
			return "";

		final String[] parts = url.split("/");
		String last = parts[parts.length-1];

		last = last.split("\\?")[0];
		last = last.split("\\#")[0];
		return last;
	}
	
	private static AnalyticsTracker instance = null;
	private LinkedList pending = new LinkedList();

	/**
	 * Creates the instance lazily without a context. If the constructor throws, the warning is
	 * logged and null is returned.
	 */
	public static synchronized AnalyticsTracker getInstance() {
		if (instance == null) {
			try {
				instance = new AnalyticsTracker();
			} catch (Exception ex) {
				AppLog.logWarningWithCause("GATracker", ex);
			}
		}
		return instance;
	}

	/**
	 * Replaces any existing instance, which discards its queue and built tracker. It must run
	 * before the first send so appContext is set.
	 */
	public static synchronized void init(Context context) {
		appContext = context;
		instance = new AnalyticsTracker();
	}

	/**
	 * The key becomes the Matomo event category and category becomes the event action. The label
	 * is sent as the name and the value as a float. SecondaryTracker receives the same four values
	 * even when no Matomo tracker could be built.
	 */
	private void sendToTracker(String key, String category, String label, Long value) {
		if (matomoTracker == null)
			initTracker();

		if (matomoTracker != null) {
			TrackHelper.EventBuilder builder = TrackHelper.track()
					.event(key, category);

			if (label != null)
				builder.name(label);

			if (value != null)
				builder.value(value.floatValue());

            TrackMe trackMe = builder.build();
            // customVariables is non-null here because initTracker creates it in the same branch
            // as matomoTracker.
            customVariables.injectVisitVariables(trackMe);
			matomoTracker.track(trackMe);
		}

		SecondaryTracker.track(key, category, label, value);
	}

	public void trackTypedView(Titled item) {
		trackEvent(joinKey(itemTypeName(item), "view"), item.getKey(), item.getTitle(), null);
	}

	public void trackSplashView(String splashId) {
		trackEvent(joinKey("splash", "view"), splashId, null, null);
	}

    /**
     * Bypasses dispatchEvent: the download is sent only while enabled and is never queued or
     * passed to SecondaryTracker. Its URL is recorded as both download and page path.
     */
    public void trackDownload(Download download) {
        if (isAnalyticsEnabled()) {
			if (matomoTracker == null)
				initTracker();

			if (matomoTracker != null) {
				TrackMe trackMe = new TrackMe()
						.set(QueryParams.DOWNLOAD, download.getUrl())
						.set(QueryParams.URL_PATH, download.getUrl());
                customVariables.injectVisitVariables(trackMe);
				matomoTracker.track(trackMe);
			}
        }
	}

	public void trackThemeView(String key, String name) {
		trackEvent(joinKey("theme", "view"), key, name, null);
	}

	/**
	 * Gives keys such as "product_note_edit", or "innovation_note_edit" when the id resolves to a
	 * product with flag 1.
	 */
	public void trackNoteEdit(Class type, String id, String title) {
		trackEvent(
                joinKey(typeNameForEntity(type, id), "note") + "_edit",
                id,
                title,
                null);
	}

	public void trackTicketImport(String category, String action) {
		trackEvent(joinKey("ticket", "import"), category, action, null);
	}

	public void trackPhotoAdded(Class type, String id, String title) {
		trackEvent(
                joinKey(typeNameForEntity(type, id), "photo") + "_add",
                id,
                title,
                null);
	}

	/**
	 * The category becomes "-" in dispatchEvent; the count travels as the event value under
	 * "ticket_load".
	 */
	public void trackTicketLoad(long value) {
		trackEvent(joinKey("ticket", "load"), null, null, value);
	}

	public void trackPhotoDeleted(Class type, String id, String title) {
		trackEvent(
                joinKey(typeNameForEntity(type, id), "photo") + "_del",
                id,
                title,
                null);
	}

	public void trackTicketScan(String category, String action) {
        trackEvent(joinKey("ticket", "scan"), category, action, null);
    }
	
	/**
	 * Only the last segment of key becomes the category, so an address ending "info.html?lang=en"
	 * gives "info.html".
	 */
	public void trackWebsiteView(String key, String title) {
		trackEvent(joinKey("website", "view"), lastUrlSegment(key), title, null);
	}

    /**
     * A trackUrl query parameter takes precedence over a url parameter, and either one replaces
     * the full address. If both are empty, the original url is reported.
     */
    public void trackUrlView(String url, String title) {
        Uri uri = Uri.parse(url);

        final String urlQuery = uri.getQueryParameter("trackUrl");
        if (TextUtils.isEmpty(urlQuery))
        {
            final String urlParam = uri.getQueryParameter("url");
            if (!TextUtils.isEmpty(urlParam))
                url = urlParam;
        }
        else
            url = urlQuery;

        trackEvent(joinKey("url", "view"), url, title, null);
    }

	/**
	 * The boolean is sent as value 1 or 0.
	 */
	public void trackWifiConnect(String key, boolean status) {
		trackEvent(joinKey("wifi", "connect"), key, null, status ? 1L : 0L);
	}

	public void trackExport(FlaggedEntity entity) {
		trackEvent(
				joinKey(entityTypeName(entity), "export"),
				entity.getUuid(),
				entityTitle(entity),
				null);
	}

	public void trackItemExport(Titled item) {
		trackEvent(
				joinKey(itemTypeName(item), "export"),
				item.getKey(),
				item.getTitle(),
				null);
	}

	/**
	 * Key is "app_search_failed", with the query as category.
	 */
	public void trackSearchFailed(String query) {
		trackEvent(joinKey(joinKey("app", "search"), "failed"), query, null, null);
	}
	
	/**
	 * Tests bits 2, 4 and 8 in that order and reports only the first match: oldFlags 6 (2|4)
	 * reports a deletion only, and with none of the three bits set nothing is sent. The argument
	 * is unboxed, so it must not be null.
	 */
	public void trackFavoriteChange(FlaggedEntity entity, Integer oldFlags) {
		if ((oldFlags & 2) != 0) {
			trackFavoriteDeleted(entity);
		} else if ((oldFlags & 4) != 0) {
			trackFavoriteAdded(entity);
		} else if ((oldFlags & 8) != 0) {
			trackFavoriteCompleted(entity);
		} 
	}

	public void trackFavoriteItemChange(Exhibitable item, Integer oldFlags) {
		if ((oldFlags & 2) != 0) {
			trackFavoriteItemDeleted(item);
		} else if ((oldFlags & 4) != 0) {
			trackFavoriteItemAdded(item);
		} else if ((oldFlags & 8) != 0) {
			trackFavoriteItemCompleted(item);
		}
	}

	/**
	 * Example: favsCount 3 and total 10 give key "company_fav_takeover", category "-", label
	 * "3/10" and value 3.
	 */
	public void trackTakeover(int favsCount, int total) {
		trackEvent(
				joinKey(joinKey("company", "fav"), "takeover"),
				null,
				Integer.toString(favsCount) + "/" + Integer.toString(total),
				(long)favsCount);
	}

	/**
	 * Bookmarks are routed to trackWebsiteFound. Other entities join uuid and result, so uuid "u1"
	 * with result "ok" gives category "u1(ok)".
	 */
	public void trackFound(Item entity, String result) {
		if (entity instanceof Bookmark) {
			trackWebsiteFound(((Bookmark)entity).getUrl(), entityTitle(entity), result);
		}
		else {
			trackEvent(
					joinKey(entityTypeName(entity), "found"),
					entity.getUuid() + "(" + result + ")",
					entityTitle(entity),
					null);
		}
	}

	/**
	 * The first argument is reduced to its last URL segment and followed by the result in
	 * parentheses; the second argument becomes the label.
	 */
	public void trackWebsiteFound(String letter, String domain, String result) {
		trackEvent(
				joinKey("website", "found"),
				lastUrlSegment(letter) + "(" + result + ")",
				domain,
				null);
	}
	
	public void trackGeofenceClick(String id, String value) {
		trackEvent(joinKey("geofencing", "click"), id, value, null);
	}
	
	public void trackGeofenceView(String id) {
		trackEvent(joinKey("geofencing", "view"), id, null, null);
	}
	
	public void trackQrShare(long entityId, String mode) {
		trackEvent(joinKey("qrcode", "share"), String.valueOf(entityId), mode, null);
	}
	
	public void trackQrShareEdit(long entityId, String mode) {
		// Nested joins give the key "qrcode_share_edit".
		trackEvent(joinKey("qrcode", joinKey("share", "edit")), String.valueOf(entityId), mode, null);
	}

	public void trackInnovationUnlock(String contactId, String code, long entityId) {
		trackEvent(joinKey("innovation", "unlock"), contactId, code, entityId);
	}

	/**
	 * Sends one bare "interests" event, then one per tag with the tag as category. Elements must
	 * be Strings or the cast throws. A null collection sends only the bare event.
	 */
	public void trackInterests(Collection tags) {
		trackEvent("interests", null, null, null);
		if(tags != null) {
			for(Object item : tags) {
                String tag = (String)item;
				trackEvent("interests", tag, null, null);
			}
		}
	}

	public void trackInterstitialClick(String name) {
		trackEvent(joinKey("interstitial", "click"), name, null, null);
	}

	public void trackInterstitialView(String name) {
		trackEvent(joinKey("interstitial", "view"), name, null, null);
	}

	/**
	 * Uses exact class matching, so a ProductEntity list always reports "product_list".
	 */
	public void trackListView(Class listContent) {
		trackEvent(joinKey(classTypeName(listContent), "list"), null, null, null);
	}
	
	public void trackLocalPushClick(String id, String title) {
		trackEvent(joinKey("push_local", "click"), id, title, null);
	}
	
	public void trackLocalPushView(String id) {
		trackEvent(joinKey("push_local", "view"), id, null, null);
	}
	
	/**
	 * The location title becomes the category and the POI id the label, each empty when
	 * unavailable.
	 */
	public void trackMapLocation(NavigationPoint point) {
		trackEvent(
				joinKey("map", "location"),
				locationTitle(point),
				locationId(point),
				null);
	}

	public void trackMapView(String id) {
		trackEvent(joinKey("map", "view"), id, null, null);
	}
	
	public void trackMatchmakingLogin(String id) {
		trackEvent(joinKey("matchmaking", "login"), id, null, null);
	}
	
	public void trackMatchmakingSearch(String id) {
		trackEvent(joinKey("matchmaking", "search"), id, null, null);
	}
	
	public void trackOverlayView(String id) {
		trackEvent(joinKey("overlay", "view"), id, null, null);
	}
	
	public void trackPushPermission(boolean value) {
		trackEvent(joinKey("push", "permission"), null, null, value ? 1L : 0L);
	}

	public void trackScan(BaseEntity entity) {
		trackEvent(
				joinKey(entityTypeName(entity), "scan"), 
				entity.getId(), 
				entityTitle(entity), 
				null);
	}

	/**
	 * Site id 0 counts as configured; -1 does not. Configuration is read again on each call,
	 * including from every isAnalyticsEnabled check.
	 */
	public boolean isConfigured() {
		return !TextUtils.isEmpty(getTrackerUrl()) && getSiteId() >= 0;
	}
	
	public void trackQrScan(String id, String title) {
		trackEvent(joinKey("qrcode", "scan"), id, title, null);
	}
	
	/**
	 * Requires both the preference (false when absent) and configuration. It is evaluated on every
	 * dispatch, so turning the preference on takes effect with the next event, which also flushes
	 * the queue.
	 */
	public boolean isAnalyticsEnabled() {
		return EyeGuideCFApp.getInstance().getPrefs().getBoolean("googleAnalyticsEnabled", false) && isConfigured();
	}
	
	public void trackQuickLinkClick(String id) {
		// The label is an empty string rather than null, so an empty name is set on the event.
		trackEvent(joinKey("quicklink", "click"), id, "", null);
	}
	
	public void trackReminderView(Lecture lecture) {
		trackEvent(joinKey("reminder", "view"), lecture.getId(), entityTitle(lecture), null);
	}
	
    public void trackComment(BaseEntity entity, String text) {
        trackEventDeferred(joinKey(entityTypeName(entity), "comment"), entity.getId(), text, null);
    }

	public void trackRemotePushClick(String id, String title) {
		trackEvent(joinKey("push_remote", "click"), id, title, null);
	}
	
	/**
	 * The category joins entity id and rating id with an underscore, the label repeats the entity
	 * id, and isCompleted becomes the value.
	 */
	public void trackReview(Rating rating, BaseEntity entity, long isCompleted) {
        trackEventDeferred(
                joinKey(entityTypeName(entity), "review"),
                entity.getId() + "_" + rating.getId(),
				entity.getId(),
                isCompleted);
    }

	public void trackRemotePushView(String id) {
		trackEvent(joinKey("push_remote", "view"), id, null, null);
	}

	public void trackBannerClick(String id, String title) {
		trackEvent(joinKey("banner", "click"), id, title, null);
	}
	
	public void trackRoundtrip(int checked, String found, long count) {
		trackEvent(joinKey("map", "roundtrip"), Integer.toString(checked), found, count);
	}

	public void trackBannerView(String id, String title) {
		trackEvent(joinKey("banner", "view"), id, title, null);
	}
	
	/**
	 * Always sends "routeplanner_view" with the place count. "routeplanner_view_failed" follows
	 * only when notFoundPlacesCount is above zero.
	 */
	public void trackRoutePlannerView(long entityPlacesCount, long notFoundPlacesCount) {
		trackEvent(joinKey("routeplanner", "view"), null, null, entityPlacesCount);
		if(notFoundPlacesCount > 0) {
			String view = joinKey("routeplanner", "view");
			String failed = joinKey(view, "failed");
			trackEvent(failed, null, null, notFoundPlacesCount);
		}
	}

	public void trackBeaconClick(String id, String title) {
		trackEvent(joinKey("beacon", "click"), id, title, null);
	}

	/**
	 * Titles and ids are paired with "|". A start point without a POI but titled "Entrance" and a
	 * null destination give category "Entrance|" and label "|".
	 */
	public void trackRouting(NavigationPoint start, NavigationPoint dest) {
		trackEvent(
				joinKey("map", "routing"),
				locationTitle(start) + "|" + locationTitle(dest),
				locationId(start) + "|" + locationId(dest),
				null);
	}
	
	public void trackBeaconView(String id, String title) {
		trackEvent(joinKey("beacon", "view"), id, title, null);
	}

	public void trackRssClick(String id) {
		trackEvent(joinKey("rss", "click"), id, null, null);
	}

	public void trackBeaconPermission(boolean value) {
		trackEvent(joinKey("beacon", "permission"), null, null, value ? 1L : 0L);
	}
	
	public void trackRssView(String id) {
		trackEvent(joinKey("rss", "view"), id, null, null);
	}
	
	public void trackCalendarExport(String id, String title) {
		trackEvent(joinKey("calendar", "export"), id, title, null);
	}

	public void trackAppSearch(String key) {
		trackEvent(joinKey("app", "search"), key, null, null);
	}

	/**
	 * Reports the uuid, whereas trackScan and trackComment report getId.
	 */
	public void trackEntityView(BaseEntity entity) {
		trackEvent(
				joinKey(entityTypeName(entity), "view"), 
				entity.getUuid(), 
				entityTitle(entity), 
				null);
	}
	
	public void trackAppSearchWithLabel(String key, String category) {
		trackEvent(joinKey("app", "search"), key, category, null);
	}



}

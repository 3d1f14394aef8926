/*
 * Keeps each entity's favourite state, notes and pictures in the favourites database and exchanges
 * that state with a server. State is a bit set: bit 8 is uploaded as IsCompleted, 0x10 marks a
 * note, 0x20 marks a picture, and a state of exactly 2 is uploaded as IsDeleted. An LRU cache sits
 * in front of the database, is switched off while a sync runs and is refilled from the database
 * when switched back on. The sync methods register an ErrorCallback and start a SyncTask, which
 * uploads the local rows from buildUploadJson, applies the returned sections, notes and
 * appointments, and reports to every registered callback. State writes go to the database, then
 * the cache, then the favourite listeners; storeState and a finished sync also send
 * collectSyncItems summaries to the change listeners. The class also reads device contacts and
 * calendar events, keeps sort and reminder preferences, and starts archive exports.
 */
package app.oauth;

import app.agenda.AppointmentStore;
import app.agenda.CompanyAppointment;
import app.agenda.FavouritesProvider;
import app.agenda.Lecture;
import app.agenda.PrivateTalk;
import app.book.BookInfo;
import app.bookmark.Bookmark;
import app.brand.BrandEntity;
import app.company.Company;
import app.contacts.Appointment;
import app.contacts.Contact;
import app.db.CursorHelper;
import app.db.Database;
import app.db.SqlBuilder;
import app.db.SqlQuery;
import app.download.FileItem;
import app.entity.Theme;
import app.favourites.DatedItem;
import app.favourites.EntityType;
import app.favourites.FavouritesDb;
import app.favourites.ReminderType;
import app.featureconfig.AppLog;
import app.featureconfig.FeatureConfig;
import app.http.AuthorizationCodeTokenRequest;
import app.job.Job;
import app.group.Group;
import app.model.BitUtils;
import app.model.FlaggedEntity;
import app.model.Repository;
import app.model.ViewMode;
import app.net.AccessToken;
import app.net.HttpMethod;
import app.net.HttpRequest;
import app.news.NewsItem;
import app.product.ProductEntity;
import app.model.AssignmentRepository;
import app.sorting.LoadFlag;
import app.util.AnalyticsTracker;
import app.util.AppUtils;
import app.util.HttpUtils;
import app.util.IntentFactory;
import app.util.PermissionHelper;
import app.vehicle.Vehicle;
import contacts.LookupPerson;
import contacts.Person;

import android.content.ContentResolver;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.AsyncTask;
import android.provider.CalendarContract;
import android.provider.ContactsContract;
import android.provider.ContactsContract.CommonDataKinds.Email;
import android.provider.ContactsContract.CommonDataKinds.Note;
import android.provider.ContactsContract.CommonDataKinds.Organization;
import android.provider.ContactsContract.CommonDataKinds.StructuredName;
import android.provider.ContactsContract.CommonDataKinds.StructuredPostal;
import android.provider.ContactsContract.Data;
import android.provider.MediaStore;
import android.text.TextUtils;

import androidx.collection.LruCache;

import de.teldatix.android.eyeguidecf.Config;
import de.teldatix.android.eyeguidecf.EyeGuideCFApp;
import de.teldatix.android.eyeguidecf.FileStorage;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.net.HttpURLConnection;
import java.nio.charset.Charset;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collection;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public final class SyncManager {
	
	/**
	 * Default sync types, and also the list getSyncTypes matches configured section names against.
	 * Every entry needs a case in both sectionName and notesSectionName, because both throw for
	 * any other type.
	 */
	private static final EntityType[] exportTypes = new EntityType[] { EntityType.COMPANY, EntityType.TALK, EntityType.PRODUCT, EntityType.BRAND, EntityType.PRESSINFO, EntityType.THEME, 
		EntityType.JOB, EntityType.LICENSE };

	/**
	 * LRU map from cacheKey strings to state bit sets. entrySize is fixed at 1, so the capacity
	 * counts entries: the 500 used below holds at most 500 states before the least recently used
	 * one is dropped.
	 */
	private final class StateCache extends LruCache<String, Integer> {

		public StateCache(int maxEntries) {
			super(maxEntries);
		}
		
		@Override
		protected int sizeOf(String key, Integer value) {
			return entrySize(key, value);
		}
		
		protected int entrySize(String key, Integer value) {
			return 1;
		}
	}
	
	/**
	 * The result object carries the outcome of a run: an Integer HTTP status for a non-200 reply,
	 * the Exception for any failure, or null for success. An empty reply body also gives null.
	 */
	private final class SyncTask extends AsyncTask<Object, Object, Object> {
		
		/**
		 * The public constructors fill exactly one target: serverUrl with apiPath, fullUrl alone,
		 * or the AccessToken request. doInBackground picks its HTTP path from whichever one is
		 * non-null.
		 */
		final String serverUrl;
		final String apiPath;
		final String fullUrl;
		final AccessToken request;
		final ErrorCallback callback;
		
		public SyncTask(String url, ErrorCallback callback) {
			this(null, null, url, null, callback);
		}
		
		public SyncTask(AccessToken request, ErrorCallback callback) {
			this(null, null, null, request, callback);
		}
		
		public SyncTask(String serverUrl, String apiPath, ErrorCallback callback) {
			this(serverUrl, apiPath, null, null, callback);
		}
		
		private SyncTask(String serverUrl, String apiPath, String fullUrl, AccessToken request, ErrorCallback callback) {
			this.serverUrl = serverUrl;
			this.apiPath = apiPath;
			this.fullUrl = fullUrl;
			this.request = request;
			this.callback = callback;
		}
		
		/**
		 * Matches only the exact same runtime class (a subclass does not match) and an equal id.
		 * Returns -1 when absent, which reorderItems reads as the entry being gone after the sync.
		 */
		private int indexOfItem(FlaggedEntity item, List items) {
			for (int i = 0; i < items.size(); i++) {
				if (item.getClass() == ((FlaggedEntity) items.get(i)).getClass() && item.getId().equals(((FlaggedEntity) items.get(i)).getId())) {
					return i;
				}
			}
			return -1;
		}
		
		/**
		 * doInBackground calls this for every sync type, not only talks, so every returned section
		 * goes through the clear step.
		 */
		private void applyTalkSync(EntityType entityType, JSONArray syncedItems, List appointments) throws JSONException {
			applySyncItems(entityType, syncedItems, appointments, true);
		}
		
		/**
		 * Replaces the stored states of one entity type with the server's list. The list order is
		 * loaded before and after the writes so reorderItems can put entries of other types back
		 * where they stood.
		 */
		private void applySyncItems(EntityType entityType, JSONArray syncedItems, List appointments, boolean clearList) throws JSONException {
			List previousOrder = AssignmentRepository.repositoryFor(entityType.getEntityClass()).load(ViewMode.LIST);
			if (entityType == EntityType.TALK) { // server treats multievents as single entry
				HashMap<String, ArrayList<String>> multieventIds = new HashMap<String, ArrayList<String>>();
				// Groups local talk ids that contain the multi-event marker by the part before it.
				// For example, T1.ECC_MULTIEVENT.1 and T1.ECC_MULTIEVENT.2 give {T1: [both]}. An
				// id that starts with the marker (idx 0) is not grouped.
				Cursor cursor = Database.getInstance().rawQuery("SELECT ID FROM VORTRAEGE;", new String[0]);
				if (cursor != null) {
					while (cursor.moveToNext()) {
						String id = cursor.getString(0);
						int idx = id.indexOf(".ECC_MULTIEVENT.");
						if (idx > 0) {
							String key = id.substring(0, idx);
							ArrayList<String> ids = multieventIds.get(key);
							if (ids == null) {
								ids = new ArrayList<String>();
								ids.add(id);
								multieventIds.put(key, ids);
							}
							else ids.add(id);
						}
					}
					cursor.close();
				}
				// Deleted server entries are dropped in this pass, so they never reach the state
				// loop below.
				List list = new ArrayList();
				for (int i = 0; i < syncedItems.length(); i++) {
					JSONObject json = syncedItems.optJSONObject(i);
					if (json != null) {
						String isDeleted = json.optString("IsDeleted");
						if (isDeleted != null && isDeleted.equals("1")) continue;
						String id = json.optString("Id");
						List ids = multieventIds.get(id);
						// A server Id that is a grouped base id is replaced by the per-event
						// objects buildUploadJson saved in talkGroups during this same run, so
						// each local event keeps its own state. When none were saved, the server
						// entry is copied once per local event id with that id set, e.g. T1
						// becomes T1.ECC_MULTIEVENT.1 and T1.ECC_MULTIEVENT.2.
						if (ids != null) {
                            List talks = (List) talkGroups.get(id);
							if (talks != null) list.addAll(talks);
                            else {
                                for (String multiId : multieventIds.get(id)) {
                                    JSONObject json2 = new JSONObject(json, new String[] { "Id", "ModifiedDate", "IsCompleted", "IsDeleted" });
                                    json2.put("Id", multiId);
                                    list.add(json2);
                                }
                            }
                        }
						else {
                            list.add(json);
                        }
					}
				}
                // The expanded per-event list replaces syncedItems for the clear and write steps
                // that follow.
                syncedItems = new JSONArray(list);
			}
			
			// Runs the statement from FavouriteQueries.selectByTypeWithNotes for this class. It
			// has to run before the loop below, which then writes the server states on top of its
			// effect.
			if (clearList) {
				SqlQuery clearQuery = FavouritesDb.FavouriteQueries.selectByTypeWithNotes(entityType.getEntityClass());
				Database.getInstance().execWithArgs(clearQuery.getSql(), clearQuery.getArgs());
			}
			
			for (int i = 0; i < syncedItems.length(); i++) {
				JSONObject json = syncedItems.optJSONObject(i);
				if (json != null) {
					String isDeleted = json.optString("IsDeleted");
					if (isDeleted == null || !isDeleted.equals("1")) {
						String id = json.optString("Id");
						boolean isCompleted = json.optBoolean("IsCompleted");
						if (!TextUtils.isEmpty(id)) {
							// Person ids are written only when AssignmentRepository knows the
							// contact; unknown ids are logged and skipped.
							if (entityType == EntityType.PERSON) {
								if (AssignmentRepository.findContact(id) == null) {
									AppLog.logInfo("ignoring unknown person id : " + id);
									continue;
								}
							}
							// A completed server item is stored as 8 and any other as 4;
							// buildUploadJson turns bit 8 back into IsCompleted on the next
							// upload. ModifiedDate is stored as received, and optString gives an
							// empty string when it is missing.
							Integer state = isCompleted? 8 : 4;
							insertOrUpdateState(id, entityType.getEntityClass(), "", state, json.optString("ModifiedDate"));
						}
					}
				}
			}
			
			// Only the talk pass replaces the AppointmentStore contents, and only when the reply
			// contained an Appointments array; otherwise the store is left as it was.
			if (entityType == EntityType.TALK && appointments != null) {
				AppointmentStore.getInstance().clear();
				Iterator iter = appointments.iterator();
				while (iter.hasNext()) {
					AppointmentStore.getInstance().add((CompanyAppointment) iter.next());
				}
			}
			
			// Loaded again after the writes so reorderItems sees the new order; previousOrder was
			// taken before the clear step.
			List currentOrder = AssignmentRepository.repositoryFor(entityType.getEntityClass()).load(ViewMode.LIST);
			reorderItems(entityType, previousOrder, currentOrder);
		}

		private void applyNotes(EntityType entityType, JSONArray notes) {
			for (int i = 0; i < notes.length(); i++) {
				JSONObject json = notes.optJSONObject(i);
				if (json != null) {
					String id = json.optString("BelongsToId");
					String text = json.optString("Text");
					if (!TextUtils.isEmpty(id)) setNote(id, entityType.getEntityClass(), "", text);
				}
			}
		}
		
		/**
		 * Walks previous from the end and re-anchors every entry that is not a deletable entry of
		 * the synced type. Each one is removed from current and reinserted just after the nearest
		 * earlier deletable synced-type entry that still exists, or at the front if there is none.
		 * Example: previous [A, X, B], where A and B are talks and X is a company, and current [A,
		 * B, X]. X is removed, A is found at 0, X goes to position 1, giving [A, X, B], which
		 * saveOrder then stores.
		 */
		private void reorderItems(EntityType entityType, List previous, List current) {
			boolean reorderNeeded = false;
			if (previous != null && !previous.isEmpty()) {
				for (int i = previous.size() - 1; i >= 0; i--) {
					FlaggedEntity preItem = (FlaggedEntity) previous.get(i);
					// Deletable entries of the synced type were rewritten by the sync and stay
					// where the reload put them.
					if (preItem.getClass() == entityType.getEntityClass() && preItem.isDeletable()) continue;
					int idx1 = indexOfItem(preItem, current);
					if (idx1 >= 0) {
						FlaggedEntity movedItem = (FlaggedEntity) current.remove(idx1);
						int newPos = 0;
						// The anchor search runs backward from i-1 and passes over anchors that no
						// longer exist in current.
						for (int j = i - 1; j >= 0; j--) {
							FlaggedEntity preItem2 = (FlaggedEntity) previous.get(j);
							if (preItem2.getClass() == entityType.getEntityClass() && preItem2.isDeletable()) {
								int idx2 = indexOfItem(preItem2, current);
								if (idx2 >= 0) {
									newPos = idx2 + 1;
									break;
								}
							}
						}
						current.add(newPos, movedItem);
						// Set for any re-anchored entry, even one that lands where it already was.
						reorderNeeded = true;
					}
				}
			}
			if (reorderNeeded) {
				saveOrder(current);
			}
		}
		
		
		/**
		 * The order matters here. The cache goes off first, so getState reads the database during
		 * the writes. buildUploadJson refills talkGroups before the reply is applied. The cache is
		 * reloaded only after every section has been written.
		 */
		@Override
		protected Object doInBackground(Object... params) {
			try {
				setCacheEnabled(false);
				StringBuffer responseStr = new StringBuffer();
				JSONObject json = buildUploadJson();
				String dataStr = json.toString();
				AppLog.logInfo("sending: " + dataStr);
				String response;
				// With an AccessToken, the upload is the body of a POST to the OAuth token
				// endpoint. Its response body is used directly, without the status and empty-body
				// checks of the plain path.
				if (request != null) {
					AuthorizationCodeTokenRequest tokenRequest = OAuthConfig.getInstance().createTokenRequest(OAuthConfig.defaultConfig());
					HttpRequest httpRequest = new HttpRequest(HttpMethod.POST, OAuthConfig.getTokenEndpoint());
					tokenRequest.storeCredential(request, httpRequest);
					httpRequest.setContent(dataStr.getBytes(Charset.forName("UTF-8")));
					response = tokenRequest.execute(httpRequest).getBody();
				}
				else {
					// The target comes from HttpUtils.appendCodeParameter with Config.baseUrl and
					// fullUrl, or otherwise from HttpUtils.replaceCredentials with Config.baseUrl,
					// serverUrl and apiPath. The reply text is collected in responseStr.
					int rc = HttpUtils.postString((fullUrl != null)? HttpUtils.appendCodeParameter(Config.baseUrl, fullUrl) : 
						HttpUtils.replaceCredentials(Config.baseUrl, serverUrl, apiPath), dataStr, "application/json", responseStr);
					// A non-200 status is returned as an Integer for onError. An empty body
					// returns null, which counts as success with nothing applied.
					if (rc != HttpURLConnection.HTTP_OK) return rc;
					if (responseStr.length() <= 0) return null;
					response = responseStr.toString();
				}
				// An empty JSON array reply becomes an empty object so the JSONObject constructor
				// accepts it; every section lookup then finds nothing.
				if ("[]".equals(response)) response = "{}";
				AppLog.logInfo("received: " + response);
				json = new JSONObject(response);
				// switchToPressVersion is set only on the first reply that reports Press while
				// pressVersion was still false. A later reply without Press clears neither
				// preference.
				boolean wasPressVersion = Boolean.parseBoolean(EyeGuideCFApp.getInstance().getStringPrefOrDefault("pressVersion", "false"));
				boolean isPressVersion = json.optBoolean("Press", false);
				if (isPressVersion) {
					if (!wasPressVersion) EyeGuideCFApp.getInstance().setStringPref("switchToPressVersion", "true");
					EyeGuideCFApp.getInstance().setStringPref("pressVersion", "true");
				}
				
				// The null fallback means the stored web tours URL changes only when the reply
				// contains Token.
				String webToursUrl = json.optString("Token", null);
				if (webToursUrl != null) {
					EyeGuideCFApp.getInstance().setWebToursUrl(webToursUrl);
				}
				// Appointments are parsed before the sections so the talk pass can hand them to
				// AppointmentStore. getString throws when BelongsToId, Date or Id is missing, and
				// that fails the whole run.
				JSONArray appList = json.optJSONArray("Appointments");
				List appointments = null;
				if (appList != null) {
					appointments = new ArrayList();
					for (int i = 0; i < appList.length(); i++) {
						JSONObject obj = appList.optJSONObject(i);
						Company comp = AssignmentRepository.findCompany(obj.getString("BelongsToId"));
						String date = obj.getString("Date");
						// Keeps only the first 16 characters; for example, a 25-character value
						// keeps characters 0 to 15.
						if (date != null && date.length() > 16) date = date.substring(0, 16);
						// Any Status other than confirmed or cancelled, including a missing one,
						// leaves the appointment as requested.
						CompanyAppointment.CompanyAppointmentStatus status = CompanyAppointment.CompanyAppointmentStatus.CAStatusRequested;
						String statusStr = obj.optString("Status");
						if ("confirmed".equals(statusStr)) {
							status = CompanyAppointment.CompanyAppointmentStatus.CAStatusConfirmed;
						}
						else if ("cancelled".equals(statusStr)) {
							status = CompanyAppointment.CompanyAppointmentStatus.CAStatusCancelled;
						}
						CompanyAppointment item = new CompanyAppointment(obj.getString("Id"), comp, obj.optString("Subject"), date, null, status, obj.optString("Text"));
						appointments.add(item);
					}
				}
				// Types are applied in getSyncTypes order. A missing section leaves that type's
				// stored states alone, while a present but empty section still runs the clear
				// step.
				EntityType[] entityTypes = getSyncTypes();
				for (EntityType et : entityTypes) {
					JSONArray syncedItems = json.optJSONArray(sectionName(et));
					if (syncedItems != null) {
						applyTalkSync(et, syncedItems, appointments);
					}
					String notesSectionName = notesSectionName(et);
					if (!TextUtils.isEmpty(notesSectionName)) {
						JSONArray notes = json.optJSONArray(notesSectionName);
						if (notes != null) applyNotes(et, notes);
					}
				}
				// Reached only when the whole reply was applied; re-enabling reloads every state
				// from the database into the cache.
				setCacheEnabled(true);
				return null;
			}
			catch (Exception e) {
				AppLog.logThrowable(SyncTask.class, e);
				return e;
			}
		}

		/**
		 * Runs on the main thread. The outcome goes to every callback in syncCallbacks, including
		 * those added by other sync calls, and afterwards only this task's callback is removed.
		 * Change listeners are refreshed only after a successful run, and an exception from them
		 * is logged rather than passed on.
		 */
		@Override
		protected void onPostExecute(Object result) {
			for (ErrorCallback callb : (HashSet<ErrorCallback>) syncCallbacks) {
				if (result instanceof Integer) {
					callb.onError(null, (Integer) result);
				}
				else if (result instanceof Exception) {
					callb.onError((Exception) result, 0);
				}
				else if (result == null) {
					callb.onCompleted();
				}
			}
			syncCallbacks.remove(callback);
			if (changeListeners != null && result == null) {
				try {
					notifyChangeListeners();
				} catch (Exception e) {
					AppLog.logWarningWithCause("sync error count changed: ", e);
				}
			}
		}
	}
	
	/**
	 * Builds the upload body. It holds one array per sync type, named by sectionName, with Id,
	 * ModifiedDate and the flags taken from STATE; a notes array for each type that has a notes
	 * section; and Time from formatUtcNow. It also replaces talkGroups, which applySyncItems reads
	 * later in the same run.
	 */
	private JSONObject buildUploadJson() throws JSONException {
		JSONObject json = new JSONObject();
		talkGroups = new HashMap();
		List deliveredTalks = new ArrayList();
		EntityType[] entityTypes = getSyncTypes();
		for (EntityType entityType : entityTypes) {
			SqlQuery query = FavouritesDb.FavouriteQueries.selectTypeWithAttachments(entityType.getEntityClass());
			Cursor cursor = Database.getInstance().rawQuery(query.getSql(), query.getArgs());
			JSONArray syncItems = new JSONArray();
			while (cursor.moveToNext()) {
				JSONObject item = new JSONObject();
				item.put("Id", CursorHelper.getString(cursor, "ENTITY_ID", "0"));
				item.put("ModifiedDate", CursorHelper.getString(cursor, "MODIFIED", "0"));
				if ((CursorHelper.getInteger(cursor, "STATE", 0) & 8) != 0) item.put("IsCompleted", true);
				if (CursorHelper.getInteger(cursor, "STATE", 0) == 2) item.put("IsDeleted", true);
				if (entityType == EntityType.TALK) {
					String id = item.getString("Id");
					// Multi-event talks are merged into one upload item per base id. Example:
					// T1.ECC_MULTIEVENT.1 with state 2, followed by T1.ECC_MULTIEVENT.2 with state
					// 4. The first creates {Id: T1, IsDeleted: true}. The second finds that item,
					// removes IsDeleted and is skipped, so T1 is sent once and not deleted.
					int multiIdx = id.indexOf(".ECC_MULTIEVENT.");
					if (multiIdx > 0) { // multi-event talk
						String baseId = id.substring(0, multiIdx);
						// Only live events are remembered per base id; applySyncItems puts these
						// in place of the server's merged entry.
						if (!item.has("IsDeleted")) {
							List topicIds = (List) talkGroups.get(baseId);
							if (topicIds == null) {
								topicIds = new ArrayList();
								talkGroups.put(baseId, topicIds);
							}
							topicIds.add(item);
						}
						// The merged object found here is the same one already put into syncItems,
						// so changing it here changes the upload.
						Iterator iter = deliveredTalks.iterator();
						while (iter.hasNext()) {
							JSONObject merged = (JSONObject) iter.next();
							if (merged.getString("Id").equals(baseId)) {
								if (merged.has("IsDeleted") && !item.has("IsDeleted")) {
									merged.remove("IsDeleted"); // don't delete the big event if one isn't deleted
								}
								id = null;
								break;
							}
						}
						if (id == null) continue;
						// The first event of a group defines the merged item. Its copy keeps only
						// the four listed keys, with Id replaced by the base id; later events can
						// only remove IsDeleted.
						item = new JSONObject(item, new String[] { "Id", "ModifiedDate", "IsCompleted", "IsDeleted" });
						item.put("Id", baseId);
						deliveredTalks.add(item);
					}
				}
				syncItems.put(item);
			}
			cursor.close();
			// Notes are read from TEXT, MODIFIED and ENTITY_ID, with "0" given as the CursorHelper
			// default for each column.
			String notesTypeText = notesSectionName(entityType);
			if (!TextUtils.isEmpty(notesTypeText)) {
				JSONArray notes = new JSONArray();
				query = FavouritesDb.FavouriteNoteQueries.selectNotesWithAttachments(entityType.getEntityClass());
				cursor = Database.getInstance().rawQuery(query.getSql(), query.getArgs());
				while (cursor.moveToNext()) {
					JSONObject jsonNote = new JSONObject();
					jsonNote.put("Text", CursorHelper.getString(cursor, "TEXT", "0"));
					jsonNote.put("ModifiedDate", CursorHelper.getString(cursor, "MODIFIED", "0"));
					jsonNote.put("BelongsToId", CursorHelper.getString(cursor, "ENTITY_ID", "0"));
					notes.put(jsonNote);
				}
				cursor.close();
				json.put(notesTypeText, notes);
			}
			json.put(sectionName(entityType), syncItems);
		}
		json.put("Time", AppUtils.formatUtcNow());
		return json;
	}
	
	/**
	 * Created lazily by getInstance.
	 */
	private static SyncManager instance = null;
	
	/**
	 * Favourite state per cacheKey; consulted only while cacheEnabled is true.
	 */
	private final StateCache stateCache = new StateCache(500);
	/**
	 * Starts false. Until startSync or a finished sync calls setCacheEnabled(true), getState
	 * always reads the database and putCachedState stores nothing.
	 */
	private boolean cacheEnabled = false;
	/**
	 * Told about state, sort and reminder changes. As a set, it holds each listener once.
	 */
	private final HashSet favoriteListeners = new HashSet();
	/**
	 * Every callback here receives the result of every sync run.
	 */
	private final HashSet syncCallbacks = new HashSet();
	/**
	 * A list, so a listener added twice receives each summary list twice.
	 */
	private final Collection changeListeners = new ArrayList();
	/**
	 * Maps a base talk id to its non-deleted per-event upload objects. It is replaced on each
	 * buildUploadJson call and read by applySyncItems in the same run.
	 */
	private HashMap talkGroups;
	
	private SyncManager() {
	}
	
	/**
	 * Key is ENTITY_ID#ENTITY_TYPE. A cache hit needs ENTITY_TYPE to hold the same text as the
	 * EntityType.toString() used by cacheKey.
	 */
	private String entityKey(Cursor cursor) {
		return (CursorHelper.getString(cursor, "ENTITY_ID", "") + "#" + CursorHelper.getString(cursor, "ENTITY_TYPE", ""));
	}
	
	private String cacheKey(String id, Class entityClass) {
		return id + "#" + EntityType.fromClass(entityClass).toString();
	}
	
	/**
	 * On a cache miss or a disabled cache, reads the database without filling the cache.
	 * readDbState returns 0, never null, when nothing is stored.
	 */
	private Integer getState(String id, Class entityClass) {
		final Integer cached = cacheEnabled ? readCachedState(id, entityClass) : null;
		if (cached != null) return cached;
		return readDbState(id, entityClass);
	}
	
	/**
	 * Names the JSON array for a type in both the upload and the reply; getSyncTypes also matches
	 * configured names against it. Types outside the eight in exportTypes throw.
	 */
	private String sectionName(EntityType type) {
		String section = null;
		switch (type) {
		case COMPANY:
			section = "Exhibitors";
			break;
		case PRODUCT:
			section = "Products";
			break;
		case TALK:
            if (!TextUtils.isEmpty("")) {
                section = "Eventcalendar";
            }
            else {
                section = "Events";
            }
			break;
		case BRAND:
			section = "Brands";
			break;
		case PRESSINFO:
			section = "Pressinfos";
			break;
		case THEME:
			section = "Categories";
			break;
		case JOB:
			section = "Jobs";
			break;
		case LICENSE:
			section = "Licenses";
			break;
		default:
			throw new RuntimeException("Not supported exportType");
		}
		return section;
	}
	
	/**
	 * LICENSE returns null, so licence notes are neither uploaded nor applied.
	 */
	private String notesSectionName(EntityType type) {
		switch (type) {
		case COMPANY:
			return "ExhibitorNotes";
		case PRODUCT:
			return "ProductNotes";
		case TALK:
			return "EventNotes";
		case BRAND:
			return "BrandNotes";
		case PRESSINFO:
			return "PressinfoNotes";
		case THEME:
			return "CategoryNotes";
		case JOB:
			return "JobNotes";
		case LICENSE:
			return null;
		default:
			throw new RuntimeException("Not supported exportType");
		}
	}
	
	/**
	 * Lower-case label used in summary items; any class not listed gives null.
	 */
	private String typeName(Class entityClass) {
		if (Company.class.equals(entityClass)) return "company";
		if (Theme.class.equals(entityClass)) return "theme";
		if (Lecture.class.equals(entityClass)) return "lecture";
		if (ProductEntity.class.equals(entityClass)) return "product";
		if (Vehicle.class.equals(entityClass)) return "vehicle";
		if (Job.class.equals(entityClass)) return "job";
		if (Group.class.equals(entityClass)) return "license";
		if (BrandEntity.class.equals(entityClass)) return "brand";
		if (Bookmark.class.equals(entityClass)) return "bookmark";
		if (NewsItem.class.equals(entityClass)) return "info";
		if (Person.class.equals(entityClass)) return "person";
		if (FileItem.class.equals(entityClass)) return "download";
		if (BookInfo.class.equals(entityClass)) return "book";
		return null;
	}
	
	/**
	 * Appends an underscore and the id when an id is given, e.g. company and 7 give company_7.
	 * This keeps the per-root-id theme summaries distinct.
	 */
	private String typeNameWithId(Class entityClass, String entityId) {
		String base = typeName(entityClass);
		if (entityId != null) base += "_" + entityId;
		return base;
	}
	
	private Integer readCachedState(String id, Class entityClass) {
		return stateCache.get(cacheKey(id, entityClass));
	}
	
	/**
	 * Combines three columns into one bit set: FAV_STATE when positive, then the note and picture
	 * flags. A positive TEXT_STATE or PIC_STATE adds 0x10 or 0x20 to an existing state, but
	 * becomes the whole state when none was set yet. Example: FAV 4, TEXT 1, PIC 1 gives 4, then
	 * 20, then 52. FAV absent, TEXT 3, PIC 1 gives 3, then 35.
	 */
	private Integer readDbState(String id, Class entityClass) {
		SqlQuery query = FavouritesDb.buildFavStateQuery(id, entityClass);
		Cursor cursor = Database.getInstance().rawQuery(query.getSql(), query.getArgs());
		Integer state = 0;
		if (cursor != null) {
			if (cursor.moveToFirst()) {
				Integer favState = CursorHelper.getInteger(cursor, "FAV_STATE", -1);
				if (favState > 0) state = favState;
				Integer textState = CursorHelper.getInteger(cursor, "TEXT_STATE", -1);
				if (textState > 0) state = (state == 0? textState : (state | 0x10));
				Integer picState = CursorHelper.getInteger(cursor, "PIC_STATE", -1);
				if (picState > 0) state = (state == 0? picState : (state | 0x20));
			}
			cursor.close();
		}
		return state;
	}
	
	/**
	 * Configured web tours strings pick and order the sync types by case-insensitive section name;
	 * e.g. {"products", "Exhibitors"} gives PRODUCT then COMPANY. Unknown strings are skipped and
	 * a repeated string adds its type twice. With no configured strings the default list is used;
	 * when none of them match, the result is empty and only Time is uploaded.
	 */
	private EntityType[] getSyncTypes() {
		String[] exportTypes = EyeGuideCFApp.getInstance().getWebToursTypes();
		if (exportTypes != null && exportTypes.length > 0) {
			List etList = new ArrayList();
			for (String exportType : exportTypes) {
				EntityType[] exportTypes2 = SyncManager.exportTypes;
				for (EntityType et : exportTypes2) {
					if (sectionName(et).equalsIgnoreCase(exportType)) {
						etList.add(et);
						break;
					}
				}
			}
			return (EntityType[]) etList.toArray(new EntityType[etList.size()]);
		}
		return SyncManager.exportTypes;
	}
	
	/**
	 * Supplies the favourite talk list to buildSummary.
	 */
	private Repository createLoader() {
		return new FavouritesProvider();
	}
	
	/**
	 * Returns a singleton instance of this class
	 */
	public static SyncManager getInstance() {
		// Created on the first call and shared from then on.
		if (instance == null) {
			instance = new SyncManager();
		}
		return instance;
	}
	
	// favourite listeners
	
	public void removeChangeListener(ResultListener l) {
		changeListeners.remove(l);
	}
	
	public void removeListener(RequestCallback l) {
		if (favoriteListeners.contains(l)) favoriteListeners.remove(l);
	}
	
	/**
	 * Runs FavouritePicNoteQueries.upsertPicNote with the caption; setFavorite calls it when a
	 * picture is added.
	 */
	private void removeEntity(String id, Class entityClass, String caption) {
		SqlQuery query = FavouritesDb.FavouritePicNoteQueries.upsertPicNote(id, entityClass, caption);
		Database.getInstance().execWithArgs(query.getSql(), query.getArgs());
	}
	
	public void registerSyncCallback(ErrorCallback callback) {
		syncCallbacks.add(callback);
	}
	
	/**
	 * Calls each favourite listener synchronously, in the set's unspecified iteration order.
	 */
	private void notifyListeners(String id, Class entityClass, Integer state) {
		Iterator iter = favoriteListeners.iterator();
		while (iter.hasNext()) {
			((RequestCallback) iter.next()).onResponse(id, entityClass, state);
		}
	}
	
	/**
	 * Acts only on a real change. Turning the cache off empties it; turning it on reloads it from
	 * the database before the flag is set.
	 */
	private void setCacheEnabled(boolean enabled) {
		if (enabled != cacheEnabled) {
			if (!enabled) {
				stateCache.evictAll();
			}
			else loadAllStates();
			cacheEnabled = enabled;
		}
	}
	
	private void loadAllStates() {
		// collect favourite, note and picture states into the cache
		HashMap stateMap = new HashMap();
		// Three passes, each given 500 like the cache capacity. Favourite rows set the base state;
		// rows with non-empty note text add 0x10 (or give 16 alone); picture rows add 0x20 (or
		// give 32 alone). Example: a favourite with state 4, a note and a picture ends at 52.
		// Nothing enters the cache until all three passes are done.
		SqlQuery query = FavouritesDb.FavouriteQueries.selectByState(500);
		Cursor cursor = Database.getInstance().rawQuery(query.getSql(), query.getArgs());
		if (cursor != null) {
			while (cursor.moveToNext()) {
				stateMap.put(entityKey(cursor), CursorHelper.getInteger(cursor, "STATE", 0));
			}
			cursor.close();
		}
		query = FavouritesDb.FavouriteNoteQueries.selectNotesById(500);
		cursor = Database.getInstance().rawQuery(query.getSql(), query.getArgs());
		if (cursor != null) {
			while (cursor.moveToNext()) {
				// Empty note text does not count, matching setNote, which clears the flag when the
				// text is empty.
				if (TextUtils.isEmpty(CursorHelper.getString(cursor, "TEXT", ""))) continue;
				Integer state = (Integer) stateMap.get(entityKey(cursor));
				if (state != null) state = state | 0x10; else state = 16;
				stateMap.put(entityKey(cursor), state);
			}
			cursor.close();
		}
		query = FavouritesDb.FavouritePicNoteQueries.selectPicNotesDistinct(500, null);
		cursor = Database.getInstance().rawQuery(query.getSql(), query.getArgs());
		if (cursor != null) {
			while (cursor.moveToNext()) {
				Integer state = (Integer) stateMap.get(entityKey(cursor));
				if (state != null) state = state | 0x20; else state = 32;
				stateMap.put(entityKey(cursor), state);
			}
			cursor.close();
		}
		Iterator iter = stateMap.entrySet().iterator();
		while (iter.hasNext()) {
			Map.Entry entry = (Map.Entry) iter.next();
			String key = (String) entry.getKey();
			Integer state = (Integer) entry.getValue();
			stateCache.put(key, state);
		}
	}
	
	/**
	 * Takes a key already built by cacheKey, despite the parameter name. Does nothing while the
	 * cache is disabled.
	 */
	private void putCachedState(String id, Integer state) {
		if (cacheEnabled) {
			stateCache.put(id, state);
		}
	}
	
	private void insertState(String id, Class entityClass, String name, Integer state) {
		insertOrUpdateState(id, entityClass, name, state, null);
	}
	
	/**
	 * Tries an update first and inserts only when no row changed, so the same call serves both new
	 * and known entities.
	 */
	private void insertOrUpdateState(String id, Class entityClass, String name, Integer state, String modifiedDate) {
		SqlQuery query = FavouritesDb.FavouriteQueries.updateFavourite(id, entityClass, name, state, modifiedDate);
		long rowsaffected = Database.getInstance().update(query.getSql(), query.getArgs());
		if (rowsaffected <= 0) {
			query = FavouritesDb.FavouriteQueries.buildInsertFavourite(id, entityClass, name, state, modifiedDate);
			Database.getInstance().execWithArgs(query.getSql(), query.getArgs());
		}
	}
	
	/**
	 * Writes the database, then the cache, then tells the favourite listeners, and last rebuilds
	 * the summaries for the change listeners by running collectSyncItems on the calling thread.
	 */
	public void storeState(String id, Class entityClass, String name, Integer state) {
		insertState(id, entityClass, name, state);
		putCachedState(cacheKey(id, entityClass), state);
		notifyListeners(id, entityClass, state);
		notifyChangeListeners();
	}
	
	/**
	 * Because && binds tighter than ||, HTML entities are always adjusted, and talks only while
	 * reminders are off. A set bit 8 is swapped for bit 2, e.g. 12 becomes (12 & ~8) | 2 = 6; a
	 * state without bit 8 comes back unchanged.
	 */
	private Integer adjustState(Class entityClass, Integer state) {
		if (entityClass.equals(EntityType.HTML.getEntityClass()) || entityClass.equals(EntityType.TALK.getEntityClass()) && !isTalkRemindersEnabled()) {
			if ((state & 8) != 0) return (state & ~8) | 2; // omit completed state
		}
		return state;
	}
	
	/**
	 * Runs FavouriteNoteQueries.insertNote with the text; setNote passes the text even when it is
	 * empty.
	 */
	private void removeNote(String id, Class entityClass, String text) {
		SqlQuery query = FavouritesDb.FavouriteNoteQueries.insertNote(id, entityClass, text);
		Database.getInstance().execWithArgs(query.getSql(), query.getArgs());
	}
	// favourite listener
	
	public void addListener(RequestCallback l) {
		if (!favoriteListeners.contains(l)) {
			favoriteListeners.add(l);
		}
	}
	
	/**
	 * Same effect as registerSyncCallback.
	 */
	public void addSyncCallback(ErrorCallback callback) {
		syncCallbacks.add(callback);
	}

	public void removeSyncCallback(ErrorCallback callback) {
		syncCallbacks.remove(callback);
	}
	
	/**
	 * For each entity type, deletes the favourites rows selected by buildEntityQuery against that
	 * type's table and its ID column. A RuntimeException for one type is swallowed so the
	 * remaining types are still pruned.
	 */
	private void deleteOldEntries() {
		EntityType[] values = EntityType.values();
		boolean found = false;
		for (EntityType et : values) {
			try {
				String tableName = et.getTableName();
				SqlQuery oldDeleteQuery = FavouritesDb.FavouriteQueries.buildEntityQuery(et, tableName, "ID");
				int deletecount = Database.getInstance().delete(FavouritesDb.FavouriteQueries.getTableName(), oldDeleteQuery.getSql(), oldDeleteQuery.getArgs());
				if (deletecount > 0) {
					AppLog.logInfo("deleted " + deletecount + " old entries from " + tableName);
					found = true;
				}
			}
			catch (RuntimeException ignored) {
			}
		}
		if (!found) AppLog.logInfo("no old entries found");
	}
	
	/**
	 * Builds the summary list once and hands that same list to every change listener.
	 */
	private void notifyChangeListeners() {
		List items = collectSyncItems();
		for (Iterator iter = changeListeners.iterator(); iter.hasNext();) {
			ResultListener l = (ResultListener) iter.next();
			l.onListLoaded(items);
		}
	}

	/**
	 * Prunes the rows before enabling the cache, so the cache loads only rows that remain
	 * afterwards.
	 */
	public void startSync() {
		FavouritesDb.attachFavouriteDb();
		deleteOldEntries();
		setCacheEnabled(true);
	}
	
	/**
	 * Exports everything into a new temp directory named "export" plus the formatted current time,
	 * and returns the File that DataExporter produces.
	 */
	public File createExportZip(StatusListener statusListener) {
		String name = "export" + AppUtils.formatNow();
		File dir = new File(FileStorage.INSTANCE.getTempDir(), name);
		dir.mkdir();
		DataExporter exporter = new DataExporter();
		return exporter.exportAllArchive(dir, statusListener);
	}
	
	/**
	 * For each local contact, takes the first item with the same id. When isSameContact reports a
	 * difference, it stores that item's display title through updateNetworkerTitle. Every item
	 * must be a Contact. Nothing happens when getContacts returns null.
	 */
	public void applyServerItems(List items) {
		List contacts = AssignmentRepository.getContacts();
		if (contacts != null) {
			Iterator iter1 = contacts.iterator();
			while (iter1.hasNext()) {
				Contact contact = (Contact) iter1.next();
				Iterator iter2 = items.iterator();
				while (iter2.hasNext()) {
					Contact contact2 = (Contact) iter2.next();
					if (contact2.getId().equals(contact.getId())) {
						if (!contact2.isSameContact(contact)) {
							SqlQuery query = FavouritesDb.FavouriteQueries.updateNetworkerTitle(contact.getId(), contact2.getDisplayTitle());
							Database.getInstance().update(query.getSql(), query.getArgs());
						}
						break;
					}
				}
			}
		}
	}
	
	/**
	 * Gives the items consecutive S_ORDER values above the current maximum, inside one
	 * transaction; e.g. with MAX(S_ORDER) 9, three items get 10, 11 and 12.
	 */
	public void saveOrder(List items) {
		Database.getInstance().beginTransaction();
		String sql = new SqlBuilder().select().token("MAX(S_ORDER)+1").fromTable(FavouritesDb.FavouriteQueries.getTableName()).toString();
		Long offs = Database.getInstance().queryForLong(sql, null);
		for (int i = 0; i < items.size(); i++) {
			SqlQuery query = FavouritesDb.FavouriteQueries.updateOrder(((FlaggedEntity) items.get(i)).getKey(), 
				((FlaggedEntity) items.get(i)).getType(), offs.intValue() + i);
			Database.getInstance().update(query.getSql(), query.getArgs());
		}
		Database.getInstance().commitTransaction();
	}
	
	public Integer getStateOf(FlaggedEntity item) {
		return getStateById(item.getKey(), item.getType());
	}
	
	public File getExportFile() {
		return new File(FileStorage.INSTANCE.getTempDir(), "export.zip");
	}
	
	/**
	 * Builds one summary per non-private type. Themes with configured root ids get one summary per
	 * root id instead of an overall one. Downloads get an item whose second count is the
	 * DownloadsDatabase total. Books are left out.
	 */
	public List collectSyncItems() {
		ArrayList items = new ArrayList();
		for (EntityType et : EntityType.values()) {
			if (!et.isPrivateEntity()) {
				if (et == EntityType.THEME) {
					String[] rootIds = EyeGuideCFApp.getInstance().getFavoriteRootIds();
					if (rootIds != null) {
						for (String rootId : rootIds) {
							DatedItem result = buildSummary(et.getEntityClass(), rootId);
							if (result != null) items.add(result);
						}
						continue;
					}
				}
				else if (et == EntityType.DOWNLOAD) {
					int count = (int) DownloadsDatabase.getInstance().countDownloads();
					items.add(new DatedItem(0, count, typeName(et.getEntityClass()), null));
					continue;
				}
				else if (et == EntityType.BOOK) continue;
				DatedItem result = buildSummary(et.getEntityClass(), null);
				if (result != null) items.add(result);
			}
		}
		return items;
	}
	
	/**
	 * Counts for one type, optionally limited to one root id; returns null only when the counts
	 * query returns no cursor.
	 */
	public DatedItem buildSummary(Class entityClass, String entityId) {
		Cursor cursor = null;
		SqlQuery query = FavouritesDb.FavouriteQueries.buildCountsQuery(entityClass, entityId);
		cursor = Database.getInstance().rawQuery(query.getSql(), query.getArgs());
		if (cursor != null) {
			cursor.moveToFirst();
			int checkCount = 0;
			int complCount = 0;
			Date nextTalkDate = null;
			// Talks are counted from the loaded favourite list, not the query. A talk is checked
			// when it is upcoming, all-day today or running now; every other talk counts as
			// completed. Example: 5 talks with 2 upcoming and 1 running give checkCount 3 and
			// complCount 2.
			if (EntityType.TALK.getEntityClass().equals(entityClass)) {
				List talks = createLoader().load(ViewMode.LIST);
				Date now = new Date();
				Calendar nowCal = Calendar.getInstance();
				nowCal.setTime(now);
				Calendar cal = Calendar.getInstance();
				int count = talks.size();
				Iterator iter = talks.iterator();
				while (iter.hasNext()) {
					Lecture lecture = (Lecture) iter.next();
					cal.setTime(lecture.getBeginDate());
					// Reads as: begins after now, or (same year and day of year as now and
					// all-day), or (already begun and not yet ended).
					if (lecture.getBeginDate().after(now) || cal.get(Calendar.YEAR) == nowCal.get(Calendar.YEAR) 
							&& cal.get(Calendar.DAY_OF_YEAR) == nowCal.get(Calendar.DAY_OF_YEAR) && lecture.isAllDay()||
									lecture.getBeginDate().before(now) && lecture.getEndDate().after(now)) {
						checkCount++;
						// For all-day talks the candidate date becomes 23:59 on the begin day;
						// other talks keep their begin time.
						if (lecture.isAllDay()) {
							cal.set(Calendar.HOUR_OF_DAY, 23);
							cal.set(Calendar.MINUTE, 59);
						}
						// The first matching talk sets nextTalkDate. A later talk replaces it when
						// that talk's end date is before the current value, and what gets stored
						// is the later talk's candidate date.
						if (nextTalkDate == null) nextTalkDate = cal.getTime();
						else if (lecture.getEndDate().before(nextTalkDate)) nextTalkDate = cal.getTime(); 
					}
				}
				complCount = count - checkCount;
			}
			else {
				checkCount = CursorHelper.getInteger(cursor, "CHECK_CNT", 0);
				complCount = CursorHelper.getInteger(cursor, "COMPL_CNT", 0);
			}
			// Private contacts and HTML entities report everything as completed: the checked count
			// moves to complCount and checkCount becomes 0.
			if (EntityType.PRIVATE_CONTACT.getEntityClass().equals(entityClass) || EntityType.HTML.getEntityClass().equals(entityClass)) {
				complCount = checkCount;
				checkCount = 0;
			}
			// Person totals also add the LookupPerson and Contact summaries for the same entity
			// id.
			if (EntityType.PERSON.getEntityClass().equals(entityClass)) {
				DatedItem extraItems = buildSummary(LookupPerson.class, entityId);
				checkCount += extraItems.getCount().intValue();
				complCount += extraItems.getComplCount().intValue();
				extraItems = buildSummary(Contact.class, entityId);
				checkCount += extraItems.getCount().intValue();
				complCount += extraItems.getComplCount().intValue();
			}
			DatedItem result = new DatedItem(checkCount, complCount, typeNameWithId(entityClass, entityId), nextTalkDate);
			cursor.close();
			return result;
		}
		return null;
	}
	
	/**
	 * Defaults to 15; the unit comes from getReminderType.
	 */
	public int getReminderAmount() {
		return EyeGuideCFApp.getInstance().getIntPref("talk_reminders_amount", 15);
	}
	
	/**
	 * Stored as getValue() and read back through fromOrdinal, with MINUTES_BEFORE as the default.
	 */
	public ReminderType getReminderType() {
		int position = EyeGuideCFApp.getInstance().getIntPref("talk_reminders_type", ReminderType.MINUTES_BEFORE.getValue());
		return ReminderType.fromOrdinal(position);
	}
	
	/**
	 * Inserts an empty event from now to now, deletes it, and returns its id plus 1. Returns -1
	 * when the insert fails or the id is not numeric; Long.parseLong throws NumberFormatException
	 * on null as well. Through insertCalendarEvent, this also runs setState for the probe id as a
	 * PrivateTalk.
	 */
	public long nextCalendarId() {
		String result = insertCalendarEvent("", new Date(), new Date());
		Long id = null;
		try {
			id = Long.parseLong(result);
		}
		catch (NumberFormatException ignored) {
		}
		if (id != null) {
			deleteCalendarEvent(id.longValue());
			return id.longValue() + 1;
		}
		return -1;
	}
	
	/**
	 * Returns the FILE column of each picture row for the entity; the array is empty when there
	 * are no rows or no cursor.
	 */
	public String[] getFileNames(String entityId, Class entityClass) {
		SqlQuery query = FavouritesDb.FavouritePicNoteQueries.selectPicNoteFile(entityId, entityClass);
		Cursor cursor = Database.getInstance().rawQuery(query.getSql(), query.getArgs());
		ArrayList<String> filelist = new ArrayList<String>();
		if (cursor != null) {
			while (cursor.moveToNext()) {
				filelist.add(CursorHelper.getString(cursor, "FILE", ""));
			}
			cursor.close();
		}
		String[] files = new String[filelist.size()];
		filelist.toArray(files);
		return files;
	}
	
	/**
	 * Checks every stored picture path (selectPicNotes with -1) and keeps only the files present
	 * on disk.
	 */
	public List getExistingFiles() {
		ArrayList files = new ArrayList();
		SqlQuery query = FavouritesDb.FavouritePicNoteQueries.selectPicNotes(-1);
		Cursor cursor = Database.getInstance().rawQuery(query.getSql(), query.getArgs());
		if (cursor != null) {
			while (cursor.moveToNext()) {
				File file = new File(CursorHelper.getString(cursor, "FILE", ""));
				if (file.exists()) {
					files.add(file);
				}
			}
			cursor.close();
		}
		return files;
	}
	
	/**
	 * Builds the person from the stored JSON. When that carries a lookup id and READ_CONTACTS is
	 * granted, the device contact replaces it. Invalid JSON gives null. If neither the lookup URI
	 * nor the LOOKUP_KEY query finds the contact, the JSON-based person is returned with its
	 * lookup id cleared.
	 */
	public LookupPerson loadContact(String networkerId, String networkerData) {
		LookupPerson person;
		String lookupId;
		try {
			JSONObject jsonData = new JSONObject(networkerData);
			person = new LookupPerson(networkerId, jsonData);
			lookupId = person.getLookupId();
			if (TextUtils.isEmpty(lookupId) || !PermissionHelper.hasReadContacts(EyeGuideCFApp.getInstance().getApplicationContext())) {
				return person;
			}
		} catch (JSONException e) {
			AppLog.logUnknownThrowable(e);
			return null;
		}
		ContentResolver cr = EyeGuideCFApp.getInstance().getContentResolver();
		Cursor cursor = cr.query(Uri.withAppendedPath(ContactsContract.Contacts.CONTENT_LOOKUP_URI, lookupId), null, null, null, null);
		LookupPerson found = readContact(networkerId, lookupId, cr, cursor);
		if (found == null) {
			// Fallback query on the LOOKUP_KEY column; a hit here is logged at error level.
			cursor = cr.query(ContactsContract.Contacts.CONTENT_URI, null, ContactsContract.Contacts.LOOKUP_KEY + " = ?", new String[] { lookupId }, null);
			found = readContact(networkerId, lookupId, cr, cursor);
			if (found != null) AppLog.logError("alternative lookup is working");
		}
		if (found == null) {
			person.setLookupId(null);
			return person;
		}
		return found;
	}
	
	/**
	 * Runs separate phone, email, name, organization, address and note queries for each row. Each
	 * row overwrites the result, so the last row wins; an empty cursor gives null. Closes the
	 * passed cursor itself.
	 */
	public LookupPerson readContact(String networkerId, String lookupId, ContentResolver cr, Cursor cursor) {
		LookupPerson person = null;
		while (cursor.moveToNext()) {
			// Query and loop for every phone number of the contact
			String contact_id = cursor.getString(cursor.getColumnIndex(ContactsContract.Contacts._ID));
			String phoneNumber = null;
			String mobilePhone = null;
			String fullname = cursor.getString(cursor.getColumnIndex(ContactsContract.Contacts.DISPLAY_NAME));
			String photouriLarge = cursor.getString(cursor.getColumnIndex(ContactsContract.Contacts.PHOTO_URI)); 
			if (Integer.parseInt(cursor.getString(cursor.getColumnIndex(ContactsContract.Contacts.HAS_PHONE_NUMBER))) > 0) {
				Cursor phones = cr.query(ContactsContract.CommonDataKinds.Phone.CONTENT_URI, null, ContactsContract.CommonDataKinds.Phone.CONTACT_ID + " = ?", 
					new String[] { contact_id }, null);
				while (phones.moveToNext()) {
					int type = phones.getInt(phones.getColumnIndex(ContactsContract.CommonDataKinds.Phone.TYPE));
					String number = phones.getString(phones.getColumnIndex(ContactsContract.CommonDataKinds.Phone.NUMBER));
					// Mobile and work-mobile numbers go to mobilePhone, and the last one wins. A
					// work number always becomes phoneNumber; other types fill it only while it is
					// still empty, so a work number found later replaces a home number found
					// first.
					if (type == ContactsContract.CommonDataKinds.Phone.TYPE_MOBILE || type == ContactsContract.CommonDataKinds.Phone.TYPE_WORK_MOBILE) mobilePhone = number;
					else if (type == ContactsContract.CommonDataKinds.Phone.TYPE_WORK || TextUtils.isEmpty(phoneNumber)) phoneNumber = number;
				}
				phones.close();
			}
			Cursor emails = null;
			emails = cr.query(Email.CONTENT_URI, null, Email.CONTACT_ID + " = ?", new String[] { contact_id }, null);
			String emailAddress = null;
			// Only the first email row is used, whatever its type.
			if (emails.moveToNext()) {
				emailAddress = emails.getString(emails.getColumnIndex(Email.DATA));
			}
			emails.close();
			String firstName = null, lastName = null;
			Cursor nameCur = cr.query(Data.CONTENT_URI, null, 
				Data.CONTACT_ID + " = ? AND " + Data.MIMETYPE + " = ?", 
				new String[] { contact_id, StructuredName.CONTENT_ITEM_TYPE }, null);
			if (nameCur.moveToNext()) {
				firstName = nameCur.getString(nameCur.getColumnIndex(StructuredName.GIVEN_NAME));
				lastName = nameCur.getString(nameCur.getColumnIndex(StructuredName.FAMILY_NAME));
			}
			nameCur.close();
			String organization = null, title = null;
			Cursor orgCur = cr.query(Data.CONTENT_URI, null, 
				Data.CONTACT_ID + " = ? AND " + Data.MIMETYPE + " = ?", 
				new String[] { contact_id, Organization.CONTENT_ITEM_TYPE }, null);
			if (orgCur.moveToNext()) {
				organization = orgCur.getString(orgCur.getColumnIndex(Organization.COMPANY));
				title = orgCur.getString(orgCur.getColumnIndex(Organization.TITLE));
			}
			orgCur.close();
			String street = null, postcode = null, city = null, country = null;
			Cursor addrCur = cr.query(StructuredPostal.CONTENT_URI, null, 
				StructuredPostal.CONTACT_ID + " = ?", 
				new String[] { contact_id }, null);
			while (addrCur.moveToNext()) {
				// Only the first work address is taken; without one, all four address fields stay
				// null.
				if (addrCur.getInt(addrCur.getColumnIndex(StructuredPostal.TYPE)) == StructuredPostal.TYPE_WORK) {
					street = addrCur.getString(addrCur.getColumnIndex(StructuredPostal.STREET));
					postcode = addrCur.getString(addrCur.getColumnIndex(StructuredPostal.POSTCODE));
					city = addrCur.getString(addrCur.getColumnIndex(StructuredPostal.CITY));
					country = addrCur.getString(addrCur.getColumnIndex(StructuredPostal.COUNTRY));
					break;
				}
			}
			addrCur.close();
			Bitmap photo = null;
			String url = null;
			Cursor notes = null;
			notes = cr.query(Data.CONTENT_URI, null, Data.CONTACT_ID + " = ? AND " + Data.MIMETYPE + " = ?", 
				new String[] { contact_id, Note.CONTENT_ITEM_TYPE }, null);
			// The first note's text is what setPhotoUrl receives below.
			if (notes.moveToNext()) url = notes.getString(notes.getColumnIndex(Note.NOTE));
			notes.close();
			// If the photo cannot be opened or read, the stack trace is printed and photo stays
			// null.
			if (photouriLarge != null) {
				try { 
					photo = MediaStore.Images.Media.getBitmap(EyeGuideCFApp.getInstance().getContentResolver(), Uri.parse(photouriLarge));
				} catch (FileNotFoundException e) {
					e.printStackTrace();
				} catch (IOException e) {
					e.printStackTrace();
				}
			}
			person = new LookupPerson(networkerId);
			person.setFullName(fullname);
			person.setFirstName(firstName);
			person.setLastName(lastName);
			person.setOrganization(organization);
			person.setPosition(title);
			person.setEmail(emailAddress);
			person.setPhone(phoneNumber);
			person.setMobilePhone(mobilePhone);
			person.setStreet(street);
			person.setPostalCode(postcode);
			person.setCity(city);
			person.setCountry(country);
			person.setPhotoUrl(url);
			person.setPhoto(photo);
			person.setLookupId(lookupId);
		}		
		cursor.close();
		return person;
	}
	
	/**
	 * Loads the detail view of one private talk through a new FavouritesProvider.
	 */
	public PrivateTalk getPrivateTalk(String id) {
		FavouritesProvider prov = new FavouritesProvider();
		return (PrivateTalk) prov.loadFavourite(ViewMode.DETAIL, EntityType.PRIVATE_TALK, id);
	}
	
	/**
	 * Reads the preference fav_sort_ plus the type. When it is unset: companies sort by hall and
	 * booth; talks use CUSTOM; products use hall and booth only when product booth sort is
	 * enabled; persons use S_ORDER_NUMERICS_FIRST; everything else is MANUAL. A value that makes
	 * LoadFlag.parse throw falls back to MANUAL.
	 */
	public LoadFlag getFavSort(Class entityClass) {
		EntityType entityType = EntityType.fromClass(entityClass);
		String favSort = EyeGuideCFApp.getInstance().getStringPrefOrDefault("fav_sort_" + entityType.toString(), null);
		if (TextUtils.isEmpty(favSort)) {
			if (entityClass == Company.class) {
				return LoadFlag.HALL_AND_BOOTH;
			}
			else if (entityClass == Lecture.class) {
				return LoadFlag.CUSTOM;
			}
			else if (entityClass == ProductEntity.class && EyeGuideCFApp.getInstance().isProductBoothSortEnabled()) {
				return LoadFlag.HALL_AND_BOOTH;
			}
			else if (entityClass == Person.class) {
				return LoadFlag.S_ORDER_NUMERICS_FIRST;
			}
			return LoadFlag.MANUAL;
		}
		try {
			return LoadFlag.parse(favSort, LoadFlag.HALL_AND_BOOTH);
		}
		catch (Exception e) {
			AppLog.logSourceError(SyncManager.class, e);
			return LoadFlag.MANUAL;
		}
	}
	
	/**
	 * Returns the note text from the first row, or an empty string when there is none.
	 */
	public String getNote(String id, Class entityClass) {
		SqlQuery query = FavouritesDb.FavouriteNoteQueries.selectNoteByEntity(id, entityClass);
		Cursor cursor = Database.getInstance().rawQuery(query.getSql(), query.getArgs());
		String noteText = "";
		if (cursor != null) {
			if (cursor.moveToFirst()) {
				noteText = CursorHelper.getString(cursor, "TEXT", "");
			}
			cursor.close();
		}
		return noteText;
	}
	
	public Integer getStateById(String id, Class entityClass) {
		return getState(id, entityClass);
	}
	
	/**
	 * Runs the selectByType statements for Contact and then Appointment with the cache off. Then
	 * it reloads the cache and refreshes the change listeners. Any exception is only logged.
	 */
	public void resetSyncState() {
		try {
			setCacheEnabled(false);
			SqlQuery query = FavouritesDb.FavouriteQueries.selectByType(Contact.class);
			Database.getInstance().execWithArgs(query.getSql(), query.getArgs());
			query = FavouritesDb.FavouriteQueries.selectByType(Appointment.class);
			Database.getInstance().execWithArgs(query.getSql(), query.getArgs());
			setCacheEnabled(true);
            notifyChangeListeners();
		}
		catch (Exception e) {
			AppLog.logUnknownThrowable(e);
		}
	}
	
	/**
	 * Records an added picture by setting 0x20 on the current state: 0 becomes 32 and 4 becomes
	 * 36. Only favourite listeners are told, not change listeners. Analytics run only while the
	 * cache is enabled, and their failures are logged.
	 */
	public Integer setFavorite(String id, Class entityClass, String name, String caption) {
		Integer stateOld = getState(id, entityClass);
		Integer state = (stateOld != 0? (stateOld | 0x20) : 32);
		removeEntity(id, entityClass, caption);
		putCachedState(cacheKey(id, entityClass), state);
		if (cacheEnabled) 
			try {
				AnalyticsTracker.getInstance().trackPhotoAdded(entityClass, id, name);
			}
			catch (Exception e) {
				AppLog.logUnknownThrowable(e);
			}
		notifyListeners(id, entityClass, state);
		return state;
	}
	
	/**
	 * Deletes one picture row and returns the files still attached. When none remain, 0x20 is
	 * cleared from the current state (36 becomes 4) and the listeners are told.
	 */
	public String[] removePicture(String id, Class entityClass, String name, String file) {
		SqlQuery query = FavouritesDb.FavouritePicNoteQueries.deletePicNote(id, entityClass, file);
		Database.getInstance().execWithArgs(query.getSql(), query.getArgs());
		String[] files = getFileNames(id, entityClass);
		if (cacheEnabled) 
			try {
				AnalyticsTracker.getInstance().trackPhotoDeleted(entityClass, id, name);
			}
			catch (Exception e) {
				AppLog.logUnknownThrowable(e);
			}
		// clear the picture flag once no picture is left
		if (files == null || files.length == 0) {
			Integer state = getStateById(id, entityClass) & ~0x20;
			putCachedState(cacheKey(id, entityClass), state);
			notifyListeners(id, entityClass, state);
		}
		return files;
	}
	
	/**
	 * Defaults to enabled when never set.
	 */
	public boolean isTalkRemindersEnabled() {
		return EyeGuideCFApp.getInstance().getBooleanPrefOrDefault("talk_reminders", Boolean.TRUE);
	}
	
	/**
	 * Reads switchToPressVersion, which doInBackground sets only on the first sync that reports
	 * Press.
	 */
	public boolean isPressVersion() {
		return EyeGuideCFApp.getInstance().getStringPrefOrDefault("switchToPressVersion", "false").equalsIgnoreCase("true");
	}
	
	/**
	 * Like createExportZip, but DataExporter exports only the table identified by tableResId.
	 */
	public File createExportZipByType(int tableResId, StatusListener statusListener) {
		String name = "export" + AppUtils.formatNow();
		File dir = new File(FileStorage.INSTANCE.getTempDir(), name);
		dir.mkdir();
		DataExporter exporter = new DataExporter();
		return exporter.exportArchive(dir, tableResId, statusListener);
	}
	
	/**
	 * Inserts the event with eventStatus 1 (confirmed) into the primary calendar, or into calendar
	 * 1 when none is found, using the default time zone. On success it advances the PrivateTalk
	 * state of the new row id through setState and returns that id, which is the last segment of
	 * the returned Uri. Returns null when the insert fails.
	 */
	public String insertCalendarEvent(String title, Date fromTime, Date toTime) {
		ContentResolver cr = EyeGuideCFApp.getInstance().getContentResolver();
		ContentValues values = new ContentValues();
		IntentFactory.CalendarInfo location = IntentFactory.findPrimaryCalendar(EyeGuideCFApp.getInstance().getApplicationContext());
		values.put("calendar_id", (location != null? location.getId() : "1"));
		values.put("dtstart", Long.valueOf(fromTime.getTime()));
		values.put("dtend", Long.valueOf(toTime.getTime()));
		values.put("title", title);
		values.put("eventStatus", 1);
		values.put("eventTimezone", Calendar.getInstance().getTimeZone().getID());
		Uri uri = cr.insert(CalendarContract.Events.CONTENT_URI, values);
		if (uri != null) {
			String id = uri.getLastPathSegment();
			setState(id, PrivateTalk.class, title);
			return id;
		}
		return null;
	}
	
	/**
	 * Reads one calendar event into a PrivateTalk; returns null when the event is missing or
	 * marked deleted. name is first parsed as JSON for companyId, with a parse error logged and
	 * companyId left null, and is then reused for the event title.
	 */
	public PrivateTalk getCalendarEvent(String bookmarkId, String name) {
		PrivateTalk talk = null;
		String companyId = null;
		if (name != null && !TextUtils.isEmpty(name)) {
			try {
				JSONObject json = new JSONObject(name);
				companyId = json.getString("companyId");
			} catch (JSONException e) {
				AppLog.logUnknownThrowable(e);
			}
		}
		ContentResolver cr = EyeGuideCFApp.getInstance().getContentResolver();
		String[] projection = new String[] { "dtstart", "dtend", "deleted", "title", "_id", "eventLocation", "allDay" };
		Cursor cursor = cr.query(CalendarContract.Events.CONTENT_URI, projection, "_id = ?", new String[] { bookmarkId }, null);
		if (cursor != null) {
			if (cursor.moveToFirst()) {
				if (!CursorHelper.getBoolean(cursor, "deleted", false)) {
					String id = CursorHelper.getString(cursor, "_id", "");
					name = CursorHelper.getString(cursor, "title", "");
					Long startTime = CursorHelper.getLong(cursor, "dtstart", Long.MIN_VALUE);
					Long endTime = CursorHelper.getLong(cursor, "dtend", Long.MIN_VALUE);
					Boolean allDay = CursorHelper.getBoolean(cursor, "allDay", false);
					String location = CursorHelper.getString(cursor, "eventLocation", "");
					String fromVal = null, toVal = null;
					// All-day events use 00:00 of the start date for both from and to; the stored
					// end time is ignored.
					if (allDay) {
						Calendar cal = Calendar.getInstance();
						cal.setTime(new Date(startTime));
						cal.set(Calendar.HOUR_OF_DAY, 0);
						cal.set(Calendar.MINUTE, 0);
						fromVal = AppUtils.formatDateTime(cal.getTime());
						toVal = fromVal;
					}
					else {
						fromVal = AppUtils.formatDateTime(new Date(startTime));
						toVal = AppUtils.formatDateTime(new Date(endTime));
					}
					talk = new PrivateTalk(id, name, fromVal, toVal, location, companyId);
				}
			}
			cursor.close();
		}
		return talk;
	}
	
	/**
	 * url1 becomes SyncTask's serverUrl and url2 its apiPath. The callback is registered before
	 * the task starts so it receives the result.
	 */
	public void syncWithData(String url1, String url2, ErrorCallback callback) {
		syncCallbacks.add(callback);
		EyeGuideCFApp.getInstance().executeTask(new SyncTask(url1, url2, callback));
	}
	
	/**
	 * Returns DataExporter's summary text.
	 */
	public String getServerUrl() {
		DataExporter exporter = new DataExporter();
		return exporter.buildSummaryText();
	}
	
	/**
	 * Uses SyncTask's OAuth token request path.
	 */
	public void syncWithRequest(AccessToken req, ErrorCallback callback) {
		syncCallbacks.add(callback);
		EyeGuideCFApp.getInstance().executeTask(new SyncTask(req , callback));
	}

	/**
	 * url becomes SyncTask's fullUrl.
	 */
	public void syncWithToken(String url, ErrorCallback callback) {
		syncCallbacks.add(callback);
		EyeGuideCFApp.getInstance().executeTask(new SyncTask(url, callback));
	}
	
	/**
	 * An invisible entity returns 0 with nothing written; otherwise the state is advanced and the
	 * change is tracked, with tracking failures only logged.
	 */
	public Integer saveAppointment(FlaggedEntity entity) {
		if (!entity.isVisible()) return 0;
		Integer newState = setState(entity.getKey(), entity.getType(), entity.getDisplayTitle());
		try {
			AnalyticsTracker.getInstance().trackFavoriteChange(entity, newState);
		}
		catch (Exception e) {
			AppLog.logUnknownThrowable(e);
		}
		return newState;
	}
	
	public void addChangeListener(ResultListener listener) {
		changeListeners.add(listener);
	}
	
	/**
	 * Sets or clears 0x10 according to the note text. Non-empty text turns 4 into 20 and 0 into
	 * 16. Empty text turns 20 into 4, but when the flag is not set the old state comes back with
	 * nothing written. Analytics run only while the cache is enabled.
	 */
	public Integer setNote(String id, Class entityClass, String name, String noteText) {
		Integer stateOld = getState(id, entityClass);
		Integer state;
		boolean deleteNote = TextUtils.isEmpty(noteText);
		if (deleteNote) {
			if ((stateOld & 0x10) != 0) state = stateOld & ~0x10; else return stateOld;
		}
		else {
			state = (stateOld != 0? (stateOld | 0x10) : 16); 
		}
		removeNote(id, entityClass, noteText);
		putCachedState(cacheKey(id, entityClass), state);
		if (cacheEnabled)
			try {
				AnalyticsTracker.getInstance().trackNoteEdit(entityClass, id, name);
			}
			catch (Exception e) {
				AppLog.logUnknownThrowable(e);
			}
		notifyListeners(id, entityClass, state);
		return state;
	}
	
	/**
	 * Advances the state with BitUtils.nextFlagState and applies adjustState, then storeState
	 * stores and broadcasts it.
	 */
	public Integer setState(String id, Class entityClass, String name) {
		Integer stateOld = getState(id, entityClass);
		Integer state = adjustState(entityClass, BitUtils.nextFlagState(stateOld));
		storeState(id, entityClass, name, state);
		return state;
	}
	
	/**
	 * Stores the enum name, which getFavSort parses back, and then calls onSortChanged on every
	 * favourite listener.
	 */
	public void setFavSort(Class entityClass, LoadFlag entitySort) {
		EntityType entityType = EntityType.fromClass(entityClass);
		EyeGuideCFApp.getInstance().setStringPref("fav_sort_" + entityType.toString(), entitySort.name());
		Iterator iter = favoriteListeners.iterator();
		while (iter.hasNext()) {
			((RequestCallback) iter.next()).onSortChanged();
		}
	}
	
	/**
	 * Counts all rows of the type's table. THEME falls through to the PERSON check, so themes need
	 * both theme and person favourites enabled. Types without a case are counted like the listed
	 * ones.
	 */
	public boolean hasEntries(Class entityClass) {
		EntityType type = EntityType.fromClass(entityClass);
		SqlBuilder sqlBuilder = new SqlBuilder().select().countAll().from();
		switch (type) {
		case COMPANY:
		case TALK:
		case PRODUCT:
		case BRAND:
		case PRESSINFO:
		case JOB:
			break;
		case THEME:
			if (!FeatureConfig.isThemeFavoritesEnabled()) return false;
			// falls through to the person check
		case PERSON:
			if (!FeatureConfig.isPersonFavoritesEnabled()) return false;
			break;
		}
		sqlBuilder.token(type.getTableName());
		long count = Database.getInstance().queryForLong(sqlBuilder.toString(), null);
		return count > 0;
	}
	
	/**
	 * Both values go through one editor with apply, which writes asynchronously; then every
	 * favourite listener gets onFinish.
	 */
	public void setReminderSettings(ReminderType reminderType, int reminderAmount) {
		SharedPreferences prefs = EyeGuideCFApp.getInstance().getPrefs();
		prefs.edit().putInt("talk_reminders_type", reminderType.getValue())
			.putInt("talk_reminders_amount", reminderAmount).apply();
		Iterator iter = favoriteListeners.iterator();
		while (iter.hasNext()) {
			((RequestCallback) iter.next()).onFinish();
		}
	}
	
	/**
	 * Writes and notifies only when the value actually changes.
	 */
	public void setTalkReminders(boolean enabled) {
		final boolean isEnabled = isTalkRemindersEnabled();
		if (enabled != isEnabled) {
			EyeGuideCFApp.getInstance().setBooleanPref("talk_reminders", enabled);
			Iterator iter = favoriteListeners.iterator();
			while (iter.hasNext()) {
				((RequestCallback) iter.next()).onFinish();
			}
		}
	}
	
	/**
	 * Deletes the calendar event row with the given id.
	 */
	public void deleteCalendarEvent(long id) {
		Uri uri = ContentUris.withAppendedId(CalendarContract.Events.CONTENT_URI, id);
		EyeGuideCFApp.getInstance().getContentResolver().delete(uri, null, null);
	}
}

/*
 * Talks to an event registration web service over HTTP and keeps an in-memory cache from event id
 * to RegistrationState. register and unregister POST a JSON body with the event id and the Android
 * device id; on success, applyStatus parses the "status" field into the cache and then passes the
 * raw response to the caller's callback. fetchAllStatuses GETs the status of every event for this
 * device and replaces the whole cache, but skips the request when the cache is non-empty and was
 * filled less than five minutes ago. getRegistration only reads the cache, and every request path
 * starts from buildUrl, returning early when no base URL is configured.
 */
package app.reservation;

import okhttp3.MediaType;
import okhttp3.Request;
import okhttp3.RequestBody;

import android.content.Context;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.SystemClock;
import android.provider.Settings;
import android.text.TextUtils;

import app.featureconfig.AppLog;
import app.net.HttpRequestTask;
import app.net.ResponseCallback;

import de.teldatix.android.eyeguidecf.EyeGuideCFApp;
import de.teldatix.android.eyeguidecf.FileStorage;

import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.locks.ReentrantLock;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * API to register and unregister for app events, fetch current status of events.
 */
public abstract class ReservationManager {

	/**
	 * Built from the server's status text after upper-casing, so "green" maps to GREEN; any other
	 * text makes valueOf throw IllegalArgumentException.
	 */
	public enum ReservationStatus {
		GREEN, YELLOW, RED;
	}

	/**
	 * Held while applyStatus and the fetchAllStatuses callbacks create, fill or clear statusCache.
	 */
	private static ReentrantLock cacheLock = new ReentrantLock();
	/**
	 * Raw map from event id to RegistrationState; it is null until the first successful response
	 * creates it.
	 */
	private static Map statusCache;
	/**
	 * Uptime in milliseconds of the last fully parsed refresh; 0 means no refresh has succeeded
	 * yet.
	 */
	private static long lastUpdateTime = 0;
	/**
	 * Five minutes, which is 300000 ms, compared against uptime differences in fetchAllStatuses.
	 */
	private static final long UPDATE_INTERVAL_MS = TimeUnit.MINUTES.toMillis(5);

	public static void register(final Context context, boolean showDialog, final ResponseCallback callback,
			final String eventId, String firstName, String lastName, String email, String organization) {

		// When no base URL is configured, the method returns without sending anything and without
		// calling the callback.
		final String url = buildUrl("register");
		if (TextUtils.isEmpty(url)) {
			return;
		}

		// A JSONException here is only logged, so the request still goes out with the fields added
		// before the failure.
		JSONObject json = new JSONObject();
		try {
			json.put("event_id", eventId);
			json.put("device_id", getDeviceId(context));

			if (!TextUtils.isEmpty(firstName)) {
				json.put("first_name", firstName);
			}

			if (!TextUtils.isEmpty(lastName)) {
				json.put("last_name", lastName);
			}

			if (!TextUtils.isEmpty(email)) {
				json.put("email", email);
			}

			if (!TextUtils.isEmpty(organization)) {
				json.put("organization", organization);
			}
		} catch (JSONException e) {
			AppLog.logUnknownThrowable(e);
		}

		// Wraps the caller's callback. A body containing an "error" object becomes onHttpError
		// with that object's code and message; any other body is cached as registered=true before
		// being forwarded.
		ResponseCallback registerCallback = new ResponseCallback() {
			@Override
			public void onResponse(String response) {
				try {
					JSONObject responseJson = new JSONObject(response);
					if (responseJson.has("error")) {
						JSONObject errorJson = responseJson.getJSONObject("error");
						onHttpError(errorJson.optInt("code"), errorJson.optString("message"));
					} else {
						applyStatus(eventId, response, callback, true);
					}
				} catch (Exception e) {
					// Parse failures, including a missing "status" field, are routed to onError
					// and reach the caller.
					onError(e);
				}
			}

			@Override
			public void onError(Exception e) {
				AppLog.logThrowable(ReservationManager.class, e);
				callback.onError(e);
			}

			@Override
			public void onHttpError(int code, String message) {
				AppLog.logInfo(code + " " + message);
				callback.onHttpError(code, message);
			}
		};

		Uri.Builder uriBuilder = Uri.parse(url).buildUpon();
		// Only register adds the language query parameter; unregister and the status calls do not
		// send it.
		uriBuilder.appendQueryParameter("lang", FileStorage.INSTANCE.getLanguageCode());

		String newUrl = uriBuilder.build().toString();
		RequestBody body = RequestBody.create(MediaType.parse("application/json"), json.toString());
		final Request request = new Request.Builder().url(newUrl).post(body).build();

		// execute() uses AsyncTask's default serial executor, whereas the status requests below
		// run on THREAD_POOL_EXECUTOR.
		new HttpRequestTask(context, showDialog, request, registerCallback).execute();
	}

	// Note that this returns cached registrationstate. Use requestStatus for live values.
	public static RegistrationState getRegistration(String eventId) {
		// Returns null when no response has been cached yet or the event id is unknown.
		RegistrationState reg = null;
		if (statusCache != null) {
			reg = (RegistrationState) statusCache.get(eventId);
		}
		return reg;
	}

	private static String buildUrl(String path) {
		// Reads the base URL from the app's URL config, substitutes the app name base, and appends
		// the path as is. For example, a base ending in /api/ gives .../api/status.
		String url = EyeGuideCFApp.getInstance().getUrlConfig().getString("event_registration_url", "");
		if (TextUtils.isEmpty(url)) {
			AppLog.logInfo("Reservation Provider base url empty");
			return null;
		}

		url = url.replace("$(APP_NAME_BASE)", EyeGuideCFApp.getInstance().appNameBase);

		return url + path;
	}

	private static String getDeviceId(Context context) {
		// ANDROID_ID identifies this device to the server in every request.
		String id = Settings.Secure.getString(context.getContentResolver(), Settings.Secure.ANDROID_ID);
		AppLog.logInfo("deviceId " + id);
		return id;
	}

	/**
	 * Sends a one-off status query without touching the cache and passes the raw response to the
	 * callback. It returns the running task, or null when no base URL is configured.
	 */
	public static AsyncTask requestStatus(Context context, boolean showDialog, ResponseCallback callback,
			String eventId, boolean useDeviceId) {

		String url = buildUrl("status");
		if (TextUtils.isEmpty(url)) {
			return null;
		}

		// Each optional query parameter is added with a fresh Uri.Builder, so either one, both or
		// neither can appear.
		if (!TextUtils.isEmpty(eventId)) {
			Uri.Builder uriBuilder = Uri.parse(url).buildUpon();
			uriBuilder.appendQueryParameter("event_id", eventId);
			url = uriBuilder.build().toString();
		}

		if (useDeviceId) {
			Uri.Builder uriBuilder = Uri.parse(url).buildUpon();
			uriBuilder.appendQueryParameter("device_id", getDeviceId(context));
			url = uriBuilder.build().toString();
		}

		final Request request = new Request.Builder().url(url).get().build();
		return new HttpRequestTask(context, showDialog, request, callback).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
	}

	public static void unregister(final Context context, boolean showDialog, final ResponseCallback callback,
			final String eventId) {
		final String url = buildUrl("unregister");
		if (TextUtils.isEmpty(url)) {
			return;
		}

		JSONObject json = new JSONObject();
		try {
			json.put("event_id", eventId);
			json.put("device_id", getDeviceId(context));
		} catch (JSONException e) {
			AppLog.logUnknownThrowable(e);
		}

		ResponseCallback unregisterCallback = new ResponseCallback() {
			@Override
			public void onResponse(String response) {
				try {
					JSONObject responseJson = new JSONObject(response);
					if (responseJson.has("error")) {
						JSONObject errorJson = responseJson.getJSONObject("error");
						onHttpError(errorJson.optInt("code"), errorJson.optString("message"));
					} else {
						// Same handling as in register, but the cached entry is marked
						// registered=false.
						applyStatus(eventId, response, callback, false);
					}
				} catch (Exception e) {
					onError(e);
				}
			}

			@Override
			public void onError(Exception e) {
				AppLog.logThrowable(ReservationManager.class, e);
				callback.onError(e);
			}

			@Override
			public void onHttpError(int code, String message) {
				AppLog.logInfo(code + " " + message);
				callback.onHttpError(code, message);
			}
		};

		RequestBody body = RequestBody.create(MediaType.parse("application/json"), json.toString());
		Request request = new Request.Builder().url(url).post(body).build();
		new HttpRequestTask(context, showDialog, request, unregisterCallback).execute();
	}

	/**
	 * If the event already has an entry, it is updated in place; otherwise a new one is stored.
	 * The timestamp is set after the lock is released, and the original JSON string is forwarded
	 * unchanged.
	 */
	private static void applyStatus(String eventId, String jsonString, ResponseCallback callback, boolean registered)
			throws JSONException {
		JSONObject json = new JSONObject(jsonString);
		String statusString = json.getString("status");
		statusString = statusString.toUpperCase();

		cacheLock.lock();
		if (statusCache == null) {
			statusCache = new HashMap();
		}

		RegistrationState reg = (RegistrationState) statusCache.get(eventId);
		ReservationStatus status = ReservationStatus.valueOf(statusString);
		if (reg == null) {
			reg = new RegistrationState(eventId, status, registered);
			statusCache.put(eventId, reg);
		} else {
			reg.setRegistered(registered);
			reg.setStatus(status);
		}

		cacheLock.unlock();

		reg.setTimestamp(SystemClock.uptimeMillis());
		callback.onResponse(jsonString);
	}

	/**
	 * Update status of all registered and unregistered events.
	 */
	public static AsyncTask refreshStatus(final Context context) {
		// Uses no callback, respects the five-minute interval and shows no progress dialog.
		return refreshStatusWithCallback(context, null);
	}

	public static AsyncTask refreshStatusWithCallback(final Context context, ResponseCallback callback) {
		return fetchAllStatuses(context, callback, false, false);
	}

	/**
	 * ignoreInterval=true forces a request even when the cache is fresh.
	 */
	public static AsyncTask fetchAllStatuses(final Context context, final ResponseCallback callback, final boolean ignoreInterval, boolean showProgressDialog) {
		final String url = buildUrl("status");
		if (TextUtils.isEmpty(url)) {
			return null;
		}

		AppLog.logInfo("update Reservation status start");
		long currentTime = SystemClock.uptimeMillis();
		long diff = currentTime - lastUpdateTime;
		// For example, with the last refresh at uptime 1000000 and now at 1120000, diff is 120000,
		// which is below 300000, so null is returned when the cache is non-empty. A null or empty
		// cache always triggers a fetch.
		if (!ignoreInterval && statusCache != null && !statusCache.isEmpty() && diff < UPDATE_INTERVAL_MS) {
			AppLog.logInfo("time since last update not enough diff " + diff);
			return null;
		}

		Uri.Builder uriBuilder = Uri.parse(url).buildUpon();
		uriBuilder.appendQueryParameter("device_id", getDeviceId(context));
		String newUrl = uriBuilder.build().toString();

		ResponseCallback onAllStatusesCallback = new ResponseCallback() {
			@Override
			public void onResponse(String jsonString) {
				try {
					cacheLock.lock();

					// The response must be a JSON array of objects with event_id and status; a
					// missing "registered" field reads as false through optBoolean.
					JSONArray json = new JSONArray(jsonString);
					if (statusCache == null) {
						statusCache = new HashMap(json.length());
					} else {
						// The cache is cleared before refilling, so events absent from the
						// response disappear from it.
						statusCache.clear();
					}

					long now = SystemClock.uptimeMillis();
					for (int i = 0; i < json.length(); i++) {
						JSONObject eventJson = json.getJSONObject(i);

						String eventId = eventJson.getString("event_id");
						String eventStatusString = eventJson.getString("status");
						ReservationStatus eventStatus = ReservationStatus.valueOf(eventStatusString.toUpperCase());
						boolean registered = eventJson.optBoolean("registered");

						RegistrationState reg = new RegistrationState(eventId, eventStatus, registered);
						reg.setTimestamp(now);
						statusCache.put(eventId, reg);
					}

					// Updated only after every item parsed, so a failed parse leaves the interval
					// check open.
					lastUpdateTime = now;
					if (callback != null) {
						callback.onResponse(jsonString);
					}
				} catch (Exception e) {
					// onError runs while this thread still holds the lock. ReentrantLock lets it
					// lock again, and the finally block releases the outer hold.
					onError(e);
				} finally {
					cacheLock.unlock();
				}
			}

			@Override
			public void onError(Exception e) {
				AppLog.logThrowable(ReservationManager.class, e);
				// Clearing the cache on failure lets the next fetchAllStatuses call bypass the
				// interval check, because that check needs a non-empty cache.
				cacheLock.lock();
				if (statusCache != null) {
					statusCache.clear();
				}
				cacheLock.unlock();
				if (callback != null) {
					callback.onError(e);
				}
			}

			@Override
			public void onHttpError(int code, String message) {
				cacheLock.lock();
				if (statusCache != null) {
					statusCache.clear();
				}
				cacheLock.unlock();
				if (callback != null) {
					callback.onHttpError(code, message);
				}
			}
		};

		Request request = new Request.Builder().url(newUrl).get().build();

		// Logged before the request runs, since the task executes asynchronously.
		AppLog.logInfo("update Reservation status end");
		return new HttpRequestTask(context, showProgressDialog, request, onAllStatusesCallback).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
	}
}

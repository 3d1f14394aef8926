/*
 * Builds the matchmaking endpoint URLs, signs requests with a device Authorization header and
 * starts cached GET tasks for the API subclasses. It also keeps the signed-in user in the static
 * currentUser field. getCurrentUser fills that field lazily from a JSON string in the default
 * shared preferences, and clearSession empties it again. isConfirmed and isGuest read only the
 * field, so they see a stored user only after getCurrentUser has run.
 */
package api;

import app.contacts.ContactFilters;
import app.contacts.UserProfile;
import app.featureconfig.AppLog;
import app.net.CachedRequestTask;
import app.net.ResponseCallback;

import de.teldatix.android.eyeguidecf.EyeGuideCFApp;

import matchmaking.MatchmakingManager;

import android.content.Context;
import android.os.AsyncTask;
import android.provider.Settings;
import android.text.TextUtils;

import androidx.preference.PreferenceManager;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;

import okhttp3.Request;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public abstract class ApiBase {

    public static void clearSession() {
        // Both the stored JSON and the cached object must go, because getCurrentUser returns the
        // cache first and otherwise rebuilds it from this entry.
        PreferenceManager.getDefaultSharedPreferences(EyeGuideCFApp.getInstance()).edit()
                .remove(getPreferenceKey()).apply();
        currentUser = null;
        MatchmakingManager.getInstance().reset();
    }

    public static String getMatchmakingUrl() {
        // An absent setting yields an empty base, so URLs would be just the path; every occurrence
        // of the name placeholder is replaced.
        String configUrl = EyeGuideCFApp.getInstance().getUrlConfig().getString("matchmaking_url", "");
        return configUrl.replace("$(APP_NAME_BASE)", EyeGuideCFApp.getInstance().appNameBase);
    }

    static String buildUrl(Context context, String path, final String me) {
        // The user id becomes the only query parameter, so callers append more with '&' or
        // Uri.Builder: path "appointment/getAppointments" and id "42" give the base followed by
        // "appointment/getAppointments?me=42".
        return buildEndpoint(path) + "?me=" + me;
    }

    static String buildEndpoint(String path) {
        return getMatchmakingUrl()
                + path;
    }

    static String getPreferenceKey() {
        // The key depends on the configured version: version "3" stores under "MMD3", and a user
        // saved under another version is not found.
        String prefId = EyeGuideCFApp.getInstance().getWebToursConfigPlist().getString("matchMakingVersion", "");
        return "MMD" + prefId;
    }

    public static UserProfile getCurrentUser(Context context) {
        if (currentUser != null) {
            return currentUser;
        }
        // The stored JSON is read only when the cache is empty; no entry means no user, and null
        // is returned.
        String userInfoStr = PreferenceManager.getDefaultSharedPreferences(context).getString(getPreferenceKey(), null);
        if (userInfoStr != null) {
            try {
                JSONObject userInfo = new JSONObject(userInfoStr);
                currentUser = new UserProfile();
                // Keys read with getString are required. A missing one throws JSONException, which
                // is logged, and currentUser is returned holding only the fields set before it.
                // optString keys fall back to an empty string.
                currentUser.setId(userInfo.getString("id"));
                currentUser.setFullName(userInfo.getString("fullName"));
                currentUser.setSalutation(userInfo.getString("title"));
                currentUser.setFirstName(userInfo.getString("firstName"));
                currentUser.setLastName(userInfo.getString("lastName"));
                currentUser.setEmail(userInfo.getString("email"));
                currentUser.setOrganization(userInfo.getString("organization"));
                currentUser.setPhone(userInfo.getString("tel"));
                currentUser.setWeb(userInfo.getString("web"));
                currentUser.setLinkedin(userInfo.optString("linkedin"));
                currentUser.setTwitter(userInfo.optString("twitter"));
                currentUser.setInstagram(userInfo.optString("instagram"));
                currentUser.setFacebook(userInfo.optString("facebook"));
                currentUser.setPosition(userInfo.getString("position"));
                currentUser.setImage(userInfo.optString("photo"));
                currentUser.setHeadline(userInfo.optString("headline"));
                currentUser.lastChanged = userInfo.getLong("lastChanged");
                currentUser.active = userInfo.getBoolean("confirmed");
                currentUser.registrationCompleted = userInfo.optBoolean("registration_completed", false);
                JSONObject themesJson = userInfo.getJSONObject("themes");
                currentUser.themes = parseThemes(themesJson);
                // The field is only overwritten when the key exists, so the UserProfile default
                // holds otherwise.
                if (userInfo.has("video_chat_enabled")) {
                    currentUser.videoChatEnabled = userInfo.optBoolean("video_chat_enabled");
                }
                currentUser.setEmailNotificationsDisabled(userInfo.optBoolean("email_notifications_disabled", false));
            } catch (JSONException e) {
                AppLog.logUnknownThrowable(e);
            }
            return currentUser;
        }
        return null;
    }

    /**
     * Each theme is either an object of per-key lists or a plain list used as default.
     */
    public static HashMap parseThemes(JSONObject themesJson) {
        // For example, {"talks": ["A","B"]} maps "talks" to filters whose default is [A, B]. An
        // object value copies only the lists under ContactFilters.getFilterKeys(). Any other value
        // type still gets an empty ContactFilters entry.
        try {
            Iterator<String> keys = themesJson.keys();
            HashMap<String, ContactFilters> result = new HashMap();
            while (keys.hasNext()) {
                String key = keys.next();
                ContactFilters filters = new ContactFilters();
                Object value = themesJson.get(key);
                if (value instanceof JSONObject) {
                    for (String recipientKey : (Collection<String>) ContactFilters.getFilterKeys()) {
                        JSONArray themeNames = ((JSONObject) value).optJSONArray(recipientKey);
                        if (themeNames != null) {
                            List<String> recipientList = new ArrayList<>();
                            for (int i = 0; i < themeNames.length(); i++) {
                                recipientList.add(themeNames.getString(i));
                            }
                            filters.putList(recipientKey, recipientList);
                        }
                    }
                } else if (value instanceof JSONArray) {
                    List<String> recipientList = new ArrayList<>();
                    JSONArray themeList = (JSONArray) value;
                    for (int i = 0; i < themeList.length(); i++) {
                        recipientList.add(themeList.getString(i));
                    }
                    filters.setDefault(recipientList);
                }
                result.put(key, filters);
            }
            return result;
        } catch (Throwable t) {
            // JSON errors leave unchecked, so no checked exception appears in the signature.
            throw sneakyThrow(t);
        }
    }

    public static boolean isConfirmed() {
        return currentUser != null && currentUser.active;
    }

    public static boolean isGuest() {
        // A missing cache counts as guest, as does a profile whose id is null or empty.
        return currentUser == null || TextUtils.isEmpty(currentUser.getId());
    }

    /**
     * Rethrows a checked exception without declaring it.
     */
    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
        // The cast to a type variable is erased, so the checked exception is thrown unchanged. The
        // return type only lets callers write throw sneakyThrow(t).
        throw (T) thrown;
    }

    public interface ResultCallback {

        void onResult(int resultCode, boolean silentFailure);
    }

    public enum ChatType {
        PRIVATE, GROUP
    }

    protected static class RequestBuilder extends Request.Builder {

        public RequestBuilder() {
            super();
        }

        public RequestBuilder withDeviceAuth(Context context) {
            // addHeader appends, so calling this twice sends two Authorization headers.
            addHeader("Authorization", "Device " + Settings.Secure.getString(context.getContentResolver(), Settings.Secure.ANDROID_ID));
            return this;
        }
    }

    protected static AsyncTask executeCachedTask(Context context, String url, boolean showSpinner, ResponseCallback callback, boolean readFromCache, boolean processInParallel) {
        final Request request = new RequestBuilder().withDeviceAuth(context).url(url).get().build();
        final CachedRequestTask task = new CachedRequestTask(context, showSpinner, request, callback, readFromCache);

        // THREAD_POOL_EXECUTOR runs the task alongside others, while execute() queues it behind
        // tasks started the same way.
        if (processInParallel) {
            return task.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
        } else {
            return task.execute();
        }
    }

    protected static UserProfile currentUser;
}

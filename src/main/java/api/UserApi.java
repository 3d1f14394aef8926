/*
 * Provides static client calls for the user-facing server endpoints: hiding and unhiding users,
 * device-token registration, excluding recommendations, deleting, fetching, messaging, match
 * search, registration, OAuth login and email matching, plus storing the profile locally. Each
 * call builds an OkHttp Request with device auth and a URL from buildUrl or buildEndpoint. It then
 * hands the request to an HttpRequestTask or CachedRequestTask, which runs it asynchronously and
 * reports through a ResponseCallback. The static currentUser is replaced by saveProfile and read
 * by excludeRecommendation and hasTag. Match filters flow from FilterState through
 * buildFilterJson, and theme selections flow from ContactFilters maps through themesToJson, into
 * JSON bodies.
 */
package api;

import okhttp3.FormBody;
import okhttp3.MediaType;
import okhttp3.MultipartBody;
import okhttp3.Request;
import okhttp3.RequestBody;

import app.contacts.ContactFilters;
import app.contacts.UserProfile;
import app.entity.Theme;
import app.entity.ThemeQuery;
import app.featureconfig.AppLog;
import app.featureconfig.FeatureConfig;
import app.filter.ToggleFilter;
import app.model.ColumnFilter;
import app.model.ViewMode;
import app.net.CachedRequestTask;
import app.net.HttpRequestTask;
import app.net.ResponseCallback;
import app.filter.FilterState;
import app.util.ApiHelper;
import app.util.ReceiverBridge;

import de.teldatix.android.eyeguidecf.EyeGuideCFApp;
import de.teldatix.android.eyeguidecf.FileStorage;

import ezvcard.VCard;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.provider.Settings;
import android.text.TextUtils;

import androidx.preference.PreferenceManager;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Declared abstract and holding only static members, so it is used as a namespace of calls rather
 * than instantiated directly.
 */
public abstract class UserApi extends ApiBase {

    /**
     * fetchMatches maps each value except MMSortDefault to a server sort field; MMSortDefault
     * sends no sort key, so the server's own ordering applies.
     */
    public enum SortOrder {
        MMSortDefault,
        MMSortMatch,
        MMSortAlpha,
        MMSortActivity,
        MMSortCreated
    }

    /**
     * Posts an empty body to user/hide with the other user passed as the user_id query parameter,
     * showing progress while the task runs.
     */
    public static void hideUser(final Context c, final String me, final String other, final ResponseCallback callback) {
        Request request = userRequest(c, "user/hide", me, other);

        new HttpRequestTask(c, true, request, callback).execute();
    }

    /**
     * Same request shape as hideUser, aimed at user/unhide.
     */
    public static void unhideUser(final Context c, final String me, final String other, final ResponseCallback callback) {
        Request request = userRequest(c, "user/unhide", me, other);

        new HttpRequestTask(c, true, request, callback).execute();
    }

    /**
     * Sends the token as a JSON body {"deviceToken": ...} without a progress indicator.
     */
    public static void registerDeviceToken(final Context c, final String me, final ResponseCallback callback, final String deviceToken) {
        JSONObject json = new JSONObject();
        try {
            json.put("deviceToken", deviceToken);
        } catch (JSONException e) {
            // A JSONException is rethrown unchecked, so it reaches the caller instead of only
            // being logged.
            throw new RuntimeException(e);
        }


        // A null query means buildRequest appends nothing beyond the URL from buildUrl.
        final Request request = buildRequest(c, "user/device", me, null, RequestBody.create(MediaType.parse("application/json"), json.toString()));

        new HttpRequestTask(c, false, request, callback).execute();
    }

    /**
     * Recommendation ausschließen.
     *
     * @param c                 Kontext
     * @param callback          Callback
     * @param me                aktueller Benutzer
     * @param other             auszuschließender Benutzer
     */
    public static void excludeRecommendation(final Context c, final ResponseCallback callback, final String me, final String other) {
        // The server call uses the same user_id query shape as hide and unhide.
        Request request = userRequest(c, "user/exclude-recommendation", me, other);

        final String fOther = other;

        // Only a successful response touches local state; errors and HTTP errors are forwarded
        // unchanged to the caller's callback.
        new HttpRequestTask(c, true, request, new ResponseCallback() {
            @Override
            public void onResponse(String response) {
                // When no profile is loaded, the local update is skipped, but the response is
                // still passed on.
                if (currentUser != null) {
                    currentUser.removeAppointment(fOther);
                }

                callback.onResponse(response);
            }

            @Override
            public void onError(Exception e) {
                callback.onError(e);
            }

            @Override
            public void onHttpError(int statusCode, String response) {
                callback.onHttpError(statusCode, response);
            }
        }).execute();
    }

    /**
     * all takes precedence over last: with both true only all=1 is sent, and with both false
     * neither flag is added.
     */
    public static void deleteUser(final Context c, final String me, final boolean all, final boolean last, final ApiBase.ResultCallback callback) {
        String endpoint = buildUrl(c, "user/delete", me);
        if (all) {
            // Appended with '&' after the query that buildUrl produces, like the other extra
            // parameters in this class.
            endpoint += "&all=1";
        } else if (last) {
            endpoint += "&last=1";
        }

        Request request = new RequestBuilder()
                .withDeviceAuth(c)
                .url( endpoint )
                .get().build();

        new HttpRequestTask(c, true, request, new ResponseCallback() {
            @Override
            public void onResponse( String response ) {
                // The response body is read as the remaining count; a body that is not a plain
                // integer makes parseInt throw inside the callback.
                int count = Integer.parseInt( response );
                // The session is kept only when deleting the last item left something behind. For
                // example, last=true with count=2 keeps it, last=true with count=0 clears it, and
                // last=false clears it whatever the count.
                if( count == 0 || !last ) {
                    clearSession();
                }

                callback.onResult( count , last);
            }

            // Failures never reach the caller's callback; the user sees a default error instead.
            @Override
            public void onError(Exception e) {
                ApiHelper.showDefaultError(c);
            }

            @Override
            public void onHttpError(int statusCode, String response) {
                // A 403 shows the access-denied message; any other status shows the default error.
                if( statusCode == 403 ) {
                    ApiHelper.showAccessDenied();
                }
                else {
                    ApiHelper.showDefaultError(c);
                }
            }
        }).execute();
    }

    /**
     * Sends a GET to the user endpoint with the requested id in the user query parameter.
     */
    public static void fetchUser(final Context c, final boolean showProgress, final ResponseCallback callback, final String me, final String matchId) {
        final Request request = new RequestBuilder()
                .withDeviceAuth(c)
                .url(buildUrl(c, "user", me) + "&user=" + matchId)
                .get().build();

        // Uses the thread pool executor, so this fetch can run alongside other AsyncTasks instead
        // of waiting in the default serial queue.
        new HttpRequestTask(c, showProgress, request, callback).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
    }

    /**
     * Posts the text as the form field message to the contact endpoint, with the recipient in the
     * contact query parameter.
     */
    public static void sendMessage( Context c, ResponseCallback callback, String me, String matchId, String message ) {
        RequestBody formData = new FormBody.Builder()
                .add("message", message)
                .build();

        final Request request = new RequestBuilder()
                .withDeviceAuth(c)
                .url(buildUrl(c, "contact", me) + "&contact=" + matchId)
                .post(formData)
                .build();

        new HttpRequestTask(c, true, request, callback).execute();
    }

    /**
     * Returns the started task so the caller keeps a handle to it. The body starts from
     * buildFilterJson and gains search, paging and sort fields.
     */
    public static AsyncTask fetchMatches(Context c, ResponseCallback callback, UserProfile user, FilterState filters,
                                    boolean searchThemes, String searchQuery, boolean unreadOnly,
                                    boolean showHidden, int page, SortOrder sort) {
        JSONObject json = buildFilterJson(filters);

        try {
            // The language code is sent with every match query.
            json.put("lang", FileStorage.INSTANCE.getLanguageCode());

            // put replaces the "themes" object that buildFilterJson created, so theme search uses
            // the user's own theme selections instead of the filter selections.
            if (searchThemes) {
                JSONObject themes = themesToJson(user.themes);
                json.put("themes", themes);
            }

            // A blank or whitespace-only query is left out; a non-blank query is sent untrimmed.
            if (searchQuery != null && !searchQuery.trim().isEmpty()) {
                json.put("search", searchQuery);
            }

            // Only a true value is written, so an absent key rather than false means no
            // restriction; showHidden below follows the same rule.
            if (unreadOnly) {
                json.put("unread", unreadOnly);
            }

            // Page is always sent, including zero.
            json.put("page", page);

            String sortBy = null;
            // For example, MMSortAlpha yields "sort":"lastName", while MMSortDefault falls to
            // default and adds no key.
            switch (sort) {
                case MMSortMatch:
                    sortBy = "pc";
                    break;
                case MMSortAlpha:
                    sortBy = "lastName";
                    break;
                case MMSortActivity:
                    sortBy = "updated_at";
                    break;
                case MMSortCreated:
                    sortBy = "created_at";
                    break;
                default:
                    sortBy = null;
            }
            if( sortBy != null ) {
                json.put("sort", sortBy);
            }

            if (showHidden) {
                json.put("showHidden", showHidden);
            }
        } catch (JSONException e) {
            // A JSON failure is logged and the request is still sent with whatever fields were
            // added before it.
            AppLog.logUnknownThrowable(e);
        }

        RequestBody body = RequestBody.create(MediaType.parse("application/json"), json.toString());
        AppLog.logInfo(json.toString());

        Request request = new RequestBuilder()
                .withDeviceAuth(c)
                .url(buildUrl(c, "matches", user.getId()))
                .method("POST", body)
                .build();

        // Runs without a progress indicator.
        return new CachedRequestTask(c, false, request, callback, false).execute();
    }

    /**
     * The result always has a "themes" object, empty when filters is null. Each checked toggle
     * other than onlySuitable adds a top-level true flag.
     */
    private static JSONObject buildFilterJson(FilterState filters) {
        JSONObject json = new JSONObject();

        JSONObject themes = new JSONObject();

        try {
            // The themes object is inserted before it is filled; later puts into it show up in
            // json because the same object is referenced.
            json.put("themes", themes);

            // filters can be null, then only the empty themes object is sent
            if (filters != null) {
                // filters and types are in separate lists, type at index 0 applies to filter theme at index 0
                String[] themeIds = FeatureConfig.getMatchMakingThemes();
                // filterIds and filterTypes come from the feature configuration; filterTypes is
                // indexed in parallel with whichever id list is used below.
                String[] filterIds = FeatureConfig.getMatchMakingFilterThemes();
                String[] filterTypes = FeatureConfig.getMatchMakingFilterTypes();

                // Stays null when there are no filter entries, which disables the operator
                // replacement further down.
                String matchOperator = null;
                List<Theme> displayedMmThemes;

                // the match operator is taken from the first filter entry
                ArrayList entries = filters.getEntries();
                if (entries != null && entries.size() > 0) {
                    // Entries are raw Map.Entry objects whose values are ColumnFilter; the first
                    // entry's value is the match operator.
                    matchOperator = ((ColumnFilter) ((Map.Entry) entries.get(0)).getValue()).getValue();
                }

                // When filter themes are configured, they replace the match-making themes both for
                // loading and for the index lookup, so pos lines up with filterTypes.
                if (filterIds != null && filterIds.length > 0) {
                    displayedMmThemes = new ThemeQuery(Arrays.asList(filterIds)).load(ViewMode.LIST);

                    themeIds = filterIds;
                }
                else {
                    displayedMmThemes = new ThemeQuery(Arrays.asList(themeIds)).load(ViewMode.LIST);
                }

                for( int i = 0; i < displayedMmThemes.size(); i++ ) {
                    Theme t = displayedMmThemes.get( i );
                    // The case-insensitive position of the theme id in the active id list; -1 when
                    // absent, which leaves operator null.
                    int pos = indexOfIgnoreCase(themeIds, t.getId());
                    String operator = null;

                    // Guards against a filterTypes array shorter than the id list; positions past
                    // its end get no operator.
                    if (filterTypes != null && pos >= 0 && filterTypes.length > pos) {
                        operator = filterTypes[pos];
                    }

                    // typed filter themes use the opposite of the match operator
                    if (!TextUtils.isEmpty(operator) && matchOperator != null) {
                        // A configured type only marks the theme here: its text is replaced by the
                        // opposite of the match operator. With no match operator, the configured
                        // type is sent unchanged.
                        operator = ContactFilters.opposite(matchOperator);
                    }

                    // Selections are looked up by the theme title, but the JSON entry is keyed by
                    // the theme id.
                    Collection<String> selectedValues = filters.getValues(t.getTitle());

                    // Themes with no selected values are left out of the request entirely.
                    if (selectedValues != null && selectedValues.size() > 0) {
                        JSONArray values = new JSONArray();
                        for (String val : selectedValues) {
                            values.put(val);
                        }

                        // Without an operator the values go in as a bare array, e.g.
                        // "t1":["a","b"]; with one they are nested, e.g. "t1":{"op":["a","b"]}.
                        if (TextUtils.isEmpty(operator)) {
                            themes.put(t.getId(), values);
                        }
                        else {
                            JSONObject themeOperator = new JSONObject();
                            themeOperator.put(operator, values);
                            themes.put(t.getId(), themeOperator);
                        }
                    }
                }

                for (ToggleFilter toggle : filters.getToggles()) {
                    // Unchecked toggles are omitted; the onlySuitable toggle, compared ignoring
                    // case, is never sent as a flag.
                    if (toggle.isChecked() && !"onlySuitable".equalsIgnoreCase(toggle.getId())) {
                        json.put(toggle.getId(), true);
                    }
                }
            }
        } catch (JSONException e) {
            // On failure, the partly built object is still returned.
            AppLog.logUnknownThrowable(e);
        }
        return json;
    }

    /**
     * Wraps the output of themesToJson under a single "themes" key.
     */
    public static JSONObject wrapThemes(HashMap<String, ContactFilters> themesFilters) {
        JSONObject json = new JSONObject();
        try {
            json.put("themes", themesToJson(themesFilters));
        } catch (JSONException e) {
            AppLog.logUnknownThrowable(e);
        }
        return json;
    }

    /**
     * For each theme id, it walks every key from ContactFilters.getFilterKeys and writes that
     * key's selected values. The map must not be null; registerUser passes an empty map when there
     * is no user.
     */
    public static JSONObject themesToJson(HashMap<String, ContactFilters> themesFilters) {
        JSONObject themes = new JSONObject();
        try {
            for( String themeId : themesFilters.keySet() ) {
                JSONObject operators = new JSONObject();
                for (String filterKey : (Collection<String>) ContactFilters.getFilterKeys()) {
                    // The filter is looked up again for each key; it must be present for every id
                    // in keySet.
                    ContactFilters filter = themesFilters.get(themeId);
                    List<String> selectedValues = filter.getList(filterKey);
                    // Keys with no list are skipped, but an empty list is still written as an
                    // empty array.
                    if (selectedValues == null) {
                        continue;
                    }
                    JSONArray values = new JSONArray();
                    for (String val : selectedValues) {
                        values.put(val);
                    }
                    // values without an operator key are put directly under the theme
                    if (TextUtils.isEmpty(filterKey)) {
                        // put replaces, so if both an empty key and operator keys carry values for
                        // one theme, whichever is written last, in getFilterKeys order, wins.
                        themes.put(themeId, values);
                        continue;
                    }
                    // The same operators object is stored again on each key and accumulates all
                    // operator keys of this theme.
                    operators.put(filterKey, values);
                    themes.put(themeId, operators);
                }
            }
        } catch (JSONException e) {
            AppLog.logUnknownThrowable(e);
        }
        return themes;
    }

    /**
     * Linear scan that returns the first case-insensitive match, or -1 when there is none; needle
     * must not be null.
     */
    private static int indexOfIgnoreCase(String[] haystack, String needle) {
        for (int i = 0; i < haystack.length; i++) {
            if (needle.equalsIgnoreCase(haystack[i])) {
                return i;
            }
        }

        return -1;
    }

    /**
     * Sends a GET to the user endpoint with lastChanged set to the given timestamp.
     */
    public static void syncSince(Context c, ResponseCallback callback, String me, long timestamp) {
        final Request request = new RequestBuilder()
                .withDeviceAuth(c)
                .url(buildUrl(c, "user", me) + "&lastChanged=" + timestamp)
                .get().build();

        new HttpRequestTask(c, true, request, callback).execute();
    }

    /**
     * Builds a multipart MIXED registration. With a null user, themes are empty and the me,
     * video_chat_allowed, email_notifications_disabled and registration_completed parts are all
     * omitted.
     */
    public static void registerUser(Context c, boolean showProgress, UserProfile user, ResponseCallback callback, VCard vcard, String deviceToken, boolean confirmed) {
        HashMap<String, ContactFilters> themes = new HashMap<>();

        if (user != null) {
            themes = user.themes;
        }

        String androidId;
        // The platform's per-device ANDROID_ID identifies this installation to the server.
        androidId = Settings.Secure.getString( c.getContentResolver(), Settings.Secure.ANDROID_ID);

        final MediaType VCARD = MediaType.parse("text/vcard");
        // Serializes the vCard as text/vcard; vcard must not be null.
        RequestBody vcardParams = RequestBody.create(VCARD, vcard.write());

        // An empty or null token falls back to the registration id from ReceiverBridge; if that is
        // also null, the part is sent as an empty string.
        if (TextUtils.isEmpty(deviceToken)) {
            deviceToken = ReceiverBridge.getRegistrationId();
        }

        MultipartBody.Builder multipartBuilder = new MultipartBody.Builder().setType(MultipartBody.MIXED);


        // me is sent only when the profile already has a non-empty id.
        if( user != null && !TextUtils.isEmpty(user.getId()) ) {
            multipartBuilder.addFormDataPart("me", user.getId());
        }
        // The string concatenation turns a null device id into the text "null".
        // video_chat_supported follows the demo-mode flag rather than the user's setting.
        multipartBuilder
                .addFormDataPart("lang", FileStorage.INSTANCE.getLanguageCode())
                .addFormDataPart("device", "" + androidId)
                .addFormDataPart("deviceToken", deviceToken == null ? "" : deviceToken)
                .addFormDataPart("platform", "android")
                .addFormDataPart("video_chat_supported", FeatureConfig.isDemoMode() ? "1" : "0")
                .addFormDataPart("themes", themesToJson(themes).toString())
                .addFormDataPart("vcf", "me.vcf", vcardParams)
        ;

        // videoChatEnabled is a Boolean; null means unset, and then the part is omitted.
        if (user != null && user.videoChatEnabled != null) {
            multipartBuilder.addFormDataPart("video_chat_allowed", user.videoChatEnabled ? "1" : "0");
        }

        if (user != null && FeatureConfig.isMatchMakingDisableEmailsEnabled()) {
            multipartBuilder.addFormDataPart("email_notifications_disabled", user.isEmailNotificationsDisabled() ? "1" : "0");
        }

        Map<String, String> mmQuestions = FeatureConfig.getMatchmakingQuestions();
        // registration_completed is reported only when matchmaking questions are configured.
        if (user != null && mmQuestions != null && !mmQuestions.isEmpty()) {
            multipartBuilder.addFormDataPart("registration_completed", user.registrationCompleted ? "1" : "0");
        }

        // Adds autoConfirm=1 only when the caller asks for confirmation; otherwise the part is
        // absent.
        if (confirmed) {
            multipartBuilder.addFormDataPart("autoConfirm", "1");
        }

        TextUtils.isEmpty("");

        RequestBody body = multipartBuilder.build();

        // contentLength on a multipart body can throw IOException. In that case the error is
        // logged, passed to callback.onError, and no request is sent.
        try {
            Request.Builder requestBuilder = new RequestBuilder()
                    .withDeviceAuth(c);
            TextUtils.isEmpty("");
            Request request = requestBuilder
                    .url( buildEndpoint( "register" ) )
                    .header("Content-Type", body.contentType().toString())
                    .header("Content-Length", "" + body.contentLength())
                    .post(body)
                    .build();

            new HttpRequestTask(c, showProgress, request, callback).execute();
        } catch (IOException e) {
            AppLog.logThrowable(ApiBase.class, e);
            callback.onError(e);
        }
    }

    /**
     * Passes a null token, so the registration id from ReceiverBridge is used.
     */
    public static void registerUser(Context c, boolean showProgress, UserProfile user, ResponseCallback callback, VCard vcard, boolean confirmed) {
        registerUser(c, showProgress, user, callback, vcard, null, confirmed);
    }

    /**
     * Sends the email under the caller-chosen field name csvField, alongside the provider type.
     */
    public static void oauthLogin(Context c, String type, String csvField, String email, ResponseCallback callback) {
        String android_id = Settings.Secure.getString( c.getContentResolver(), Settings.Secure.ANDROID_ID);

        MultipartBody.Builder multipartBuilder = new MultipartBody.Builder().setType(MultipartBody.MIXED);
        multipartBuilder.addFormDataPart("type", type);
        multipartBuilder.addFormDataPart(csvField, email);

        if (!TextUtils.isEmpty("https://auth.example/callback/oauth2.cfm")) {
            multipartBuilder.addFormDataPart("callback", "https://auth.example/callback/oauth2.cfm");
        }

        // The device id is passed as read; ANDROID_ID must be non-null here.
        multipartBuilder.addFormDataPart("device", android_id);
        multipartBuilder.addFormDataPart("platform", "android");
        multipartBuilder.addFormDataPart("lang", FileStorage.INSTANCE.getLanguageCode());

        // The device token is added only when a non-empty registration id exists.
        String deviceToken = ReceiverBridge.getRegistrationId();
        if (deviceToken != null && !deviceToken.isEmpty()) {
            multipartBuilder.addFormDataPart("deviceToken", deviceToken);
        }

        RequestBody body = multipartBuilder.build();

        // IOException from contentLength is handled as in registerUser. This request shows no
        // progress indicator.
        try {
            Request request = new RequestBuilder()
                    .withDeviceAuth(c)
                    .url( buildEndpoint( "oauth" ) )
                    .header("Content-Type", body.contentType().toString())
                    .header("Content-Length", Long.toString(body.contentLength()))
                    .post(body)
                    .build();

            new HttpRequestTask(c, false, request, callback).execute();
        } catch (IOException e) {
            AppLog.logThrowable(ApiBase.class, e);
            callback.onError(e);
        }
    }

    /**
     * Posts an empty body to the resend endpoint for the given user id.
     */
    public static void resendConfirmation(Context c, ResponseCallback callback, String userId) {
        Request request = new RequestBuilder()
                .withDeviceAuth(c)
                .url(buildUrl(c, "resend", userId))
                .post(RequestBody.create(null, new byte[0]))
                .build();

        new HttpRequestTask(c, true, request, callback).execute();
    }

    /**
     * The outcome is only logged; the caller gets no callback, and no progress is shown.
     */
    public static void matchEmail(final Context c, final String me, String email) {
        JSONObject json = new JSONObject();
        try {
            json.put("email", email);
        } catch (JSONException e) {
            throw new RuntimeException(e);
        }

        final Request request = buildRequest(c, "email/match", me, null, RequestBody.create(MediaType.parse("application/json"), json.toString()));

        new HttpRequestTask(c, false, request, new ResponseCallback() {
            @Override
            public void onResponse(String response) {
                AppLog.logInfo("email match response: " + response);
            }

            @Override
            public void onError(Exception e) {
                AppLog.logThrowableMessage("email match failed", e);
            }

            @Override
            public void onHttpError(int statusCode, String response) {
                AppLog.logInfo("email match failed" + statusCode + " " + response);
            }
        }).execute();
    }

    /**
     * Sets currentUser first, then writes the profile as JSON to the default SharedPreferences
     * under getPreferenceKey(). If building the JSON fails, currentUser is already replaced but
     * nothing is stored.
     */
    public static void saveProfile(final UserProfile profile) {
        currentUser = profile;

        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(EyeGuideCFApp.getInstance());

        JSONObject json = new JSONObject();
        try {
            json.put("id", profile.getId());
            json.put("title", profile.getSalutation());
            json.put("firstName", profile.getFirstName());
            json.put("lastName", profile.getLastName());
            json.put("fullName", profile.getDisplayName());
            json.put("email", profile.getEmail());
            json.put("organization", profile.getOrganization());
            json.put("tel", profile.getPhone());
            json.put("web", profile.getWeb());
            json.put("linkedin", profile.getLinkedin());
            json.put("twitter", profile.getTwitter());
            json.put("instagram", profile.getInstagram());
            json.put("facebook", profile.getFacebook());
            json.put("position", profile.getJobTitle());
            json.put("headline", profile.getHeadline());
            // Stored key names differ from the fields; for example, active is stored as
            // "confirmed".
            json.put("confirmed", profile.active);
            json.put("registration_completed", profile.registrationCompleted);
            json.put("lastChanged", profile.lastChanged);
            json.put("photo", profile.getImage());
            // Reuses themesToJson, so profile.themes must not be null.
            json.put("themes", themesToJson(profile.themes ));

            // An unset Boolean is left out instead of being stored as false.
            if (profile.videoChatEnabled != null) {
                json.put("video_chat_enabled", profile.videoChatEnabled.booleanValue());
            }
            json.put("email_notifications_disabled", profile.isEmailNotificationsDisabled());

            // apply writes asynchronously and does not report failure.
            prefs.edit().putString(getPreferenceKey(), json.toString()).apply();
        } catch (JSONException e) {
            AppLog.logUnknownThrowable(e);
        }
    }

    /**
     * Returns false when no profile is loaded; otherwise checks the same appointment list that
     * excludeRecommendation removes entries from.
     */
    public static boolean hasTag(String tag) {
        if (currentUser != null) {
            return currentUser.hasAppointment(tag);
        }

        return false;
    }

    /**
     * Builds a POST with an empty body and user_id=other as the extra query parameter.
     */
    private static Request userRequest(Context c, String endpoint, String me, String other) {
        final String params = "user_id=" + other;

        return buildRequest(c, endpoint, me, params, RequestBody.create(null, new byte[0]));
    }

    /**
     * A null or empty query adds nothing; otherwise "&" and the query are appended. For example,
     * endpoint user/hide with query user_id=42 gives the buildUrl result followed by
     * "&user_id=42".
     */
    private static Request buildRequest(Context c, String endpoint, String me, String query, RequestBody body) {
        return new RequestBuilder()
                .withDeviceAuth(c)
                .url(buildUrl(c, endpoint, me) + (TextUtils.isEmpty(query) ? "" : "&" + query))
                .post(body)
                .build();
    }
}

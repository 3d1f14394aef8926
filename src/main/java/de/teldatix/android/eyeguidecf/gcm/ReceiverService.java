/*
 * Keeps this device's Firebase push registration in step with the app's settings, and turns
 * incoming data messages into matchmaking callbacks, incoming-call service starts or system
 * notifications. checkRegistration compares the stored registered flag, language topic and last
 * registration URL with current values, and calls registerToken when any of them differs.
 * registerToken waits for the content store to initialize and then runs TokenRegistrationTask in
 * the background. That task fetches a token if none was given, calls the templated registration
 * URL, optionally registers the token with matchmaking, and moves the language topic subscription.
 * On a String result the flag, token and URL go into preferences; any other result schedules a
 * retry with a doubling delay.
 */
package de.teldatix.android.eyeguidecf.gcm;

import app.util.AnalyticsTracker;
import app.util.HttpUtils;
import app.util.NotificationHelper;
import app.util.AppUris;
import app.util.PermissionHelper;
import app.util.StringEntry;
import app.net.ResponseCallback;
import app.content.PackInfo;
import app.featureconfig.AppLog;
import app.featureconfig.FeatureConfig;
import app.browse.PageCache;
import app.model.BaseEntity;
import app.service.BaseService;
import api.ApiBase;
import api.UserApi;
import app.net.CacheManager;
import matchmaking.MatchmakingManager;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Handler;
import android.text.TextUtils;
import android.text.format.DateUtils;

import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;
import com.google.firebase.messaging.FirebaseMessaging;
import com.google.firebase.messaging.FirebaseMessagingService;
import com.google.firebase.messaging.RemoteMessage;

import de.teldatix.android.eyeguidecf.EyeGuideCFApp;
import de.teldatix.android.eyeguidecf.FileStorage;
import de.teldatix.android.eyeguidecf.content.ContentListener;

import java.io.IOException;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ExecutionException;

public final class ReceiverService extends FirebaseMessagingService {


    //region language handling

    private static String currentLanguage()
    {
        FileStorage fileStorage = FileStorage.INSTANCE;

        // Falls back to "en" until a database exists, so the topic and the URL's LANGUAGE value
        // can change later, once content is loaded.
        return (fileStorage.hasDatabase()) ? fileStorage.getLanguageCode() : "en";
    }

    private static String getLanguageCode()
    {
        String languageCode = currentLanguage();

        return languageCode;
    }

    //endregion

    //region token handling

    private static boolean isFcmRegistered()
    {
        // Set to true only by a successful TokenRegistrationTask and cleared by resetRegistered.
        return EyeGuideCFApp.getInstance().getPrefs().getBoolean("fcmRegistered", false);
    }

    static String buildApnsUrl(String deviceToken)
    {
        String apnsUrl = "";

        // The template comes from the URL config key "apns_url"; when it is empty, push
        // registration is not configured and an empty string is returned.
        apnsUrl = EyeGuideCFApp.getInstance().getUrlConfig().getString("apns_url", "");
        if(!TextUtils.isEmpty(apnsUrl))
        {
            try
            {
                String packageName = EyeGuideCFApp.getInstance().getPackageName();
                PackageInfo packageInfo = EyeGuideCFApp.getInstance().getPackageManager().getPackageInfo(packageName, 0);

                // Placeholders are replaced literally. DEVICE_UID and DEVICE_NAME become empty,
                // and only the token, model, OS version and topics are URL-encoded, e.g.
                // manufacturer "Acme" with model "X 1" becomes "Acme+X+1".
                apnsUrl = apnsUrl.replace("$(PLATFORM)", "android");
                apnsUrl = apnsUrl.replace("$(APP_NAME)", EyeGuideCFApp.getInstance().appNameBase);
                apnsUrl = apnsUrl.replace("$(APP_PUSH_NAME)", EyeGuideCFApp.getInstance().appPushName);
                apnsUrl = apnsUrl.replace("$(APP_VERSION)", packageInfo.versionName);
                apnsUrl = apnsUrl.replace("$(DEVICE_UID)", "");
                apnsUrl = apnsUrl.replace("$(DEVICE_TOKEN)", URLEncoder.encode(deviceToken, "utf-8"));
                apnsUrl = apnsUrl.replace("$(DEVICE_NAME)", "");
                apnsUrl = apnsUrl.replace("$(DEVICE_MODEL)", URLEncoder.encode(Build.MANUFACTURER + " " + Build.MODEL, "utf-8"));
                apnsUrl = apnsUrl.replace("$(DEVICE_VERSION)", URLEncoder.encode(Build.VERSION.RELEASE, "utf-8"));

                boolean notificationsEnabled = EyeGuideCFApp.getInstance().getBooleanPrefOrDefault("pushNotificationsEnabled", Boolean.TRUE);
                // One flag drives the badge, alert and sound values alike, so toggling
                // notifications changes three parts of the URL.
                String pushParam = (notificationsEnabled == true) ? "enabled" : "disabled";

                apnsUrl = apnsUrl.replace("$(PUSH_BADGE)", pushParam);
                apnsUrl = apnsUrl.replace("$(PUSH_ALERT)", pushParam);
                apnsUrl = apnsUrl.replace("$(PUSH_SOUND)", pushParam);
                apnsUrl = apnsUrl.replace("$(LANGUAGE)", currentLanguage());
                apnsUrl = apnsUrl.replace("$(DEVELOPMENT)", "production");
                apnsUrl = apnsUrl.replace("$(TEST_DEVICE)", EyeGuideCFApp.getInstance().getStringPrefOrDefault("fcmTestDevice", "false"));

                //add topics
                Set<String> interests = FeatureConfig.getInterests();
                // A null interest set gives empty topics; otherwise the entries are comma-joined
                // in the set's iteration order and then encoded, e.g. {a, b} becomes "a%2Cb".
                String topicList = (interests != null) ? TextUtils.join(",", interests) : "";
                apnsUrl = apnsUrl.replace("$(TOPICS)", URLEncoder.encode(topicList, "utf-8"));
            }

            catch(Exception e)
            {
                // Any failure, such as a missing package entry or an encoding error, yields an
                // empty string, which differs from any stored non-empty URL and so triggers
                // re-registration in checkRegistration.
                apnsUrl = "";
                AppLog.logUnknownThrowable(e);
            }
        }

        return apnsUrl;
    }

    private static String getFcmSettings()
    {
        // Holds the URL built from the token last registered successfully; setFcmToken writes it.
        return EyeGuideCFApp.getInstance().getPrefs().getString("fcmSettings", "");
    }

    private static String getFcmTopic()
    {
        return EyeGuideCFApp.getInstance().getPrefs().getString("fcmTopic", "");
    }

    public static String getFcmToken()
    {
        return EyeGuideCFApp.getInstance().getPrefs().getString("fcmToken", null);
    }

    public static void checkRegistration()
    {
        // Registration waits while a password is configured and the intro has not been shown yet.
        if(FeatureConfig.hasPassword() && !FeatureConfig.isIntroShown())
        {
            return;
        }

        // A language switch also forces registration, e.g. stored topic "en" and current language
        // "de".
        boolean needsReregistering = !isFcmRegistered() || !getFcmTopic().equals(getLanguageCode());
        if(needsReregistering)
        {
            registerToken(null);
            return;
        }

        String existingToken = getFcmToken();
        // Without a stored token there is no previous URL to compare, so nothing more is checked.
        if(TextUtils.isEmpty(existingToken))
        {
            return;
        }
        String lastRegisteredApnsUrl = getFcmSettings();
        String apnsUrl = buildApnsUrl(existingToken);

        // The rebuilt URL differs when any templated input changed, such as the app version, the
        // notification toggle or the interests, so the server receives the new values.
        if( apnsUrl.equals(lastRegisteredApnsUrl)==false )
        {
            registerToken(null);
        }
    }

    public static void resetRegistered() {

        // Clearing the flag makes the next checkRegistration call register again.
        setFcmRegistered(false);
    }

    /**
     * A completed task returns its result at once. An unfinished task returns null when useTimeout
     * is false, and otherwise blocks until it ends, so the true case must run off the main thread.
     */
    private static String fetchToken(boolean useTimeout) throws InterruptedException, ExecutionException {

        final Task<String> tokenTask = FirebaseMessaging.getInstance().getToken();

        if (!tokenTask.isComplete()) {

            if (!useTimeout) {

                return null;
            }

            Tasks.await(tokenTask);
        }

        return tokenTask.getResult();
    }

    private static void setFcmRegistered(boolean value)
    {
        EyeGuideCFApp.getInstance().getPrefs().edit().putBoolean("fcmRegistered", value).apply();
    }

    private static void setFcmSettings(String value)
    {
        EyeGuideCFApp.getInstance().getPrefs().edit().putString("fcmSettings", value).apply();
    }

    private static void setFcmToken(String value)
    {
        EyeGuideCFApp.getInstance().getPrefs().edit().putString("fcmToken", value).apply();
        // The stored settings are rebuilt from the stored token, so checkRegistration later
        // compares against a URL made the same way; it never contains the previoustoken parameter.
        setFcmSettings(buildApnsUrl(value));
    }

    /**
     * Shared by all tasks: it starts at 2 minutes and doubles after each failure while below a
     * day, giving 2, 4 … 1024, 2048 minutes, where it stays because 2048 is not below 1440.
     */
    private static long retryDelay = 2 * 60 * 1000;

    /**
     * A null token is fetched inside the task. Registration runs only after the content store
     * initializes successfully; an initialization error is ignored and starts no retry.
     */
    static void registerToken(final String token) {

        EyeGuideCFApp.getInstance().getContentStore().initialize(new ContentListener.CompletionListener() {
            @Override
            public void onCompletionError(Throwable error) {

            }

            @Override
            public void onProgress(PackInfo packInfo, ContentListener.SyncStage stage, int numSynced, int numSyncs) {

            }

            @Override
            public boolean isSilent() {
                return false;
            }

            @Override
            public void onSuccess() {

                new TokenRegistrationTask(token).execute();
            }
        });
    }

    /**
     * The raw result is the token String on success, an Exception on failure, or null when no
     * token could be obtained.
     */
    private static final class TokenRegistrationTask extends AsyncTask {

        String token;

        public TokenRegistrationTask(String incomingToken) {

            token = incomingToken;
        }

        private void updateTopics() {

            final FirebaseMessaging messaging = FirebaseMessaging.getInstance();

            String existingTopic = getFcmTopic();
            String languageCode = getLanguageCode();

            // The old topic is dropped only when it exists and differs, and the new one is joined
            // only when none exists or it differs, so repeated runs with the same language
            // subscribe nothing.
            if(!TextUtils.isEmpty(existingTopic) && languageCode.equals(existingTopic) == false)
            {
                messaging.unsubscribeFromTopic(existingTopic);
            }
            if(TextUtils.isEmpty(existingTopic) || languageCode.equals(existingTopic) == false)
            {
                messaging.subscribeToTopic(languageCode);
            }

            // The subscription calls are not awaited, so the topic is stored before Firebase has
            // confirmed the change.
            EyeGuideCFApp.getInstance().getPrefs().edit().putString("fcmTopic", languageCode).apply();
        }

        @Override
        protected Object doInBackground(Object... params) {

            // The server request and matchmaking step run only when a template is configured;
            // topics are updated either way.
            if(TextUtils.isEmpty(EyeGuideCFApp.getInstance().getUrlConfig().getString("apns_url", "")) == false)
            {
                try
                {
                    if (TextUtils.isEmpty(token)) {

                        // Runs on the background thread, so blocking on the Firebase task here
                        // does not stall the UI.
                        token = fetchToken(true);
                        if (TextUtils.isEmpty(token)) {

                            return null;
                        }
                    }

                    String apnsUrl = buildApnsUrl(token);

                    String existingToken = getFcmToken();

                    // append the previous token if it differs from the current one
                    if (existingToken != null && !TextUtils.isEmpty(existingToken) && !existingToken.equals(token)) {

                        // When the token changed, the old one is sent too, so the server can match
                        // the device to its earlier entry.
                        apnsUrl += "&previoustoken=" + URLEncoder.encode(existingToken, "utf-8");
                    }

                    StringBuffer osResult = new StringBuffer();
                    HttpUtils.fetchToBuffer(apnsUrl, osResult, false);

                    if (FeatureConfig.hasMatchmakingUrl()) {

                        // Matchmaking registration happens only for a current user with a
                        // non-empty id; its callbacks run separately and never change this task's
                        // result.
                        BaseEntity user = ApiBase.getCurrentUser(EyeGuideCFApp.getInstance());
                        if (user != null && !TextUtils.isEmpty(user.getId())) {
                            UserApi.registerDeviceToken(EyeGuideCFApp.getInstance(), user.getId(), new ResponseCallback() {
                                @Override
                                public void onResponse(String response) {
                                    AppLog.logInfo("successfully updated matchmaking data");
                                }

                                @Override
                                public void onError(Exception e) {

                                }

                                @Override
                                public void onHttpError(int status, String error) {

                                }
                            }, token);
                        }
                    }
                }

                catch (Exception ex)
                {
                    // The exception is returned rather than thrown, so onPostExecute on the main
                    // thread decides on logging and retry; the topic update is skipped in this
                    // case.
                    return ex;
                }
            }

            try
            {
                updateTopics();
            }

            catch(Exception ex)
            {
                return ex;
            }

            return token;
        }

        @Override
        protected void onPostExecute(Object o) {

            if (o instanceof String) {

                // The flag and token are stored only here, after the request and topic update did
                // not throw.
                setFcmRegistered(true);
                setFcmToken((String) o);
            }

            else {

                if (o instanceof Exception) {

                    Throwable t = (Exception) o;

                    // Known Firebase error codes, found by substring in the message, are only
                    // logged as info; other exceptions are logged in full. Both paths, and a null
                    // result, then schedule a retry.
                    if ((t instanceof IOException || t instanceof ExecutionException) && t.getMessage() != null && (t.getMessage().contains("SERVICE_NOT_AVAILABLE") || t.getMessage().contains("AUTHENTICATION_FAILED") || t.getMessage().contains("MISSING_INSTANCEID_SERVICE") || t.getMessage().contains("FIS_AUTH_ERROR") || t.getMessage().contains("TIMEOUT") || t.getMessage().contains("INTERNAL_SERVER_ERROR") || t.getMessage().contains("TOO_MANY_REGISTRATIONS"))) {

                        if (t.getMessage() != null) {

                            AppLog.logInfo("ignoring error while retrieving push token: " + t.getMessage());
                        }
                    }
                    else {

                        AppLog.logThrowable(TokenRegistrationTask.class, t);
                    }
                }

                // onPostExecute runs on the main thread, so this Handler posts the retry there.
                // The new task gets a null token and therefore fetches a fresh one.
                final Handler handler=new Handler();
                handler.postDelayed(new Runnable() {
                    @Override
                    public void run() {

                        new TokenRegistrationTask(null).execute();
                    }
                }, retryDelay);

                if(retryDelay< DateUtils.DAY_IN_MILLIS) {

                    retryDelay*=2;
                }

            }
        }
    }

    //endregion

    //region session handling

    protected void resetSession() {

        try {

            // Clears both page and network caches; a failure is only logged, so message handling
            // continues.
            PageCache.getInstance().clear();
            CacheManager.getInstance().clear();
        }

        catch (Exception ex) {

            AppLog.logUnknownThrowable(ex);
        }
    }

    //endregion

    @Override
    public void onMessageReceived(RemoteMessage message)
    {
        Map<String, String> data = message.getData();

        // "chat" is handed entirely to matchmaking with no notification, while "appointment",
        // "request" and "confirm" run their hook and then fall through to the notification logic.
        String eventType = data.get("type");

        //region matchmaking
        if("chat".equals(eventType))
        {
            MatchmakingManager.getInstance().handlePushMessage(data);
            return;
        }

        if("appointment".equals(eventType))
        {
            MatchmakingManager.getInstance().onSyncPush(data);
        }
        if("request".equals(eventType))
        {
            MatchmakingManager.getInstance().onContactRequestPush(data);
        }
        if("confirm".equals(eventType))
        {
            try
            {
                // Caches are cleared before the CONFIRM broadcast carrying peer_id; any exception
                // in this block is swallowed.
                resetSession();

                Intent intent = new Intent();
                intent.setAction("de.teldatix.android.eyeguidecf.fragments.matchmaking.CONFIRM");
                intent.putExtra("peer_id", data.get("peer_id"));
                sendBroadcast(intent);
            }

            catch(Exception ex) { }
        }
        //endregion

        boolean notificationsEnabled = EyeGuideCFApp.getInstance().getBooleanPrefOrDefault("pushNotificationsEnabled", Boolean.TRUE);
        // With notifications disabled, the matchmaking hooks above still ran, but nothing is
        // shown.
        if(notificationsEnabled == false)
        {
            return;
        }

        String incomingMessage = data.get("message");
        // Without a "message" value there is neither a notification nor a call start.
        if(TextUtils.isEmpty(incomingMessage))
        {
            return;
        }

        String title = data.get("title");
        String content = data.get("content");
        String url = data.get("url");
        Uri targetUri = (TextUtils.isEmpty(url) == false) ? Uri.parse(url) : null;
        String pushMessageId = data.get("id");

        String unreadBadgeType = data.get("sender");

        // Matchmaking events lacking a sender use the event type as badge type, e.g. type
        // "request" with no sender gives "request".
        boolean normalizeSender = (TextUtils.isEmpty(unreadBadgeType)) && ("request".equals(eventType) || ("confirm".equals(eventType)) || ("appointment".equals(eventType)));
        if(normalizeSender)
        {
            unreadBadgeType = eventType;
        }

        // With an app URI prefix, links become app-scheme links; anything neither http nor app
        // scheme is dropped, and a missing link falls back to the home URI. Without a prefix, the
        // URI passes unchanged and may be null.
        if(EyeGuideCFApp.getInstance().appUriPrefix != null)
        {
            if(targetUri != null)
            {
                // keep only http and app scheme links
                targetUri = AppUris.toAppScheme(targetUri);

                String currentScheme = targetUri.getScheme();
                if((AppUris.isHttpScheme(currentScheme) == false) && (AppUris.isAppScheme(currentScheme) == false))
                {
                    targetUri = null;
                }
            }

            if(targetUri == null)
            {
                targetUri = AppUris.homeUri();
            }
        }

        List<StringEntry> arbitraryParams = new ArrayList<StringEntry>();

        if(TextUtils.isEmpty(pushMessageId) == false)
        {
            arbitraryParams.add(new StringEntry("PUSH_RECEIVER_EXTRA__ACTION_ID", pushMessageId));
        }

        if(TextUtils.isEmpty(content) == false)
        {
            arbitraryParams.add(new StringEntry("PUSH_RECEIVER_EXTRA__CONTENT", content));
        }

        // The notification gets null instead of an empty array when there is neither an id nor
        // content.
        StringEntry[] stringEntries = (arbitraryParams.isEmpty() == false) ? arbitraryParams.toArray(new StringEntry[arbitraryParams.size()]) : null;

        //region open navigator or application

        final boolean openAsCall = ((targetUri != null) && (AppUris.isAppScheme(targetUri.getScheme())) && (EyeGuideCFApp.getInstance().hostCall.equalsIgnoreCase(targetUri.getHost())));
        if((openAsCall == true))
        {
            String stringExpire = data.get("expiration");

            if(TextUtils.isEmpty(stringExpire) == false)
            {
                // The expiration is read as epoch milliseconds, e.g. "1000" is long past and the
                // call is dropped; a non-numeric value throws NumberFormatException out of this
                // method.
                long expire = Long.parseLong(stringExpire);
                long currentTime = new Date().getTime();

                if(expire < currentTime)
                {
                    AppLog.logInfo("incoming call expired " + stringExpire);
                    return;
                }
            }

            // Explicit intent to BaseService carrying the link as data; only non-null values are
            // added as extras.
            Intent intent = new Intent(Intent.ACTION_CALL, targetUri, this, BaseService.class);

            if(title != null) {intent.putExtra("title", title);}
            if(incomingMessage != null) {intent.putExtra("message", incomingMessage);}
            if(stringExpire != null) {intent.putExtra("expiration", stringExpire);}

            // From Android O a background start must go through startForegroundService.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O)
            {
                startForegroundService(intent);
            }

            else
            {
                startService(intent);
            }
        }

        else
        {
            // Without notification permission the push is dropped before any view tracking.
            if(   (PermissionHelper.hasNotificationPermission(EyeGuideCFApp.getInstance().getApplicationContext()) == false)
            )
            {
                AppLog.logWarning("ReceiverService - missing permission POST_NOTIFICATIONS");
                return;
            }

            // The hash code of a new object serves as the id, so each push usually gets its own
            // notification instead of replacing the previous one.
            final int notificationId = new Object().hashCode();

            final Notification notification = NotificationHelper.buildNotificationWithTag(title, incomingMessage, targetUri, stringEntries, "push_remote", unreadBadgeType);

            NotificationManager notificationManager = (NotificationManager) EyeGuideCFApp.getInstance().getApplicationContext().getSystemService(Context.NOTIFICATION_SERVICE);

            notificationManager.notify(notificationId, notification);

            // track push view
            if (TextUtils.isEmpty(pushMessageId) == false)
            {
                // The view is tracked only for pushes with an id, and only after the content store
                // initializes successfully.
                EyeGuideCFApp.getInstance().getContentStore().initialize(new ContentListener.CompletionListener()
                {
                    @Override
                    public void onCompletionError(Throwable error) {}

                    @Override
                    public void onProgress(PackInfo packInfo, ContentListener.SyncStage stage,int numSynced, int numSyncs) {}

                    @Override
                    public boolean isSilent() {return false;}

                    @Override
                    public void onSuccess()
                    {
                        AnalyticsTracker.getInstance().trackRemotePushView(pushMessageId);
                    }
                });
            }
        }

//endregion
    }

    @Override
    public void onNewToken(final String token) {

        // The new token is passed on so the task can skip fetching it.
        registerToken(token);
    }


}

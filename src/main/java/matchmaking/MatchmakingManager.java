/*
 * Keeps the app's matchmaking state in one shared instance. That state is the unread message,
 * contact request and appointment request counts mirrored into BadgeCounter, the parsed
 * appointment and room lists, and a queue of outgoing chat messages. Network calls go through
 * ChatApi, AppointmentApi and UserApi, and each count, user or group load keeps at most one
 * request in flight through its task field. The stale flags change the next request's arguments
 * after pushes or deep links. Results fan out to registered MatchmakingListener and
 * RefreshListener instances, while queued messages are sent one at a time from the head of the
 * queue and retried after 30 seconds on transient failures.
 */
package matchmaking;

import app.util.ApiHelper;
import app.util.AppUris;
import app.util.AppUtils;
import app.util.NotificationHelper;
import app.util.PermissionHelper;

import app.contacts.Appointment;
import app.contacts.Appointment.AppointmentStatus;
import app.contacts.Contact;
import app.contacts.RoomTable;
import app.contacts.UserProfile;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;

import de.teldatix.android.eyeguidecf.EyeGuideCFApp;

import app.featureconfig.AppLog;
import app.featureconfig.FeatureConfig;

import api.ApiBase;
import api.ApiBase.ChatType;
import api.AppointmentApi;
import api.ChatApi;
import api.UserApi;

import app.net.ResponseCallback;

import app.exhibit.HomeEntry.EntryType;

import app.badge.BadgeCounter;
import app.badge.BadgeCounter.BadgeKey;

import app.oauth.SyncManager;

import app.browse.InboxFragment;

import java.util.ArrayList;
import java.util.Date;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.TimeUnit;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class MatchmakingManager {
    /**
     * Lets the listener loops be skipped when nobody is registered.
     */
    private boolean hasListeners() {
        return this.listeners.size() > 0;
    }

    /**
     * Created by getInstance on first use and never cleared in this class.
     */
    private static MatchmakingManager instance;

    /**
     * unreadMessages and contactRequests come from the server, inbox state or pushes, while
     * appointmentRequests is recomputed from appointments in notifyObservers.
     */
    private int unreadMessages;
    private int contactRequests;
    private int appointmentRequests;

    /**
     * Each is non-null while its request is in flight. A new load is skipped rather than queued
     * until one of the callback paths sets the field back to null.
     */
    private AsyncTask countTask;
    private AsyncTask userTask;
    private AsyncTask groupTask;

    /**
     * While true, the next loadCounts or loadUsers passes false as its last-but-one argument. Only
     * a successful response clears the flag, so HTTP or transport failures leave it set.
     */
    private boolean countsStale = false;
    private boolean usersStale = false;

    /**
     * appointments is replaced wholesale by applyUserData and reset. rooms is replaced only by
     * applyUserData, and only when the response has a rooms array.
     */
    public ArrayList appointments = new ArrayList();
    public List rooms = new ArrayList();

    /**
     * Messages waiting to be sent, oldest first. The list's own monitor guards both the list and
     * pendingTask, which is non-null while the head message is being sent, so at most one send is
     * in flight.
     */
    List pendingQueue = new ArrayList();
    AsyncTask pendingTask;
    /**
     * Retries are posted here, so a retried send starts on the main thread.
     */
    private Handler handler = new Handler(Looper.getMainLooper());

    /**
     * listeners receive chat, badge and push callbacks, while observers only get onRefresh after
     * appointment data is recounted. Both lists are changed under the instance lock and never
     * receive null or a duplicate.
     */
    private final List listeners = new ArrayList();
    private final List observers = new ArrayList();

    private MatchmakingManager() {
    }

    /**
     * Creates the instance on the first call, and later calls return the same object.
     */
    public static MatchmakingManager getInstance() {
        if (instance == null) {
            instance = new MatchmakingManager();
        }
        return instance;
    }

    /**
     * Requires both a configured matchmaking URL and a current user whose profile is active. Any
     * exception while reading the user is logged and counts as unavailable. The 403 handlers below
     * set that active flag to false and save the profile.
     */
    public static boolean isMatchmakingAvailable() {
        if (!FeatureConfig.hasMatchmakingUrl()) {
            return false;
        }
        try {
            UserProfile profile = ApiBase.getCurrentUser(EyeGuideCFApp.getInstance().getApplicationContext());
            return profile != null && profile.active;
        } catch (Exception ex) {
            AppLog.logWarningWithCause("Error while validating matchmaking user: ", ex);
            return false;
        }
    }

    /**
     * Tries the queue head again after 30 seconds (30000 ms); the message stays at the head until
     * then.
     */
    private void scheduleRetry() {
        this.handler.postDelayed(new Runnable() {
            @Override
            public void run() {
                MatchmakingManager.this.sendNextPending();
            }
        }, TimeUnit.SECONDS.toMillis(30));
    }

    /**
     * Sends only the head of the queue, and only when no send is in flight, so calling this during
     * a running send does nothing. Each callback clears pendingTask and then either moves on or
     * schedules a retry, which keeps messages going out in queue order.
     */
    private void sendNextPending() {
        PendingMessage msg;
        synchronized (this.pendingQueue) {
            if (this.pendingQueue.size() > 0 && this.pendingTask == null) {
                // The head is read here but not removed; it leaves the queue only after a server
                // answer or a permanent HTTP error.
                msg = (PendingMessage) this.pendingQueue.get(0);
                this.pendingTask = ChatApi.sendMessage(EyeGuideCFApp.getInstance(), false, new ResponseCallback() {
                    public void onResponse(String result) {
                        String error = null;
                        String id = null;
                        try {
                            // A response with an error reports its message with a null id;
                            // otherwise the server's id is reported as the sent value.
                            JSONObject json = new JSONObject(result);
                            if (ApiHelper.hasError(json)) {
                                error = ApiHelper.getErrorMessage(json);
                            } else {
                                id = json.getString("id");
                            }
                            MatchmakingManager.this.dispatchMessageResult(msg.getId(), id, error);
                        } catch (JSONException ex) {
                            // A body that is not valid JSON is only logged: no result is
                            // dispatched, but the message is still removed below.
                            AppLog.logInfo(result);
                            AppLog.logUnknownThrowable(ex);
                        }
                        synchronized (MatchmakingManager.this.pendingQueue) {
                            MatchmakingManager.this.pendingTask = null;
                            // Removal comes before the next send so the same message is not picked
                            // again; the nested call reenters the monitor this thread already
                            // holds.
                            MatchmakingManager.this.pendingQueue.remove(msg);
                            if (MatchmakingManager.this.pendingQueue.size() > 0) {
                                MatchmakingManager.this.sendNextPending();
                            }
                        }
                    }

                    public void onHttpError(int httpCode, String result) {
                        // Client errors are final except 408 and 429. For example, 404 reports the
                        // failure and drops the message, while 429 or 503 keeps it at the head and
                        // retries in 30 seconds. The reported error is the response body, or the
                        // code as text when the body is null.
                        boolean permanent = httpCode >= 400 && httpCode < 500 && httpCode != 408 && httpCode != 429;
                        if (permanent) {
                            MatchmakingManager.this.dispatchMessageResult(msg.getId(), null, result != null ? result : String.valueOf(httpCode));
                        }
                        synchronized (MatchmakingManager.this.pendingQueue) {
                            MatchmakingManager.this.pendingTask = null;
                            if (permanent) {
                                MatchmakingManager.this.pendingQueue.remove(msg);
                                MatchmakingManager.this.sendNextPending();
                            } else {
                                MatchmakingManager.this.scheduleRetry();
                            }
                        }
                    }

                    // Transport failures are never reported to listeners; the message is retried
                    // after the delay.
                    public void onError(Exception ex) {
                        AppLog.logThrowable(MatchmakingManager.class, ex);
                        synchronized (MatchmakingManager.this.pendingQueue) {
                            MatchmakingManager.this.pendingTask = null;
                            MatchmakingManager.this.scheduleRetry();
                        }
                    }
                }, msg.getContact(), msg.getId(), msg.getSenderId(), msg.getText(), msg.getDate(), msg.getType());
            }
        }
    }

    /**
     * Stores the count in BadgeCounter under its key, publishes it for the matchmaking home entry,
     * then gives listeners all three counts.
     */
    private void updateAppointmentBadge(int count) {
        BadgeCounter.getInstance().setCount(BadgeKey.MATCHMAKING_APPOINTMENT_REQUESTS, count, "appointment_requests");
        BadgeCounter.getInstance().publish(EntryType.MATCHMAKING, BadgeKey.MATCHMAKING_APPOINTMENT_REQUESTS);
        notifyBadgesChanged();
    }

    /**
     * Same steps as updateAppointmentBadge, for the contact request key.
     */
    private void updateContactBadge(int count) {
        BadgeCounter.getInstance().setCount(BadgeKey.MATCHMAKING_CONTACT_REQUESTS, count, "contact_requests");
        BadgeCounter.getInstance().publish(EntryType.MATCHMAKING, BadgeKey.MATCHMAKING_CONTACT_REQUESTS);
        notifyBadgesChanged();
    }

    /**
     * Listeners get the current field values, not values read back from BadgeCounter.
     */
    private void notifyBadgesChanged() {
        if (hasListeners()) {
            for (int j = 0; j < this.listeners.size(); j++) {
                ((MatchmakingListener) this.listeners.get(j)).onBadgesChanged(this.unreadMessages, this.contactRequests, this.appointmentRequests);
            }
        }
    }

    /**
     * Success carries the response body with code 0. Failures carry either the HTTP code or an
     * exception message, with a null body.
     */
    private void notifyRoomResult(String roomname, String result, int httpCode, String errorMsg) {
        if (this.listeners.size() > 0) {
            synchronized (this) {
                for (int j = 0; j < this.listeners.size(); j++) {
                    ((MatchmakingListener) this.listeners.get(j)).onGroupResult(roomname, result, httpCode, errorMsg);
                }
            }
        }
    }

    /**
     * Same pattern for private or group message requests, tagged with the chat type so listeners
     * can tell them apart.
     */
    private void notifyRequestResult(String user, String result, int httpCode, String errorMsg, ChatType type) {
        if (this.listeners.size() > 0) {
            synchronized (this) {
                for (int j = 0; j < this.listeners.size(); j++) {
                    ((MatchmakingListener) this.listeners.get(j)).onRequestResult(user, result, httpCode, errorMsg, type);
                }
            }
        }
    }

    /**
     * Refreshes the message badge from the stored unreadMessages before telling listeners.
     * Listeners get the caller's badge count instead: sendPrivateMessage passes 0, and pushes pass
     * the parsed badge or -1.
     */
    private void notifyUnreadMessages(String user, int badgeCount) {
        updateMessageBadge(this.unreadMessages);
        if (this.listeners.size() > 0) {
            synchronized (this) {
                for (int j = 0; j < this.listeners.size(); j++) {
                    ((MatchmakingListener) this.listeners.get(j)).onUnreadMessages(user, badgeCount);
                }
            }
        }
    }

    /**
     * Same steps for the unread message key.
     */
    private void updateMessageBadge(int count) {
        BadgeCounter.getInstance().setCount(BadgeKey.MATCHMAKING_MESSAGES, count, "unread_messages");
        BadgeCounter.getInstance().publish(EntryType.MATCHMAKING, BadgeKey.MATCHMAKING_MESSAGES);
        notifyBadgesChanged();
    }

    /**
     * Only appointments requested by the other side that are still in the requested status count.
     * For example, three such appointments out of five give 3. The badge is published before
     * observers refresh.
     */
    private void notifyObservers() {
        this.appointmentRequests = 0;
        Iterator<Appointment> it = this.appointments.iterator();
        while (it.hasNext()) {
            Appointment appt = it.next();
            if (appt.isRequestedByOther() && appt.getStatus() == AppointmentStatus.MAStatusRequested) {
                this.appointmentRequests++;
            }
        }
        updateAppointmentBadge(this.appointmentRequests);
        if (this.observers.size() > 0) {
            synchronized (this) {
                for (int i = 0; i < this.observers.size(); i++) {
                    ((RefreshListener) this.observers.get(i)).onRefresh();
                }
            }
        }
    }

    /**
     * Null and already registered observers are ignored; addListener applies the same rule to
     * listeners.
     */
    public void addObserver(RefreshListener listener) {
        synchronized (this) {
            if (listener != null && !this.observers.contains(listener)) {
                this.observers.add(listener);
            }
        }
    }

    public void addListener(MatchmakingListener listener) {
        synchronized (this) {
            if (listener != null && !this.listeners.contains(listener)) {
                this.listeners.add(listener);
            }
        }
    }

    /**
     * Null is ignored, and removing an entry that was never added changes nothing; removeListener
     * behaves the same way.
     */
    public void removeObserver(RefreshListener listener) {
        synchronized (this) {
            if (listener != null) {
                this.observers.remove(listener);
            }
        }
    }

    public void removeListener(MatchmakingListener listener) {
        synchronized (this) {
            if (listener != null) {
                this.listeners.remove(listener);
            }
        }
    }

    /**
     * Returns the generated id right away; the outcome arrives later through onMessageResult with
     * that same id.
     */
    public String queueMessage(String user, String message, Date sent, UserProfile profile) {
        return queueMessageWithId(user, message, sent, profile, ChatType.PRIVATE);
    }

    /**
     * The random UUID names the message locally before any server id exists. When a send is
     * already in flight, the new message just waits its turn behind it.
     */
    public String queueMessageWithId(String user, String message, Date sent, UserProfile profile, ChatType type) {
        String id = UUID.randomUUID().toString();
        synchronized (this.pendingQueue) {
            this.pendingQueue.add(new PendingMessage(id, user, message, sent, profile, type));
        }
        sendNextPending();
        return id;
    }

    /**
     * Only one group subscription request runs at a time. A call made while one is pending is
     * dropped, and that caller gets no result.
     */
    public void requestGroupSend(Context context, boolean bClearCache, UserProfile profile, String request, boolean acceptFilters) {
        if (this.groupTask == null) {
            this.groupTask = ChatApi.setGroupSubscription(context, bClearCache, new ResponseCallback() {
                public void onResponse(String data) {
                    MatchmakingManager.this.notifyRoomResult(request, data, 0, null);
                    MatchmakingManager.this.groupTask = null;
                }

                public void onHttpError(int httpCode, String responseBody) {
                    // A 403 marks the profile inactive and saves it, the same flag
                    // isMatchmakingAvailable checks.
                    if (httpCode == 403) {
                        profile.active = false;
                        UserApi.saveProfile(profile);
                    }
                    MatchmakingManager.this.notifyRoomResult(request, null, httpCode, null);
                    MatchmakingManager.this.groupTask = null;
                }

                public void onError(Exception error) {
                    MatchmakingManager.this.notifyRoomResult(request, null, 0, error.getMessage());
                    MatchmakingManager.this.groupTask = null;
                }
            }, profile, request, acceptFilters);
        }
    }

    /**
     * Each load does nothing if matchmaking is unavailable or its previous request is still
     * running.
     */
    public void refreshAll() {
        loadCounts();
        loadUsers();
    }

    /**
     * Fetches appointment data for the current user through AppointmentApi and hands the parsed
     * body to applyUserData. Success clears usersStale. HTTP errors and other errors are only
     * logged, with 403 bodies at info level.
     */
    public void loadUsers() {
        if (isMatchmakingAvailable()) {
            UserProfile profile = ApiBase.getCurrentUser(EyeGuideCFApp.getInstance().getApplicationContext());
            if (this.userTask == null && profile != null) {
                this.userTask = AppointmentApi.getAppointments(EyeGuideCFApp.getInstance().getApplicationContext(), false, new ResponseCallback() {
                    public void onResponse(String data) {
                        try {
                            JSONObject root = new JSONObject(data);
                            applyUserData(root);
                        } catch (JSONException e) {
                            AppLog.logUnknownThrowable(e);
                        }
                        // Cleared even after a parse failure, so the next loadUsers can start a
                        // new request.
                        MatchmakingManager.this.userTask = null;
                        MatchmakingManager.this.usersStale = false;
                    }

                    public void onHttpError(int httpCode, String responseBody) {
                        if (responseBody != null) {
                            switch (httpCode) {
                                case 403:
                                    AppLog.logInfo(responseBody);
                                    break;
                                default:
                                    AppLog.logError(responseBody);
                                    break;
                            }
                        }
                        MatchmakingManager.this.userTask = null;
                    }

                    public void onError(Exception error) {
                        if (error != null) {
                            AppLog.logThrowable(MatchmakingManager.class, error);
                        }
                        MatchmakingManager.this.userTask = null;
                    }
                }, profile, !this.usersStale, true);
            }
        }
    }

    /**
     * If a load is already running, no new request starts, and that running load's success is what
     * clears the flag.
     */
    public void forceUserRefresh() {
        this.usersStale = true;
        loadUsers();
    }

    /**
     * Called from the send callbacks with the local message id; null entries are skipped.
     */
    protected void dispatchMessageResult(String id, String sent, String error) {
        synchronized (this) {
            for (int j = 0; j < this.listeners.size(); j++) {
                if (this.listeners.get(j) != null) {
                    ((MatchmakingListener) this.listeners.get(j)).onMessageResult(id, sent, error);
                }
            }
        }
    }

    /**
     * Fetches the unread message and contact request totals. Each count is stored and its badge
     * republished only when it changed; for example, 2 unread becoming 3 updates only the message
     * badge. Both keys are read before either count changes, so a body missing either key leaves
     * both untouched.
     */
    public void loadCounts() {
        if (isMatchmakingAvailable()) {
            UserProfile profile = ApiBase.getCurrentUser(EyeGuideCFApp.getInstance().getApplicationContext());
            if (this.countTask == null && profile != null) {
                this.countTask = ChatApi.getChatUsers(null, null, EyeGuideCFApp.getInstance().getApplicationContext(), false, new ResponseCallback() {
                    public void onResponse(String data) {
                        try {
                            JSONObject root = new JSONObject(data);
                            int uread = root.getInt("unread_messages");
                            int contactRequests = root.getInt("contact_requests");
                            if (MatchmakingManager.this.unreadMessages != uread) {
                                MatchmakingManager.this.unreadMessages = uread;
                                updateMessageBadge(MatchmakingManager.this.unreadMessages);
                            }
                            if (MatchmakingManager.this.contactRequests != contactRequests) {
                                MatchmakingManager.this.contactRequests = contactRequests;
                                updateContactBadge(MatchmakingManager.this.contactRequests);
                            }
                        } catch (JSONException e) {
                            AppLog.logUnknownThrowable(e);
                        }
                        MatchmakingManager.this.countTask = null;
                        MatchmakingManager.this.countsStale = false;
                    }

                    public void onHttpError(int httpCode, String responseBody) {
                        if (responseBody != null) {
                            switch (httpCode) {
                                case 403:
                                    AppLog.logInfo(responseBody);
                                    break;
                                default:
                                    AppLog.logError(responseBody);
                                    break;
                            }
                        }
                        MatchmakingManager.this.countTask = null;
                    }

                    public void onError(Exception error) {
                        if (error != null) {
                            AppLog.logThrowable(MatchmakingManager.class, error);
                        }
                        MatchmakingManager.this.countTask = null;
                    }
                }, profile, !this.countsStale, true);
            }
        }
    }

    /**
     * Runs ChatApi.getMessages for the contact named by to, with the sent date, and returns its
     * task. On success it marks counts stale and reloads them, tells listeners about that contact
     * with badge count 0, and reports the body as a PRIVATE result.
     */
    public AsyncTask sendPrivateMessage(Context context, boolean bClearCache, UserProfile profile, String to, Date sent) {
        return ChatApi.getMessages(context, bClearCache, new ResponseCallback() {
            private ChatType mType = ChatType.PRIVATE;

            public void onResponse(String data) {
                countsStale = true;
                MatchmakingManager.this.loadCounts();
                MatchmakingManager.this.notifyUnreadMessages(to, 0);
                MatchmakingManager.this.notifyRequestResult(to, data, 0, null, this.mType);
            }

            public void onHttpError(int httpCode, String responseBody) {
                if (httpCode == 403) {
                    profile.active = false;
                    UserApi.saveProfile(profile);
                }
                MatchmakingManager.this.notifyRequestResult(to, null, httpCode, responseBody, this.mType);
            }

            public void onError(Exception error) {
                MatchmakingManager.this.notifyRequestResult(to, null, 0, error.getMessage(), this.mType);
            }
        }, profile, to, sent);
    }

    /**
     * Runs ChatApi.getGroupMessages and reports the outcome as a GROUP result keyed by the message
     * argument; unlike the private variant, it leaves the counts alone.
     */
    public AsyncTask sendGroupMessage(Context context, boolean bClearCache, UserProfile profile, String message, Date sent) {
        return ChatApi.getGroupMessages(context, bClearCache, new ResponseCallback() {
            private ChatType mType = ChatType.GROUP;

            public void onResponse(String data) {
                MatchmakingManager.this.notifyRequestResult(message, data, 0, null, this.mType);
            }

            public void onHttpError(int httpCode, String responseBody) {
                if (httpCode == 403) {
                    profile.active = false;
                    UserApi.saveProfile(profile);
                }
                MatchmakingManager.this.notifyRequestResult(message, null, httpCode, responseBody, this.mType);
            }

            public void onError(Exception error) {
                MatchmakingManager.this.notifyRequestResult(message, null, 0, error.getMessage(), this.mType);
            }
        }, profile, message, sent);
    }

    /**
     * Marks user data stale on every sync push, but loads only once the app's configuration is
     * loaded. Otherwise, the flag is picked up by a later loadUsers.
     */
    public void onSyncPush(Map info) {
        synchronized (this) {
            usersStale = true;
            if (EyeGuideCFApp.getInstance().isConfigLoaded()) {
                loadUsers();
            }
        }
    }

    /**
     * Contacts are built first because each appointment is parsed against them and the current
     * profile. Missing users or appointments arrays throw, get logged, and leave the previous
     * lists in place. The rooms array is optional, and the old rooms survive when it is absent.
     */
    public void applyUserData(JSONObject data) {
        try {
            UserProfile profile = ApiBase.getCurrentUser(EyeGuideCFApp.getInstance().getApplicationContext());
            JSONArray users = data.getJSONArray("users");
            JSONArray appts = data.getJSONArray("appointments");
            final JSONArray roomsJson = data.optJSONArray("rooms");

            List<Contact> contacts = new ArrayList();
            for (int i = 0; i < users.length(); i++) {
                contacts.add(Contact.fromJson(users.getJSONObject(i)));
            }
            List<Appointment> list = new ArrayList();
            for (int i = 0; i < appts.length(); i++) {
                Appointment apt = Appointment.fromJson(appts.getJSONObject(i), profile, contacts);
                // Appointments without participants are neither kept nor given a sync state.
                if (!apt.getParticipants().isEmpty()) {
                    SyncManager.getInstance().storeState(apt.getKey(), apt.getType(), null, 4);
                    list.add(apt);
                }
            }
            this.appointments = (ArrayList) list;

            // Parse rooms data if present
            if (roomsJson != null) {
                final List roomsList = new ArrayList(roomsJson.length());
                for (int i = 0; i < roomsJson.length(); i++) {
                    roomsList.add(RoomTable.fromJson(roomsJson.getJSONObject(i)));
                }
                this.rooms = roomsList;
            }
            // Runs only after the lists are replaced, so the appointment request count is taken
            // from the new data.
            notifyObservers();
        } catch (Exception e) {
            AppLog.logUnknownThrowable(e);
        }
    }

    /**
     * Copies unread and contact request counts from the inbox state, republishing each badge only
     * when its value differs.
     */
    public void applySyncState(InboxFragment state) {
        if (this.unreadMessages != state.getUnreadMessages()) {
            this.unreadMessages = state.getUnreadMessages();
            updateMessageBadge(this.unreadMessages);
        }
        if (this.contactRequests != state.getContactRequests()) {
            this.contactRequests = state.getContactRequests();
            updateContactBadge(this.contactRequests);
        }
    }

    /**
     * Clears sync state, zeroes the three counts and empties appointments, then publishes zero
     * badges and lets observers refresh. Rooms and the pending queue are left as they are.
     */
    public void reset() {
        SyncManager.getInstance().resetSyncState();
        this.unreadMessages = 0;
        this.contactRequests = 0;
        this.appointmentRequests = 0;
        this.appointments = new ArrayList();

        notifyBadgesChanged();
        updateMessageBadge(this.unreadMessages);
        updateContactBadge(this.contactRequests);
        notifyObservers();
    }

    public void handleDeepLink(Uri fullUri) {
        // Acts only on links whose scheme AppUris.isHttpScheme accepts and that start with one of
        // the prefixes built from the matchmaking base URL.
        if (fullUri != null && AppUris.isHttpScheme(fullUri.getScheme())) {
            String baseUrl = ApiBase.getMatchmakingUrl();
            if (!TextUtils.isEmpty(baseUrl)) {
                String uriString = fullUri.toString();
                // A base ending in api/ drops those four characters; for example, X/api/ becomes
                // X/, which gives the contact prefix X/contact/.
                if (baseUrl.endsWith("api/")) {
                    baseUrl = baseUrl.substring(0, baseUrl.length() - 4);
                }
                String addContactUrl = baseUrl + "contact/";
                String ignoreUrl = baseUrl + "ignore/";
                if (uriString.startsWith(addContactUrl) || uriString.startsWith(ignoreUrl)) {
                    synchronized (this) {
                        this.countsStale = true;
                        // Contact and ignore links lower the local contact request count by one at
                        // once, never below zero. They also mark counts stale for the next
                        // loadCounts. Listeners hear onContactRemoved only when a decrement
                        // happened.
                        if (this.contactRequests > 0) {
                            this.contactRequests--;
                            updateContactBadge(this.contactRequests);
                            if (this.listeners.size() > 0) {
                                for (int i = 0; i < this.listeners.size(); i++) {
                                    ((MatchmakingListener) this.listeners.get(i)).onContactRemoved();
                                }
                            }
                        }
                    }
                }
                String acceptUrl = baseUrl + "appointment_accept/";
                String rejectUrl = baseUrl + "appointment_reject/";
                // Accepting or rejecting an appointment changes the appointment list, so user data
                // is reloaded with the stale flag.
                if (uriString.startsWith(acceptUrl) || uriString.startsWith(rejectUrl)) {
                    forceUserRefresh();
                }
            }
        }
    }

    /**
     * A push with a sender is a chat message, while one without a sender but with a read list
     * carries read receipts. A chat push is handled only when it has an id, and only pushes with
     * no group id raise unreadMessages.
     */
    public void handlePushMessage(Map info) {
        String sender = (String) info.get("sender_id");
        String readReceipts = (String) info.get("id_read_list");
        String group = (String) info.get("group_id");
        synchronized (this) {
            if (!TextUtils.isEmpty(sender)) {
                // Stays true unless some listener reports the conversation as open, which
                // suppresses the system notification.
                boolean isOpened = true;
                this.countsStale = true;
                String id = (String) info.get("id");
                // The badge value is parsed with -1 as the default.
                int badgeCount = AppUtils.parseIntOrDefault((String) info.get("badge"), -1);
                if (id != null) {
                    if (group == null) {
                        this.countsStale = true;
                        this.unreadMessages++;
                        notifyUnreadMessages(sender, badgeCount);
                    }
                    if (hasListeners()) {
                        for (int i = 0; i < this.listeners.size(); i++) {
                            if (((MatchmakingListener) this.listeners.get(i)).isConversationOpen(sender, badgeCount, group)) {
                                isOpened = false;
                            }
                        }
                    }
                    boolean canShowNotification = PermissionHelper.hasNotificationPermission(EyeGuideCFApp.getInstance().getApplicationContext());
                    // Showing a notification needs no open conversation, the
                    // pushNotificationsEnabled preference (true when unset) and notification
                    // permission.
                    if (isOpened && EyeGuideCFApp.getInstance().getBooleanPrefOrDefault("pushNotificationsEnabled", Boolean.valueOf(true)) && canShowNotification) {
                        String title = info.get("title") == null ? "" : (String) info.get("title");
                        String text = (String) info.get("message");
                        // Create a notification with chat channel
                        Notification notification = NotificationHelper.buildNotification(
                                title,
                                text,
                                badgeCount,
                                AppUris.chatUri(sender, title, (String) info.get("avatar"), group),
                                null,
                                "chat"
                        );
                        NotificationManager notificationManager = (NotificationManager) EyeGuideCFApp.getInstance().getApplicationContext().getSystemService(
                                Context.NOTIFICATION_SERVICE);
                        // A new object's identity hash serves as the notification id, so
                        // successive chat notifications usually get distinct ids instead of
                        // replacing each other.
                        notificationManager.notify(new Object().hashCode(), notification);
                    }
                }
            } else if (!TextUtils.isEmpty(readReceipts) && hasListeners()) {
                try {
                    JSONArray array = new JSONArray(readReceipts);
                    List<String> readMessages = new ArrayList();
                    for (int i = 0; i < array.length(); i++) {
                        readMessages.add(array.getString(i));
                    }
                    // An empty array notifies nobody.
                    if (!readMessages.isEmpty()) {
                        for (int i = 0; i < this.listeners.size(); i++) {
                            ((MatchmakingListener) this.listeners.get(i)).onReadReceipts(readMessages);
                        }
                    }
                } catch (JSONException e) {
                    AppLog.logInfo(readReceipts);
                    AppLog.logUnknownThrowable(e);
                }
            }
        }
    }

    /**
     * Counts a new contact request locally right away and marks counts stale for the next
     * loadCounts. The push contents are not read.
     */
    public void onContactRequestPush(Map info) {
        synchronized (this) {
            this.countsStale = true;
            this.contactRequests++;
            updateContactBadge(this.contactRequests);
            if (this.listeners.size() > 0) {
                for (int i = 0; i < this.listeners.size(); i++) {
                    ((MatchmakingListener) this.listeners.get(i)).onContactRequestReceived();
                }
            }
        }
    }

    /**
     * Holds one queued message. sendNextPending passes its fields to ChatApi.sendMessage in the
     * order contact, id, sender id, text, date, type.
     */
    private class PendingMessage {
        private String id;
        private ChatType type;
        private String senderId;
        private String text;
        private Date date;
        private UserProfile contact;

        public PendingMessage(String id, String senderId, String text, Date date, UserProfile contact, ChatType type) {
            this.id = id;
            this.senderId = senderId;
            this.text = text;
            this.date = date;
            this.contact = contact;
            this.type = type;
        }

        public ChatType getType() {
            return this.type;
        }

        public String getId() {
            return this.id;
        }

        public String getSenderId() {
            return this.senderId;
        }

        public String getText() {
            return this.text;
        }

        public UserProfile getContact() {
            return this.contact;
        }

        public Date getDate() {
            return this.date;
        }
    }
}

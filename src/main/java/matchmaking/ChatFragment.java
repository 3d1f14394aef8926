/*
 * Shows a one-to-one chat in a web view. The page's custom-scheme links drive sending and
 * appointment confirmation, and the matchmaking manager's listener callbacks drive loading and
 * status updates. On start the fragment registers as a listener and fetches messages. The result
 * JSON waits in pendingMessages until onPageFinished marks the page ready, and then loadMessages
 * turns each message into a loadMessage JavaScript call. Only one fetch is tracked at a time, in
 * loadTask, and onStop cancels it. Several callbacks are posted to the main-looper handler and
 * check getActivity before they touch the web view.
 */
package matchmaking;

import app.util.ApiHelper;
import app.util.AppUris;
import app.util.AppUtils;
import app.util.StringUtils;

import api.AppointmentApi;
import api.ApiBase;

import app.net.ResponseCallback;

import app.contacts.Contact;
import app.contacts.UserProfile;

import app.featureconfig.AppLog;
import app.featureconfig.FeatureConfig;

import app.web.WebFragment;

import android.content.DialogInterface;
import android.media.AudioAttributes;
import android.media.Ringtone;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;

import de.teldatix.android.eyeguidecf.EyeGuideCFApp;
import de.teldatix.android.eyeguidecf.R;

import java.net.HttpURLConnection;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Collection;
import java.util.Date;
import java.util.Iterator;
import java.util.Locale;
import java.util.TimeZone;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Displays a private chat conversation in a web view.
 **/
public class ChatFragment extends WebFragment implements
        MatchmakingListener {
    /**
     * Signed-in user read in createWebView; when null, onResume asks for a new login and onStart
     * skips fetching.
     */
    UserProfile user;
    /**
     * Creation time of the last message rendered from a server result, passed along with each
     * fetch.
     */
    Date lastMessageDate;
    /**
     * Taken from the page URI's "receiver" parameter; it is the fetch and send target and filters
     * isConversationOpen.
     */
    private String receiverId;
    private String initials;
    private String avatar;
    /**
     * Becomes true in onPageFinished; until then, fetched results are held in pendingMessages
     * instead of being rendered.
     */
    private boolean pageReady;
    /**
     * Latest unrendered result JSON; a newer result overwrites an older one that was never shown.
     */
    String pendingMessages;
    /**
     * Non-null while a fetch is in flight, so fetchMessages skips new requests; it is cleared in
     * onRequestResult and onStop.
     */
    AsyncTask loadTask;
    private Handler handler = new Handler(Looper.getMainLooper());

    /**
     * The "id" parameter comes from the Confirm link built in loadMessages. On success the
     * conversation is fetched again with status, so the page can show the appointment's new state;
     * both error paths show the default error.
     */
    private void handleConfirmLink(Uri uri) {
        String appointment = uri.getQueryParameter("id");
        AppointmentApi.confirmAppointment(getContext(),
                appointment, new ResponseCallback() {
                    @Override
                    public void onError(Exception e) {
                        ApiHelper.showDefaultError(getContext());
                    }

                    @Override
                    public void onResponse(String s) {
                        // asynchronously reload the page
                        fetchMessages(true);
                    }

                    @Override
                    public void onHttpError(int statusCode, String error) {
                        ApiHelper.showDefaultError(getContext());
                    }
                });
    }

    private String getReceiverId() {
        return receiverId;
    }

    /**
     * Plays the default notification sound with notification usage; any exception is logged and
     * never reaches the caller.
     */
    protected void playRingtone() {
        try {
            Uri alarmSound = RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION);
            Ringtone r = RingtoneManager.getRingtone(EyeGuideCFApp.getInstance(), alarmSound);

            if (r != null) {
                r.setAudioAttributes(new AudioAttributes.Builder()
                        .setUsage(AudioAttributes.USAGE_NOTIFICATION)
                        .setContentType(AudioAttributes.CONTENT_TYPE_MUSIC)
                        .build());
                r.play();
            }
            else {
                AppLog.logInfo("ringtone could not be loaded for uri " + alarmSound.toString());
            }
        } catch (Exception e) {
            AppLog.logUnknownThrowable(e);
        }
    }

    /**
     * The manager queues the text and returns a local message id. The message is shown at once,
     * escaped and marked queued, and onMessageResult later swaps that id for the final one.
     */
    protected void handleSendLink(Uri uri) {
        String message = uri.getQueryParameter("text");

        String messageId = MatchmakingManager.getInstance().queueMessage(receiverId, message, new Date(), user);
        String queuedStatus = getString(R.string.message_queued);
        appendMessage(messageId, StringUtils.escapeHtml(message), new Date(), queuedStatus, true, user.getId());
    }

    @Override
    public void onGroupResult(String groupId, String groupName, int numberOfMessages, String nextPage) {

    }

    @Override
    public void onUnreadMessages(String s, int num) {

    }

    @Override
    public void onBadgesChanged(int numberOfUnreadRequests, int numberOfUnreadMessages, int numberOfUnreadGroupMessages) {
    }

    /**
     * Reads the conversation parameters from the fragment's URI before super builds the view, so
     * they are set before the page loads and before onStart fetches.
     */
    @Override
    protected View createWebView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        this.receiverId = uri.getQueryParameter("receiver");
        this.initials = uri.getQueryParameter("initials");
        this.avatar = uri.getQueryParameter("avatar");

        this.user = ApiBase.getCurrentUser(getContext());
        return super.createWebView(inflater, container, savedInstanceState);
    }

    /**
     * A result is stored only if handleError finds no error, messages is non-null, and the chat
     * type is PRIVATE. loadTask is cleared in every case, so the next fetchMessages can start a
     * new request.
     */
    @Override
    public void onRequestResult(String userId, String messages, int errorCode, String errorMessage, ApiBase.ChatType type) {
        if (!handleError(errorCode, errorMessage)
                && messages != null && ApiBase.ChatType.PRIVATE.compareTo(type) == 0) {

            this.pendingMessages = messages;
            processPendingMessages();
        }
        this.loadTask = null;
    }

    /**
     * A non-null status is shown as an error text. Otherwise the page first renames the queued id
     * and then sets the sent text; changeStatus addresses the new id, so the order matters.
     */
    @Override
    public void onMessageResult(final String oldMessageId, final String newMessageId, final String status) {
        handler.post(new Runnable() {
            @Override
            public void run() {
                if (getActivity() == null) {
                    return;
                }

                if (status != null) {
                    ApiHelper.showErrorMessage(getContext(), status);
                }
                else
                if (oldMessageId != null && newMessageId != null) {
                    String statusScript = String.format("javascript: changeMessageId(%s, %s);",
                            StringUtils.quoteJs(oldMessageId),
                            StringUtils.quoteJs(newMessageId));

                    webView.loadUrl(statusScript);
                    AppLog.logInfo(statusScript);

                    statusScript = String.format("javascript: changeStatus(%s, %s);",
                            StringUtils.quoteJs(newMessageId),
                            StringUtils.quoteJs(getString(R.string.message_sent)));
                    webView.loadUrl(statusScript);
                    AppLog.logInfo(statusScript);
                }
            }
        });
    }

    @Override
    protected boolean canBookmark() {
        return false;
    }

    @Override
    protected boolean canShareUrl() {
        return false;
    }

    @Override
    protected boolean canShowHomeAction() {
        return false;
    }

    /**
     * Without a signed-in user the screen shows a login hint and asks the listener to refresh.
     */
    @Override
    public void onResume() {
        super.onResume();

        if (user == null) {
            ApiHelper.showErrorFromResource(getContext(), R.string.please_login_again);
            listener.refreshScreen();
        }
    }

    /**
     * Registers before fetching, so the listener is in place when the fetch reports back through
     * onRequestResult.
     */
    @Override
    public void onStart() {
        MatchmakingManager.getInstance().addListener(this);

        if (user != null) {
            fetchMessages(true);
        }
        super.onStart();
    }

    /**
     * Unregisters and cancels any in-flight fetch; clearing loadTask lets the next onStart fetch
     * again.
     */
    @Override
    public void onStop() {
        MatchmakingManager.getInstance().removeListener(this);
        if (this.loadTask != null) {
            this.loadTask.cancel(true);
            this.loadTask = null;
        }
        super.onStop();
    }

    @Override
    public void onContactRequestReceived() {

    }

    /**
     * Handles only app-scheme links. With the chat key as host, "send" and "confirm" paths are
     * acted on, and any other non-null path is still consumed. With the video-call key, a call is
     * requested only in demo mode but the link is consumed either way. All other URLs return false
     * and load normally.
     */
    @Override
    protected boolean shouldOverrideUrlLoading(WebView view, Uri uri) {
        if (AppUris.isAppScheme(uri.getScheme())) {
            String key = uri.getHost();

            if (key != null && key.equalsIgnoreCase(EyeGuideCFApp.getInstance().chatKey)) {
                String chatPath = AppUris.pathWithoutSlash(uri);
                if (chatPath != null) {
                    if (chatPath.equals("send")) {
                        handleSendLink(uri);
                    }
                    else
                    if (chatPath.equals("confirm")) {
                        handleConfirmLink(uri);
                    }

                    return true;
                }
            }
            else if (EyeGuideCFApp.getInstance().videoCallKey.equalsIgnoreCase(key)) {
                if (FeatureConfig.isDemoModeEnabled()) {
                    listener.onCallRequested(AppUris.chatUriWithCall(user.getId(), receiverId, title, initials,
                            avatar));
                }

                return true;
            }
        }

        return false;
    }


    /**
     * Returns true only when the sender matches this conversation's receiver and the fragment is
     * attached; in that case the chat is refetched and a sound plays.
     */
    @Override
    public boolean isConversationOpen(String from, int result, String error) {
        if (!from.equals (getReceiverId())) {
            // message is not for this conversation
            return false;
        }

        if (getActivity() != null) {
            // we received a message for the current conversation
            notifyNewMessage();
            return true;
        }

        return false;
    }

    /**
     * pageReady must be set before processPendingMessages, because that method renders nothing
     * until the page is ready.
     */
    @Override
    protected void onPageFinished(WebView view) {
        pageReady = true;
        super.onPageFinished(view);

        // show messages that arrived before the page was ready
        processPendingMessages();

        // Shown every time the page finishes loading while push notifications are off; the
        // positive button opens the "common" settings URI.
        if (!FeatureConfig.isPushNotificationsEnabled() && getContext() != null) {
            AlertDialog.Builder builder = new AlertDialog.Builder(getContext());
            builder.setMessage(R.string.push_message_is_disabled);
            builder.setPositiveButton(R.string.title_settings, new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int which) {
                    listener.onCallRequested(AppUris.settingsUri("common"));
                }
            });
            builder.setNegativeButton(android.R.string.cancel, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialogInterface, int i) {

                }
            });
            builder.create().show();

        }

    }

    @Override
    public void onContactRemoved() {

    }

    /**
     * Builds one script with a changeStatus call for each id, so two receipts give "javascript: "
     * followed by two calls; an empty collection loads the bare prefix.
     */
    @Override
    public void onReadReceipts(final Collection readReceipts) {
        handler.post(new Runnable() {
            @Override
            public void run() {
                if (getActivity() == null) {
                    return;
                }

                String statusScript = "javascript: ";

                for (Object id : readReceipts) {
                    statusScript += String.format("changeStatus(%s, %s);",
                            StringUtils.quoteJs((String) id),
                            StringUtils.quoteJs(getString(R.string.message_read)));
                }

                webView.loadUrl(statusScript);
                AppLog.logInfo(statusScript);
            }
        });
    }

    /**
     * If "user" is null, an error is shown and nothing is rendered. Any missing message field
     * throws JSONException, and processPendingMessages catches it; messages appended before the
     * failing one stay on the page.
     */
    protected void loadMessages(String messageJson) throws JSONException {
        JSONObject responseObject = new JSONObject(messageJson);
        if (responseObject.isNull("user")) {
            ApiHelper.showErrorFromResource(getContext(), R.string.error_contact_unavailable);
            return;
        }

        JSONArray messages = responseObject.getJSONArray("messages");
        JSONObject contactObject = responseObject.getJSONObject("user");

        for (int index = 0; index < messages.length(); index++) {
            JSONObject messageObject = messages.getJSONObject(index);
            String messageId = messageObject.getString("id");
            String message = messageObject.getString("message");
            String createdAt = messageObject.getString("created_at");
            String senderId = messageObject.getString("sender_id");
            String isRead = messageObject.getString("read");
            String isSent = messageObject.getString("sent");
            String type = messageObject.getString("type");
            // read "1" gives the read text; otherwise sent "1" gives the delivered text; otherwise
            // the sent text. For example, read "0" with sent "1" shows the delivered text.
            String readStatus = "1".equals(isRead) ?
                    getString(R.string.message_read) :
                    "1".equals(isSent) ?
                            getString(R.string.message_delivered) : getString(R.string.message_sent);

            boolean isSelf = user.getId().equals(senderId);

            // Appointment messages carry JSON in the message field. Own messages with block_state
            // 2 show the confirmed text, the start time and a room/table receipt, and state 3
            // shows canceled. Messages from the other party with state 2 also get a Confirm link
            // to the confirm path handled by handleConfirmLink.
            if (type.equals("appointment")) {
                // in case of appointments, show a special status
                // and an appointment receipt
                // if it is a pending appointment, then add a confirmation link
                JSONObject appointmentData = new JSONObject(message);
                // Escaping happens before the state checks, so any block_state other than 2 or 3
                // shows the escaped raw JSON.
                message = StringUtils.escapeHtml(message);
                // "from" is read as epoch milliseconds and formatted with the default locale's
                // date-time format.
                long time = appointmentData.getLong("from");
                Calendar fromDate = Calendar.getInstance(); // creates calendar

                fromDate.setTimeInMillis(time);

                DateFormat fmt = DateFormat.getDateTimeInstance();
                if (isSelf) {
                    if (appointmentData.getInt("block_state") == 2) {
                        message = getString(R.string.appointment_confirmed);
                        message += "<br/>" + fmt.format(fromDate.getTime());
                        message += "<br/>" + getString(R.string.appointment_receipt,
                                StringUtils.escapeHtml(appointmentData.getString("room")),
                                StringUtils.escapeHtml(appointmentData.getString("table_no")));
                    }
                    else if (appointmentData.getInt("block_state") == 3) {
                        message = getString(R.string.appointment_canceled);
                    }
                }
                else {
                    if (appointmentData.getInt("block_state") == 2) {
                        message = getString(R.string.appointment_confirmation_required);
                        message += "<br/>" + fmt.format(fromDate.getTime());
                        message += "<br/>" + getString(R.string.appointment_receipt,
                                StringUtils.escapeHtml(appointmentData.getString("room")),
                                StringUtils.escapeHtml(appointmentData.getString("table_no")));
                        message += "<br/><a href=\"egcf-link://chat/confirm?id=" + Uri.encode(appointmentData.getString("id")) + "\">Confirm</a>";
                    }
                    else if (appointmentData.getInt("block_state") == 3) {
                        message = getString(R.string.appointment_canceled_by_other);
                    }
                }
            }
            else {
                // Only an empty first message becomes the italic new-conversation placeholder;
                // later empty messages are escaped as they are.
                if (index == 0 && TextUtils.isEmpty(message)) {
                    message = "<i>" + getString(R.string.new_conversation_message) + "</i>";
                }
                else {
                    message = StringUtils.escapeHtml(message);
                }
            }

            // Assigned for every message, so after the loop it holds the last message's date.
            appendMessage(messageId, message, (lastMessageDate = AppUtils.parseIsoDate(createdAt)), readStatus, isSelf, senderId);
        }

        // An unconfirmed contact gets a confirmation prompt with the contact URL and an ignore URL
        // made by replacing "/contact/" with "/ignore/", for example ".../contact/7" becomes
        // ".../ignore/7".
        String contactUrl = null;
        if (contactObject != null) {
            Contact contact = Contact.fromJson(contactObject);
            if (!contact.matchConfirmed) {
                contactUrl = contact.getContactUrl();
            }
        }

        if (!TextUtils.isEmpty(contactUrl)) {
            String confirmationScript = String.format("javascript: addConfirmation(%s, %s, %s, %s);",
                    StringUtils.quoteJs(contactUrl),
                    StringUtils.quoteJs(getString(R.string.selection_ask_for_confirmation)),
                    StringUtils.quoteJs(contactUrl.replace("/contact/", "/ignore/")),
                    StringUtils.quoteJs(getString(R.string.selection_matchmaking)));
            webView.loadUrl(confirmationScript);
        }
    }

    /**
     * While a task is in flight the call is dropped, not queued; requestStatus is passed through
     * to the manager unchanged.
     */
    protected void fetchMessages(boolean requestStatus) {
        if (loadTask == null) {
            loadTask = MatchmakingManager.getInstance().sendPrivateMessage(getContext(), requestStatus, user, receiverId, lastMessageDate);
        }
    }

    /**
     * Posted to the main looper. The refetch runs only while the fragment is attached, but the
     * sound plays regardless.
     */
    protected void notifyNewMessage() {
        handler.post(new Runnable() {
            @Override
            public void run() {
                if (getActivity() != null) {
                    fetchMessages(false);
                }

                playRingtone();
            }
        });
    }

    /**
     * Returns true when the error was handled and the caller should ignore the result. A 403
     * clears the session and opens the start URI; any other non-null message shows a toast and
     * refreshes. Other codes with a null message count as success.
     */
    protected boolean handleError(int errorCode, String errorMessage) {
        if (errorCode == HttpURLConnection.HTTP_FORBIDDEN) {
            ApiHelper.clearSession();
            listener.onCallRequested(listener.getStartUri());
            return true;
        }
        else
        if (errorMessage != null) {
            Toast.makeText(EyeGuideCFApp.getInstance(), R.string.message_not_delivered, Toast.LENGTH_SHORT).show();
            listener.refreshScreen();
            return true;
        }

        return false;
    }

    /**
     * Runs only when the page is ready and a result is waiting. pendingMessages is cleared even
     * after a parse failure, so the same bad JSON is not retried.
     */
    protected void processPendingMessages() {
        if (this.pageReady && this.pendingMessages != null) {
            try {
                loadMessages(this.pendingMessages);
            } catch(Exception ex) {
                AppLog.logInfo(this.pendingMessages);
                AppLog.logUnknownThrowable(ex);
            }

            pendingMessages = null;
        }
    }

    /**
     * Uses this conversation's initials and avatar and leaves the author name empty.
     */
    protected void appendMessage(String messageId, String message, Date receivedAt, String statusText, boolean isSelf, String senderId) {
        loadMessageScript(messageId, message, receivedAt, statusText, isSelf, senderId, null, initials, avatar);
    }

    /**
     * Null initials, avatar and author become empty strings. The status text is passed only for
     * own messages, and direction is "outgoing" or "incoming"; every argument is quoted with
     * quoteJs before being placed in the script.
     */
    protected void loadMessageScript(String messageId, String message, Date receivedAt, String statusText, boolean isSelf, String senderId, String authorName, String initials, String avatar) {
        SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd'T'hh:mm:ss'Z'", Locale.ROOT);
        sdf.setTimeZone(TimeZone.getTimeZone("UTC"));

        // call the message loading function
        String loadScript = String.format("javascript: loadMessage(%s, %s, %s, %s, %s, %s, %s, %s, %s);",
                StringUtils.quoteJs(messageId),
                StringUtils.quoteJs(initials == null ? "" : initials),
                StringUtils.quoteJs(avatar == null ? "" : avatar),
                StringUtils.quoteJs(message),
                StringUtils.quoteJs(AppUtils.formatIsoUtc(receivedAt)),
                StringUtils.quoteJs(!isSelf ? "" : statusText),
                StringUtils.quoteJs(isSelf ? "outgoing" : "incoming"),
                StringUtils.quoteJs(senderId),
                StringUtils.quoteJs(authorName == null ? "" : authorName)
                );

        webView.loadUrl(loadScript);
    }
}

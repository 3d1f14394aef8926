/*
 * Sends chat calls: it fetches private and group messages, lists chat users, posts messages and
 * changes group subscriptions. Each method parses the buildUrl result into a Uri.Builder, adds
 * parameters with appendQueryParameter, which encodes them, and signs the request with the device
 * header. sendMessage picks the group or private endpoint by ChatType, and both routes share
 * postMessage. Every call takes the me value from the caller's UserProfile.
 */
package api;

import app.contacts.UserProfile;
import app.net.HttpRequestTask;
import app.net.ResponseCallback;
import app.util.AppUtils;

import android.content.Context;
import android.net.Uri;
import android.os.AsyncTask;

import java.util.Date;

import okhttp3.MediaType;
import okhttp3.Request;
import okhttp3.RequestBody;

public abstract class ChatApi extends ApiBase {

    public static AsyncTask getMessages(Context context, boolean showSpinner, ResponseCallback callback, UserProfile currentUser, String peer, Date timeStampOfLast) {
        Uri.Builder uriBuilder = Uri.parse(buildUrl(context, "messagesV2", currentUser.getId())).buildUpon();
        uriBuilder.appendQueryParameter("peer", peer);
        // With no timestamp the created_after filter is left out; otherwise it asks only for
        // messages after that UTC time.
        if (timeStampOfLast != null) {
            uriBuilder.appendQueryParameter("created_after", AppUtils.formatUtcDateTime(timeStampOfLast));
        }
        // Message fetches skip the cache by using HttpRequestTask directly.
        final Request request = new RequestBuilder().withDeviceAuth(context).url(uriBuilder.build().toString()).get().build();
        return new HttpRequestTask(context, showSpinner, request, callback).execute();
    }

    public static AsyncTask getGroupMessages(Context context, boolean showSpinner, ResponseCallback callback, UserProfile currentUser, String groupId, Date timeStampOfLast) {
        Uri.Builder uriBuilder = Uri.parse(buildUrl(context, "groups/messages", currentUser.getId())).buildUpon();
        uriBuilder.appendQueryParameter("group_id", groupId);
        if (timeStampOfLast != null) {
            uriBuilder.appendQueryParameter("created_after", AppUtils.formatUtcDateTime(timeStampOfLast));
        }
        final Request request = new RequestBuilder().withDeviceAuth(context).url(uriBuilder.build().toString()).get().build();
        return new HttpRequestTask(context, showSpinner, request, callback).execute();
    }

    public static AsyncTask getChatUsers(String onlyConfirmed, String nameFilter, Context context, boolean showSpinner, ResponseCallback callback, UserProfile currentUser, boolean readFromCache, boolean processInParallel) {
        Uri.Builder uriBuilder = Uri.parse(buildUrl(context, "chatusersV2", currentUser.getId())).buildUpon();
        // Each filter is sent only when non-null, and onlyConfirmed is passed as its string form.
        if (onlyConfirmed != null) {
            uriBuilder.appendQueryParameter("confirmed", onlyConfirmed);
        }
        if (nameFilter != null) {
            uriBuilder.appendQueryParameter("search", nameFilter);
        }
        return executeCachedTask(context, uriBuilder.build().toString(), showSpinner, callback, readFromCache, processInParallel);
    }

    public static AsyncTask sendMessage(Context context, boolean showSpinner, ResponseCallback callback, UserProfile currentUser, String uuid, String nickname, String text, Date createdAt, ChatType chatType) {
        // Every value but GROUP goes to the private endpoint, and a null chatType throws
        // NullPointerException at the switch.
        switch (chatType) {
            case GROUP:
                return sendToGroup(context, showSpinner, callback, currentUser, uuid, nickname, text, createdAt);
            case PRIVATE:
            default:
                return sendToPeer(context, showSpinner, callback, currentUser, uuid, nickname, text, createdAt);
        }
    }

    private static AsyncTask postMessage(Context context, boolean showSpinner, ResponseCallback callback, UserProfile currentUser, final String uuid, final String recipientId, final String text, Date writtenAt, String path, String recipientKey) {
        Uri.Builder uriBuilder = Uri.parse(buildUrl(context, path, currentUser.getId())).buildUpon();
        uriBuilder.appendQueryParameter("uuid", uuid);
        // recipientKey is "group_id" or "peer", and its value is what the callers pass as
        // nickname.
        uriBuilder.appendQueryParameter(recipientKey, recipientId);
        uriBuilder.appendQueryParameter("written_at", AppUtils.formatUtcDateTime(writtenAt));

        // The raw message text is the body, typed text/html, while uuid and the UTC written_at
        // time go in the query.
        RequestBody dataBody = RequestBody.create(
                MediaType.parse("text/html"), text);
        final Request request = new RequestBuilder().withDeviceAuth(context)
            .url(uriBuilder.build().toString()).post(dataBody).build();
        return new HttpRequestTask(context, showSpinner, request, callback).execute();
    }

    private static AsyncTask sendToGroup(Context context, boolean showSpinner, ResponseCallback callback, UserProfile currentUser, final String uuid, final String nickname, final String text, Date createdAt) {
        return postMessage(context, showSpinner, callback, currentUser, uuid, nickname, text, createdAt, "groups/send", "group_id");
    }

    private static AsyncTask sendToPeer(Context context, boolean showSpinner, ResponseCallback callback, UserProfile currentUser, final String uuid, final String nickname, final String text, Date createdAt) {
        return postMessage(context, showSpinner, callback, currentUser, uuid, nickname, text, createdAt, "messages/send", "peer");
    }

    public static AsyncTask setGroupSubscription(Context context, boolean showSpinner, ResponseCallback callback, UserProfile currentUser, String groupId, boolean subscribe) {
        // Subscribing and unsubscribing differ only in the path; both send the group id the same
        // way.
        String path = subscribe ? "groups/subscribe" : "groups/unsubscribe";
        Uri.Builder uriBuilder = Uri.parse(buildUrl(context, path, currentUser.getId())).buildUpon();
        uriBuilder.appendQueryParameter("group_id", groupId);

        // OkHttp's post needs a non-null body, so an empty byte array with no media type is sent.
        RequestBody dataBody = RequestBody.create(
                null, new byte[0]);

        final Request request = new RequestBuilder().withDeviceAuth(context)
            .url(uriBuilder.build().toString()).post(dataBody).build();
        return new HttpRequestTask(context, showSpinner, request, callback).execute();
    }
}

/*
 * Callbacks that MatchmakingManager fans out to registered listeners: group and chat request
 * results, per-message send results, badge counts, and pushes for messages, contact requests and
 * read receipts. Returning true from isConversationOpen suppresses the chat notification.
 */
package matchmaking;

import api.ApiBase.ChatType;

import java.util.Collection;

public interface MatchmakingListener {
    void onGroupResult(String groupid, String response, int httpCode, String errorMsg);
    void onUnreadMessages(String sender, int badgeCount);
    void onBadgesChanged(int unreadMessages, int contactRequests, int appointmentRequests);
    void onRequestResult(String user, String result, int httpCode, String errorMsg, ChatType type);
    void onMessageResult(String id, String sent, String error);
    void onContactRequestReceived();
    boolean isConversationOpen(String from, int badgeCount, String group);
    void onContactRemoved();
    void onReadReceipts(Collection messageIds);
}

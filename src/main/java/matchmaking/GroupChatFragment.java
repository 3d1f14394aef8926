/*
 * Runs a group conversation in the chat web view and lets the user follow or unfollow the group.
 * The group id comes from the screen URI when the web view is created. fetchMessages and
 * onRequestResult load history through MatchmakingManager one request at a time, and loadMessages
 * renders each message into the page. The mode field drives the follow menu item. It toggles
 * between 2 and 4 after a successful group request, and a server "subscribed" flag can force it to
 * 4.
 */
package matchmaking;

import api.ApiBase;
import app.util.AppUtils;
import app.util.StringUtils;

import android.net.Uri;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Toast;

import de.teldatix.android.eyeguidecf.EyeGuideCFApp;
import de.teldatix.android.eyeguidecf.R;

import java.util.Date;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class GroupChatFragment extends ChatFragment {

	private String groupId;
	/**
	 * toggleMode only produces 2 and 4. Mode 4 counts as admin mode, and the menu icon and title
	 * are derived from this value.
	 */
	private int mode = 2;

	private boolean isAdminMode() {
		return mode == 4;
	}

	private void subscribe() {
		// The last argument is true while not in mode 4 and false in mode 4.
		MatchmakingManager.getInstance().requestGroupSend(getContext(), true, user, groupId, !isAdminMode());
	}
	
	// 0 or a mode with bit 2 becomes 4, otherwise a mode with bit 4 becomes 2
	private void toggleMode() {
		// Example: mode 2 gives 4, mode 4 gives 2, and mode 6 gives 4 because bit 2 is checked
		// first.
		if ((mode & 2) != 0 || mode == 0) {
			mode = 4;
		} else if ((mode & 4) != 0) {
			mode = 2;
		}
	}

	@Override
	protected void handleSendLink(Uri uri) {
		String message = uri.getQueryParameter("text");
		// The message is queued for sending and shown at once under its local id, escaped as HTML
		// and marked as sent by this user.
		String localId = MatchmakingManager.getInstance().queueMessageWithId(groupId, message, new Date(), user, ApiBase.ChatType.GROUP);
		appendMessage(localId, StringUtils.escapeHtml(message), new Date(), getString(R.string.chat_self), true, user.getId());
	}

	@Override
	public void onGroupResult(String groupId, String chatId, int sc, String err) {
		if (!handleError(sc, err)) {
			// Only results for this group count, and only when a chat id came back or the status
			// is 200; anything else leaves the mode unchanged.
			if (this.groupId.compareTo(groupId) == 0 && (chatId != null || sc == 200)) {
				toggleMode();
				refreshMenu();
				// The mode was just toggled, so mode 4 means the request subscribed and the toast
				// says so.
				if (isAdminMode()) {
					Toast.makeText(EyeGuideCFApp.getInstance().getApplicationContext(), getString(R.string.chat_subscribed), Toast.LENGTH_LONG).show();
				} else {
					Toast.makeText(EyeGuideCFApp.getInstance().getApplicationContext(), getString(R.string.chat_unsubscribed), Toast.LENGTH_LONG).show();
				}
			}
		}
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		if (item.getItemId() == R.id.followBn) {
			subscribe();
			return true;
		}
		return super.onOptionsItemSelected(item);
	}

	@Override
	protected View createWebView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		// Read here so that groupId is set before the web view is created.
		groupId = uri.getQueryParameter("group");
		return super.createWebView(inflater, container, savedInstanceState);
	}

	@Override
	public void onRequestResult(String sender, String chatId, int sc, String err, ApiBase.ChatType chatType) {
		if (!handleError(sc, err)) {
			if (chatId != null && ApiBase.ChatType.GROUP.compareTo(chatType) == 0) {
				// Stores the returned chat id in pendingMessages and processes it right away.
				pendingMessages = chatId;
				processPendingMessages();
			}
		}
		// Cleared on every result, error or not, so fetchMessages can start the next request.
		loadTask = null;
	}

	@Override
	public void configureMenu(Menu menu) {
		super.configureMenu(menu);
		MenuItem follow = menu.findItem(R.id.followBn);
		// The follow item stays hidden until the web view exists.
		if (webView != null) {
			int icon = AppUtils.getStatusIconResId(mode);
			int title = AppUtils.getThemeResId(mode);
			follow.setIcon(icon);
			follow.setTitle(title);
			follow.setVisible(true);
		} else {
			follow.setVisible(false);
		}
	}
	
	@Override
	public boolean isConversationOpen(String groupId, int count, String chatId) {
		// Compares the stored group id with the chatId argument, not groupId. A match while the
		// fragment is attached flags a new message and returns true.
		if (this.groupId != null && this.groupId.equals(chatId) && getActivity() != null) {
			notifyNewMessage();
			return true;
		}
		return false;
	}
	
	@Override
	protected void loadMessages(String message) throws JSONException {
		JSONArray messages;
		JSONObject data = null;
		// Accepts either an object holding a "messages" array or a bare array. If the object
		// parses but lacks that array, the bare-array parse throws and the exception propagates.
		try {
			data = new JSONObject(message);
			messages = data.getJSONArray("messages");
		} catch (JSONException e) {
			messages = new JSONArray(message);
		}
		if (messages.length() > 0) {
			JSONObject msg;
			for (int i = 0; i < messages.length(); i++) {
				msg = messages.getJSONObject(i);
				String mid = msg.getString("id");
				String stext = msg.getString("message");
				String sdate = msg.getString("created_at");
				String suid = msg.getString("sender_id");
				String photo = AppUtils.optJsonString(msg, "sender_photo");
				String fullName = AppUtils.optJsonString(msg, "sender_fullName");
				// Overwritten for each message, so after the loop it holds the last message's
				// date, which fetchMessages passes to sendGroupMessage.
				lastMessageDate = AppUtils.parseIsoDate(sdate);
				boolean isSender = user.getId().equals(suid);
				if (isSender) {
					getString(R.string.chat_self_label);
				}
				loadMessageScript(mid, StringUtils.escapeHtml(stext), lastMessageDate, "", isSender, suid, fullName, StringUtils.initials(fullName), photo);
			}
		}
		// Only the object form can carry "subscribed". It can switch the mode to 4 but never back
		// to 2.
		if (data != null && data.has("subscribed")) {
			boolean subscribed = data.getBoolean("subscribed");
			if (subscribed && !isAdminMode()) {
				// force admin mode
				toggleMode();
				refreshMenu();
			}
		}
	}

	@Override
	protected void fetchMessages(boolean reset) {
		// Skipped while a load is still in flight.
		if (loadTask == null) {
			loadTask = MatchmakingManager.getInstance().sendGroupMessage(getContext(), reset, user, groupId, lastMessageDate);
		}
	}

}

package matchmaking;

import api.ApiBase;
import app.browse.InboxFragment;
import app.util.AppUris;

import android.os.Bundle;
import android.os.Handler;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.View;
import android.view.ViewGroup;

import java.util.Collection;

public class ChatListFragment extends BaseChatScreen implements ChatUpdateListener {

	public ChatListFragment() {
		// The base class's text watcher is switched off before any view of this screen is created.
		suppressTextWatcher = true;
	}
	
	private Handler handler = new Handler();
	
	private void reloadChat() {
		getController().resetFilter();
	}

	private void reloadFeed() {
		getController().resetFilter();
	}

	@Override
	public int getLayoutResId() {
		return -1;
	}
	
	@Override
	public void configureMenu(Menu menu) {
		
	}


	@Override
	public void onGroupResult(String groupId, String chatId, int sc, String err) {
		// do nothing
	}


	@Override
    protected View createWebView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) throws Exception {
		View view = super.createWebView(inflater, container, savedInstanceState);
		// The controller must be an InboxFragment, here and in every callback below, or the cast
		// throws.
		if (!((InboxFragment)getController()).isUnconfirmed()) {
			refreshFab();
		}
		return view;
	}

	@Override
	public void onDataChanged() {
		super.onDataChanged();
		paddingBottom.setVisibility(View.GONE);
	}

	@Override
	public void onRequestResult(String sender, String chatId, int sc, String err, ApiBase.ChatType chatType) {
		// do nothing
	}

	@Override
	public void onMessageResult(String chatId, String appointmentId, String date) {
		// do nothing
	}

	@Override
	public void onStart() {
		// The listener is added before the base start and removed before the base stop, so updates
		// arrive only while the screen is started.
		MatchmakingManager.getInstance().addListener(this);
		super.onStart();
	}
	
	@Override
	public void onStop() {
		MatchmakingManager.getInstance().removeListener(this);
		super.onStop();
	}
	
	@Override
	public void onContactRequestReceived() {
		if (!((InboxFragment)getController()).isConfirmedOnly()) {
			// Posted to the handler of the thread that built the fragment, so the reload runs
			// there and not inside the listener call.
			handler.post(() -> reloadFeed());
		}
	}
	
	@Override
	public boolean isConversationOpen(String groupId, int count, String chatId) {
		// update badges
		if (groupId != null && chatId == null) {
			((InboxFragment)getController())
				.setItemCountFor(groupId, count);
		}
		return false;
	}
	
	@Override
	public void onUnreadMessages(String groupId, int count) {
		// update badges
		if (groupId != null) {
			((InboxFragment)getController()).setItemCountFor(groupId, count);
		}
	}
	
	@Override
	protected void onFilterHint() {
		if (this.listener != null) {
			listener.onCallRequested(AppUris.appointmentListUri());
		}
	}
	
	@Override
	public void onReadReceipts(Collection pairs) {
	}
	
	@Override
	public void onContactRemoved() {
		handler.post(() -> reloadChat());
	}
	
	@Override
	public void onBadgesChanged(int cq, int cs, int ct) {
	}

	@Override
	protected boolean isFilterAvailable() {
		return false;
	}
	
}

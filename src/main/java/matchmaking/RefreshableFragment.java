/*
 * Reloads a searchable list whenever MatchmakingManager notifies its observers. It registers in
 * onStart and unregisters in onStop, so only started fragments listen.
 */
package matchmaking;

import android.os.Handler;

import app.ui.list.SearchableListFragment;

public class RefreshableFragment extends SearchableListFragment implements RefreshListener {
	
	/**
	 * Bound to the looper of the thread that constructs the fragment.
	 */
	private Handler handler = new Handler();
	
	private void reloadView() {
		getController().resetFilter();
	}

	@Override
	public void onRefresh() {
		// Posting lets onRefresh be called from any thread; the filter reset runs later on the
		// handler's thread.
		handler.post(() -> reloadView());
	}

	@Override
	public void onStart() {
		super.onStart();
		MatchmakingManager.getInstance().addObserver(this);
	}

	@Override
	public void onStop() {
		super.onStop();
		MatchmakingManager.getInstance().removeObserver(this);
	}
	
}

package matchmaking;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;

import app.util.DisplayUtils;

/**
 * Base of the chat list screens: the matchmaking list with a blank footer that keeps the last entry clear of the
 * floating action button.
 */
public abstract class BaseChatScreen extends MatchmakingListFragment {

    protected View paddingBottom;

    @Override
    protected View createWebView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) throws Exception {
        View view = super.createWebView(inflater, container, savedInstanceState);
        paddingBottom = new View(getContext());
        paddingBottom.setLayoutParams(new AbsListView.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, DisplayUtils.dpToPx(88)));
        getListView().addFooterView(paddingBottom, null, false);
        return view;
    }
}

// Stand-in for eu.erikw.PullToRefreshListView (the library is not served): a ListView with a header row that, when the
// list at its top is pulled down far enough and released, turns to "refreshing" and calls the OnRefreshListener until
// onRefreshComplete(). Item clicks are passed on with the position counted without the header rows.
package eu.erikw;

import android.content.Context;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.MotionEvent;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.TextView;

public class PullToRefreshListView extends ListView {
    private enum State { PULL_TO_REFRESH, RELEASE_TO_REFRESH, REFRESHING }

    private final TextView header;
    private State state = State.PULL_TO_REFRESH;
    private String textPullToRefresh = "Pull to refresh";
    private String textReleaseToRefresh = "Release to refresh";
    private String textRefreshing = "Refreshing";
    private OnRefreshListener onRefreshListener;
    private float downY = -1;

    public PullToRefreshListView(Context context) {
        this(context, null);
    }

    public PullToRefreshListView(Context context, AttributeSet attrs) {
        this(context, attrs, android.R.attr.listViewStyle);
    }

    public PullToRefreshListView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        // The header is a bare line of text, whereas the library's header also has an arrow image
        // and a progress spinner.
        header = new TextView(context);
        header.setGravity(Gravity.CENTER);
        addHeaderView(header, null, false);
        showHeader(0);
    }

    public void setTextPullToRefresh(String text) {
        textPullToRefresh = text;
        updateHeader();
    }

    public void setTextReleaseToRefresh(String text) {
        textReleaseToRefresh = text;
        updateHeader();
    }

    public void setTextRefreshing(String text) {
        textRefreshing = text;
        updateHeader();
    }

    public void setOnRefreshListener(OnRefreshListener onRefreshListener) {
        this.onRefreshListener = onRefreshListener;
    }

    /** Shows the header as refreshing and calls the listener, as a pull and release does. */
    public void setRefreshing() {
        state = State.REFRESHING;
        updateHeader();
        showHeader(headerHeight());
        setSelection(0);
        if (onRefreshListener != null) {
            onRefreshListener.onRefresh();
        }
    }

    public void onRefreshComplete() {
        state = State.PULL_TO_REFRESH;
        updateHeader();
        showHeader(0);
    }

    @Override
    public void setOnItemClickListener(final AdapterView.OnItemClickListener listener) {
        super.setOnItemClickListener(listener == null ? null
                : (parent, view, position, id) -> listener.onItemClick(parent, view, position - getHeaderViewsCount(), id));
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        if (state != State.REFRESHING) {
            switch (event.getActionMasked()) {
                case MotionEvent.ACTION_DOWN:
                    downY = getFirstVisiblePosition() == 0 ? event.getY() : -1;
                    break;
                case MotionEvent.ACTION_MOVE:
                    if (downY >= 0) {
                        int pulled = Math.max(0, Math.round((event.getY() - downY) / 2));
                        state = pulled > headerHeight() ? State.RELEASE_TO_REFRESH : State.PULL_TO_REFRESH;
                        updateHeader();
                        showHeader(pulled);
                    }
                    break;
                case MotionEvent.ACTION_UP:
                case MotionEvent.ACTION_CANCEL:
                    downY = -1;
                    if (state == State.RELEASE_TO_REFRESH && event.getActionMasked() == MotionEvent.ACTION_UP) {
                        setRefreshing();
                    } else {
                        showHeader(0);
                    }
                    break;
                default:
                    break;
            }
        }
        return super.onTouchEvent(event);
    }

    private int headerHeight() {
        return Math.round(60 * getResources().getDisplayMetrics().density);
    }

    /**
     * The header height changes at once here, whereas the library animates the header back.
     */
    private void showHeader(int height) {
        header.setLayoutParams(new AbsListView.LayoutParams(LayoutParams.MATCH_PARENT, height));
    }

    private void updateHeader() {
        header.setText(state == State.REFRESHING ? textRefreshing
                : state == State.RELEASE_TO_REFRESH ? textReleaseToRefresh : textPullToRefresh);
    }

    public interface OnRefreshListener {
        void onRefresh();
    }
}

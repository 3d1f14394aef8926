/*
 * Passes each scroll of the web content on to at most one listener, set through
 * setCustomOnScrollChangedCallback, as the new horizontal and vertical offsets; the old offsets
 * are dropped. Without a listener it scrolls like a plain WebView.
 */
package de.teldatix.android.eyeguidecf.views;

import android.content.Context;
import android.util.AttributeSet;
import android.webkit.WebView;

/**
 * A web view that tells a listener when its content scrolls.
 */
public class ObservableWebView extends WebView {

    /** Told the new scroll position of the content. */
    public interface ScrollListener {
        void onScrollChanged(int x, int y);
    }

    private ScrollListener scrollListener;

    public ObservableWebView(Context context) {
        super(context);
    }

    public ObservableWebView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public ObservableWebView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    public void setCustomOnScrollChangedCallback(ScrollListener listener) {
        this.scrollListener = listener;
    }

    @Override
    protected void onScrollChanged(int l, int t, int oldl, int oldt) {
        super.onScrollChanged(l, t, oldl, oldt);
        // Passing null to the setter removes the listener. The super call above runs first, so the
        // view's own scroll handling is done before the listener is told.
        if (scrollListener != null) {
            scrollListener.onScrollChanged(l, t);
        }
    }
}

package app.web;

import android.webkit.WebResourceRequest;
import android.webkit.WebView;
import android.webkit.WebViewClient;

/**
 * Base of the app's web view clients: every URL a page wants to load goes to {@link #handleUrl}, which returns true
 * when the app handled it itself.
 */
public abstract class BaseWebViewClient extends WebViewClient {

    private boolean progressEnabled;

    public abstract boolean handleUrl(WebView view, String url);

    @Override
    public boolean shouldOverrideUrlLoading(WebView view, String url) {
        return handleUrl(view, url);
    }

    @Override
    public boolean shouldOverrideUrlLoading(WebView view, WebResourceRequest request) {
        return handleUrl(view, request.getUrl().toString());
    }

    /** Whether the client hides the loading view when a page has finished. */
    public void setProgressEnabled(boolean progressEnabled) {
        this.progressEnabled = progressEnabled;
    }

    public boolean isProgressEnabled() {
        return progressEnabled;
    }
}

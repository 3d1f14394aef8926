/*
 * Shows a progress layout instead of the web view until a page finishes loading, then swaps the
 * two. Callers can pass false to finishPageLoad to keep the placeholder after loading, and call
 * showContent later.
 */
package app.web;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;

public class PlaceholderWebFragment extends WebFragment {
    @Override
    protected View createWebView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = super.createWebView(inflater, container, savedInstanceState);
        this.showPlaceholder();
        return view;
    }

    @Override
    protected void onPageFinished(WebView view) {
        this.finishPageLoad(view, true);
    }

    protected void showContent() {
        this.switchViews(false);
    }

    protected void finishPageLoad(WebView view, boolean showContent) {
        super.onPageFinished(view);
        if (showContent) {
            this.showContent();
        }

    }

    protected void switchViews(boolean placeholderVisible) {
        // 8 is View.GONE and 0 is View.VISIBLE, so exactly one of the two views is shown.
        this.webView.setVisibility(placeholderVisible ? 8 : 0);
        this.progressLayout.setVisibility(placeholderVisible ? 0 : 8);
    }

    protected void showPlaceholder() {
        this.switchViews(true);
    }
}

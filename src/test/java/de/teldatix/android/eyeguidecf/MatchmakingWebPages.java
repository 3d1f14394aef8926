package de.teldatix.android.eyeguidecf;

import android.webkit.WebView;

import java.util.ArrayList;
import java.util.List;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowWebView;

/**
 * Robolectric's WebView runs no page and keeps only the last URL it was told to load. The chat and call screens show
 * their content by loading javascript: URLs into their page one after the other; this shadow keeps them all, so that a
 * test can read what the page was given to show.
 */
@Implements(WebView.class)
public class MatchmakingWebPages extends ShadowWebView {
    /**
     * Every URL given to loadUrl, in call order; the list only grows for the life of this WebView.
     */
    private final List<String> loaded = new ArrayList<>();

    @Implementation
    @Override
    protected void loadUrl(String url, java.util.Map<String, String> headers) {
        // Recorded before passing it on, so the superclass still keeps its own record of the last
        // URL.
        loaded.add(url);
        super.loadUrl(url, headers);
    }

    /** Every URL the page was told to load, in order. */
    public List<String> getLoadedUrls() {
        // The list itself is returned, so later loads show up in it too.
        return loaded;
    }
}

/*
 * Holds a Uri with integer flags and an optional navigation callback for one request. The Uri is
 * fixed at construction; setCallback returns the same object, so it can be chained onto new
 * UriRequest(...).
 */
package app.transfer;

import app.oauth.NavigationManager;

import android.net.Uri;

public class UriRequest {
    private String label;
    private int flags;
    private final Uri uri;
    private NavigationManager.NavigationPoint callback;

    public UriRequest(int flags, Uri uri) {
        this.flags = flags;
        this.uri = uri;
    }

    public NavigationManager.NavigationPoint getCallback() {
        return callback;
    }

    public String getLabel() {
        return label;
    }

    public int getFlags() {
        return flags;
    }

    public Uri getUri() {
        return uri;
    }

    public UriRequest setCallback(NavigationManager.NavigationPoint callback) {
        this.callback = callback;
        return this;
    }
}

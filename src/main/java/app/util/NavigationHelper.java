package app.util;

import android.net.Uri;

import androidx.fragment.app.FragmentActivity;

import app.browse.DisplayHost;
import app.featureconfig.AppLog;
import app.web.BaseWebFragment;

/**
 * Navigation from places that hold no listener: it goes through the activity that currently shows the screens.
 */
public final class NavigationHelper {

    private NavigationHelper() {
    }

    private static BaseWebFragment.EgcfFragmentListener getHost() {
        FragmentActivity activity = DisplayHost.getInstance().getActivity();
        if (activity instanceof BaseWebFragment.EgcfFragmentListener) {
            return (BaseWebFragment.EgcfFragmentListener) activity;
        }
        AppLog.logInfo("NavigationHelper: no activity to navigate with");
        return null;
    }

    /** Opens an app screen for the uri. */
    public static void navigate(Uri uri) {
        openUri(uri);
    }

    /** Opens the uri like a link: app screens, web pages or other apps. */
    public static void openUri(Uri uri) {
        BaseWebFragment.EgcfFragmentListener host = getHost();
        if (host != null) {
            host.onCallRequested(uri);
        }
    }

    /** Closes the current screen. */
    public static void goBack() {
        BaseWebFragment.EgcfFragmentListener host = getHost();
        if (host != null) {
            host.refreshScreen();
        }
    }
}

package app.prefs;

import app.featureconfig.AppLog;
import app.util.SecondaryTracker;

/**
 * Applies the user's tracking consent (kept in the preference googleAnalyticsEnabled) to the trackers.
 */
public abstract class TrackingManager {

    public static void setTrackingEnabled(boolean enabled) {
        AppLog.logInfo("tracking " + (enabled ? "enabled" : "disabled"));
        SecondaryTracker.setEnabled(enabled);
    }
}

package app.util;

import android.content.Context;
import android.net.Uri;
import android.text.TextUtils;

import app.beacon.EyeGuideBeacon;
import app.featureconfig.AppLog;

import de.teldatix.android.eyeguidecf.EyeGuideCFApp;

import java.util.Map;

/**
 * The app's second analytics channel: every tracked event is written to the app log (which is uploaded with the
 * reports), while the user allows tracking. Also the innovation halls that QR codes and beacons unlock.
 */
public abstract class SecondaryTracker {

    private static boolean enabled;

    public static void init(Context context) {
        enabled = EyeGuideCFApp.getInstance().getBooleanPrefOrDefault("googleAnalyticsEnabled", Boolean.FALSE);
    }

    public static void setEnabled(boolean trackingEnabled) {
        enabled = trackingEnabled;
    }

    public static void track(String key, String category, String label, Long value) {
        if (enabled) {
            AppLog.logInfo("track " + key + " " + category + " " + (label != null ? label : "-") + " " + (value != null ? value : "-"));
        }
    }

    /** The hall of an innovation QR code: its query parameter "hall", else its last path segment ("*" for all halls). */
    public static String hallIdFromUri(Uri uri) {
        String hall = uri.getQueryParameter("hall");
        return !TextUtils.isEmpty(hall) ? hall : uri.getLastPathSegment();
    }

    /** Whether restricted innovations stay hidden until their hall is unlocked (config.plist hallClearanceEnabled). */
    public static boolean isHallClearanceEnabled() {
        PropertyListMap config = EyeGuideCFApp.getInstance().getWebToursConfigPlist();
        return config != null && config.getBoolean("hallClearanceEnabled", false);
    }

    /** The innovation hall a beacon stands in: beacon.plist innovationHalls maps the beacon's major to a hall id. */
    public static String getHallId(EyeGuideBeacon beacon) {
        PropertyListMap config = EyeGuideCFApp.getInstance().getBeaconConfig();
        Map<String, Object> halls = config != null ? config.getMap("innovationHalls") : null;
        Object hall = halls != null ? halls.get(Integer.toString(beacon.getMajor())) : null;
        return hall != null ? hall.toString() : null;
    }
}

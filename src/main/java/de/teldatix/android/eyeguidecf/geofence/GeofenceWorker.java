/*
 * Turns a geofence alert intent into an inbox message and, when allowed, a notification. handle
 * finds the fence whose id the intent carries in the "mapping" array of the geofencing
 * configuration, drops alerts of the wrong direction, and then files the fence's title, its text
 * and an app-scheme link.
 */
package de.teldatix.android.eyeguidecf.geofence;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.location.LocationManager;
import android.net.Uri;
import android.text.TextUtils;

import app.content.InboxStore;
import app.featureconfig.AppLog;
import app.featureconfig.FeatureConfig;
import app.util.AnalyticsTracker;
import app.util.AppUris;
import app.util.NotificationHelper;
import app.util.PermissionHelper;
import app.util.PropertyListMap;
import app.util.StringEntry;

import de.teldatix.android.eyeguidecf.EyeGuideCFApp;

import java.util.Map;

/**
 * Handles a geofence alert (registered by LocationStarter): the geofence of geofencing.plist's mapping with the id
 * the intent carries shows its notification (title, text, url) on entering, or on leaving when its "exit" is true,
 * and the message is kept in the inbox.
 */
public abstract class GeofenceWorker {

    public static final String EXTRA_GEOFENCE_ID = "geofenceId";

    public static void handle(Context context, Intent intent) {
        String id = intent.getStringExtra(EXTRA_GEOFENCE_ID);
        Map fence = findGeofence(id);
        if (fence == null) {
            AppLog.logWarning("unknown geofence " + id);
            return;
        }
        // A missing direction extra counts as entering. A fence whose "exit" is Boolean true
        // notifies only on leaving; any other value, a missing one included, notifies only on
        // entering. For example, exit true while entering gives true == true, so the alert is
        // dropped.
        boolean entering = intent.getBooleanExtra(LocationManager.KEY_PROXIMITY_ENTERING, true);
        if (entering == Boolean.TRUE.equals(fence.get("exit"))) {
            return;
        }

        String title = (String) fence.get("title");
        String text = (String) fence.get("text");
        String url = (String) fence.get("url");
        Uri uri = !TextUtils.isEmpty(url) ? AppUris.toAppScheme(Uri.parse(url)) : null;
        StringEntry[] extras = new StringEntry[]{new StringEntry("geofenceActionId", id)};

        // The inbox entry is added even when notifications are off or not permitted.
        InboxStore.addItem(title, null, text, uri, extras, "geofence", 0);
        if (FeatureConfig.isPushNotificationsEnabled() && PermissionHelper.hasNotificationPermission(context)) {
            Notification notification = NotificationHelper.buildNotificationWithTag(title, text, uri, extras, "geofence", null);
            NotificationManager manager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
            // The notification id comes from the fence id, so a repeated alert of the same fence
            // replaces its earlier notification.
            manager.notify(id.hashCode(), notification);
            AnalyticsTracker.getInstance().trackGeofenceView(id);
        }
    }

    private static Map findGeofence(String id) {
        PropertyListMap config = EyeGuideCFApp.getInstance().getGeofencingConfig();
        // With no configuration, no id or no "mapping" array, no fence is found. Entries that are
        // not maps are skipped, and the first one with a matching id wins.
        Object[] fences = config != null && id != null ? config.getArray("mapping") : null;
        if (fences != null) {
            for (Object fence : fences) {
                if (fence instanceof Map && id.equals(((Map) fence).get("id"))) {
                    return (Map) fence;
                }
            }
        }
        return null;
    }
}

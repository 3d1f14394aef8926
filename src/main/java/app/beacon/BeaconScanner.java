/*
 * Runs AltBeacon scanning for the configured event and turns ranged beacons into rule-driven
 * notifications, hall unlock notices and position updates. start() creates the single instance,
 * binds it to the beacon service and schedules a stop alarm; if that cannot happen yet, it
 * schedules a start alarm instead and tears the instance down. onBeaconServiceConnect sets the
 * scan timing and begins monitoring and ranging. Each ranging callback waits for the content store
 * to initialize, then maps every EyeGuideBeacon to RuleNodes by UUID, "major_minor" and major. It
 * walks each node's parent chain for active actions and fires those not blocked by a once-flag,
 * tags or the timeout kept in "beacon_conf" preferences. Beacons that match an ExhibitItem are
 * passed to a background thread that estimates location and posts it to the main thread.
 */
package app.beacon;

import app.util.AnalyticsTracker;
import app.util.AppUtils;
import app.util.NotificationHelper;
import app.util.PermissionHelper;
import app.util.StringEntry;
import app.util.AppUris;

import app.oauth.NavigationManager;

import app.model.ViewMode;

import app.prefs.StepCounting;

import app.featureconfig.AppLog;
import app.featureconfig.FeatureConfig;

import app.db.DatabaseHolder;
import app.util.SecondaryTracker;

import app.exhibit.ExhibitItem;

import app.product.ProductEntity;
import app.product.ProductList;

import app.content.PackInfo;

import de.teldatix.android.eyeguidecf.EyeGuideCFApp;
import de.teldatix.android.eyeguidecf.R;
import de.teldatix.android.eyeguidecf.content.ContentListener;
import de.teldatix.android.eyeguidecf.content.ContentListener.SyncStage;
import de.teldatix.android.eyeguidecf.content.SimpleBroadCastReceiver;

import java.io.File;
import java.text.SimpleDateFormat;
import java.util.AbstractMap;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collection;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.TimeUnit;

import org.altbeacon.beacon.Beacon;
import org.altbeacon.beacon.BeaconConsumer;
import org.altbeacon.beacon.BeaconManager;
import org.altbeacon.beacon.MonitorNotifier;
import org.altbeacon.beacon.RangeNotifier;
import org.altbeacon.beacon.Region;
import org.altbeacon.beacon.logging.LogManager;
import org.altbeacon.beacon.service.BeaconService;

import android.app.AlarmManager;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.Environment;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;

/**
 * Singleton consumer of the beacon service. The constructor is private, and the static entry
 * points act on the instance field only while it is set.
 */
public final class BeaconScanner implements BeaconConsumer, RangeNotifier, MonitorNotifier {
    private final Context context;
    private final BeaconManager beaconManager;
    /**
     * Set by start() and cleared by shutdown(). isRunning(), isInstanceReady(), startScanning(),
     * stopScanning() and setBackgroundMode() all read it, so they do nothing while no session has
     * been started.
     */
    private static BeaconScanner instance = null;
    /**
     * A region with all identifiers null, so monitoring and ranging cover every beacon the
     * registered parsers decode rather than one UUID.
     */
    private final Region region = new Region("EGCFBeaconRegion", null, null, null);
    private final EyeGuideBeaconParser parser;

    private final NotificationManager notificationManager;
    /**
     * Top-level RuleNodes from the config's "mapping" section, keyed by the lowercased mapping
     * key. getRulesForBeacon looks them up by beacon UUID, and triggerDemo scans their values.
     */
    private Map rulesByName;
    /**
     * Time of the last demo trigger. tryDemoTrigger compares against it to allow one demo per 60
     * seconds.
     */
    private long lastDemoTime = 0;
    /**
     * Set in onBeaconServiceConnect. isRunning() needs it, so scanning cannot be started or
     * stopped before the service connects.
     */
    private boolean connected = false;
    /**
     * Guards startScanning and stopScanning so that monitoring and ranging are started or stopped
     * only once per transition.
     */
    private boolean monitoring = false;
    /**
     * Read by stopScanning, which refuses to stop within 2 seconds of this time.
     */
    private long monitorStartTime = 0;
    private Intent serviceIntent;
    /**
     * Non-null while a location calculation runs. startLocationThread starts nothing while it is
     * set, and calculateLocation clears it in its finally block.
     */
    private Thread locationThread;
    /**
     * True only after loadBeaconConfigs has found at least one ExhibitItem. It is the condition
     * behind isInstanceReady().
     */
    private boolean configLoaded = false;
    /**
     * When true, each location calculation also appends the detected beacons to a dated log file
     * on external storage.
     */
    private boolean locationLogEnabled = false;
    /**
     * Passed to BeaconLocator before each calculation. The locator keeps at most 5 samples, none
     * older than 60,000 ms (one minute).
     */
    private static int sampleCount = 5;
    private static long sampleWindowMillis = 1 * 60 * 1000;
    /**
     * Static, so across all instances only the first calculateLocation failure is logged as an
     * error with a stack trace, and later ones are logged as warnings.
     */
    private static boolean errorLogged = false;
    /**
     * ExhibitItems keyed by their getBeaconKey(). findConfig looks up the form "lowercased
     * uuid:major:minor".
     */
    private Map beaconConfigs;

    /**
     * Pairs the RuleNode an action came from (the entry key) with the action (the value).
     * processRules can then build the per-node trigger key and read the action's settings from one
     * object.
     */
    private static final class RuleEntry extends AbstractMap.SimpleEntry {
        public RuleEntry(RuleNode key, NotificationAction value) {
            super(key, value);
        }


        public NotificationAction getRule() {
            return (NotificationAction) super.getValue();
        }

        public RuleNode getConfig() {
            return (RuleNode) super.getKey();
        }
    }

    /**
     * Inclusive on both ends, and a null bound counts as open. With start null and end one hour
     * ahead, the result is true until the end passes.
     */
    static private boolean isNowBetween(Date start, Date end) {
        long now = System.currentTimeMillis();
        return ((start == null ? Long.MIN_VALUE : start.getTime()) <= now)
                && (now <= (end == null ? Long.MAX_VALUE : end.getTime()));
    }


    /**
     * Returns true at most once per 60,000 ms, and only when the config's "demo" flag is true. For
     * example, with a demo at t=0, a call at t=30 s returns false and a call at t=60 s returns
     * true and resets the clock.
     */
    private boolean tryDemoTrigger() {
        if ((boolean) EyeGuideCFApp
                .getInstance()
                .getBeaconConfig()
                .getWithDefault("demo", false)) {
            if (System.currentTimeMillis() - lastDemoTime >= 60000L) {
                lastDemoTime = System.currentTimeMillis();
                return true;
            }
        }
        return false;
    }

    public static boolean isRunning() {
        // Requires both a created instance and a connected beacon service.
        return instance != null && instance.isConnected();
    }

    /**
     * returns true if the current time lies between the configured event start and end date
     *
     * @return true if the event is currently running
     */
    public static boolean isEventActive() {
        // Shares the class lock with the static synchronized methods startScanning, stopScanning
        // and isInstanceReady.
        synchronized (BeaconScanner.class) {
            // Without a config, the date getters would call get on a null config, so this reports
            // the event as inactive instead.
            if (!hasConfig()) {
                return false;
            }
            return isNowBetween(getEventStartDate(), getEventEndDate());
        }
    }

    /*
     * returns true if the current time lies between one day before the configured start date
     * and the configured end date
     */
    public static boolean isWithinPreEventWindow() {
        if (hasConfig()) {
            // Needs eventStartDate to be set. The window opens exactly 86,400,000 ms (24 hours)
            // before it and closes at the end date, with a null end left open.
            Date oneDayBefore = new Date(getEventStartDate().getTime() - TimeUnit.MILLISECONDS.convert(1, TimeUnit.DAYS));
            return isNowBetween(oneDayBefore, getEventEndDate());
        } else {
            return false;
        }
    }

    /**
     * Forwards the estimate to NavigationManager. Any exception is logged as a warning so that it
     * does not escape the main-thread Runnable that calls this.
     */
    private static void setBeaconLocation(double lat, double lng, String beaconIdentifier, float beaconDistance) {
        try {
            NavigationManager.getInstance().updateGpsPoint(lat, lng, beaconIdentifier, beaconDistance);
        } catch (Exception e) {
            AppLog.logWarningWithCause("setBeaconLocation error:", e);
        }
    }

    /**
     * Runs on locationThread. It turns each matched ExhibitItem into a BeaconMarker, lets
     * BeaconLocator combine them with recent samples, and posts an accepted [lat, lng] with the
     * nearest beacon id and accuracy to the main thread.
     */
    private void calculateLocation(final List<ExhibitItem> detectedBeacons) {
        try {
            BeaconLocator locator = BeaconLocator.getInstance();
            // Reapplied on every run, so changes to the static limits take effect on the next
            // batch.
            locator.setMaxSamples(sampleCount);
            locator.setMaxAgeMillis(sampleWindowMillis);
            List<BeaconMarker> markers = new ArrayList<>();
            for (ExhibitItem detected : detectedBeacons) {
                markers.add(detected.toMarker());
            }
            if (locator.calculateLocation(markers)) {
                // Only a two-element result is treated as a position. A null or differently sized
                // array posts nothing, even when the calculation reported success.
                if (locator.getLocation() != null && locator.getLocation().length == 2) {
                    final double lat = locator.getLocation()[0];
                    final double lng = locator.getLocation()[1];
                    final String beaconIdentifier = locator.getBeaconId();
                    final float beaconDistance = locator.getAccuracy();
                    // The update is posted to the main looper, so NavigationManager receives it on
                    // the UI thread and not on this worker thread.
                    Handler handler = new Handler(Looper.getMainLooper());
                    handler.post(() -> {
                        setBeaconLocation(lat, lng, beaconIdentifier, beaconDistance);
                    });
                }
            }

            if (locationLogEnabled) {
                logLocation(detectedBeacons);
            }
        } catch (Exception e) {
            if (errorLogged) {
                AppLog.logWarningWithCause("calculateCurrentLocation error:", e);
            } else {
                errorLogged = true;
                e.printStackTrace();
                String errorMsg = e.getMessage();
                AppLog.logError("calculateCurrentLocation error:" + errorMsg);
            }
        }
        finally {
            // Cleared in finally, so a failed run still lets startLocationThread launch the next
            // one.
            locationThread = null;
        }
    }




    /**
     * Return true if the BLE service is enabled by feature configuration and
     * the event is currently active.
     *
     * @return true if beacon system is enabled.
     * @see FeatureConfig#isBleServiceEnabled()
     */
    public static boolean isEnabled() {
        return FeatureConfig.isBleServiceEnabled() && isEventActive();
    }

    /**
     * Removes every last-trigger timestamp that markTriggered wrote, so the next sighting of any
     * rule is no longer held back by the timeout.
     */
    public static void clearPreferences() {
        EyeGuideCFApp
                .getInstance()
                .getSharedPreferences("beacon_conf", Context.MODE_PRIVATE)
                .edit()
                .clear()
                .apply();
    }

    /**
     * Has an effect only once the service is connected. Before that, the call is dropped and not
     * remembered.
     */
    public static void setBackgroundMode(boolean enabled) {
        if (isRunning()) {
            instance.beaconManager.setBackgroundMode(enabled);
        }
    }

    /**
     * Sets a one-shot RTC_WAKEUP broadcast to SimpleBroadCastReceiver with the start action at
     * eventStartDate. Because the action differs from the stop alarm's, the two PendingIntents
     * stay distinct even though both use request code 0.
     */
    private void scheduleStartAlarm() {
        Intent intent = new Intent(EyeGuideCFApp.getInstance().getApplicationContext(), SimpleBroadCastReceiver.class);
        intent.setAction(SimpleBroadCastReceiver.startBeaconAction);
        int flags;
        // FLAG_IMMUTABLE is added from API 23 (M), where it exists. FLAG_UPDATE_CURRENT makes a
        // repeat call reuse the pending alarm intent with the latest extras.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            flags = PendingIntent.FLAG_ONE_SHOT | PendingIntent.FLAG_IMMUTABLE | PendingIntent.FLAG_UPDATE_CURRENT;
        } else {
            flags = PendingIntent.FLAG_ONE_SHOT | PendingIntent.FLAG_UPDATE_CURRENT;
        }
        PendingIntent pendingIntent = PendingIntent.getBroadcast(EyeGuideCFApp.getInstance().getApplicationContext(), 0, intent, flags);
        AlarmManager alarmManager = (AlarmManager) EyeGuideCFApp.getInstance()
                .getSystemService(Context.ALARM_SERVICE);
        Calendar calendar = Calendar.getInstance();
        calendar.setTime(getEventStartDate());
        try {
            // If setting the alarm fails, the failure is logged and start() continues with its
            // shutdown.
            alarmManager.set(AlarmManager.RTC_WAKEUP, calendar.getTimeInMillis(), pendingIntent);
        } catch (Exception e) {
            AppLog.logWarningWithCause("failed to start ACTION_START_BEACON alarm", e);
        }
    }

    /**
     * Mirror of scheduleStartAlarm for the stop action, set at eventEndDate, which must be
     * non-null.
     */
    private void scheduleStopAlarm() {
        Intent intent = new Intent(EyeGuideCFApp.getInstance().getApplicationContext(), SimpleBroadCastReceiver.class);
        intent.setAction(SimpleBroadCastReceiver.stopBeaconAction);
        int flags;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            flags = PendingIntent.FLAG_ONE_SHOT | PendingIntent.FLAG_IMMUTABLE | PendingIntent.FLAG_UPDATE_CURRENT;
        } else {
            flags = PendingIntent.FLAG_ONE_SHOT | PendingIntent.FLAG_UPDATE_CURRENT;
        }
        PendingIntent pendingIntent = PendingIntent.getBroadcast(EyeGuideCFApp.getInstance().getApplicationContext(), 0, intent, flags);
        AlarmManager alarmManager = (AlarmManager) EyeGuideCFApp.getInstance()
                .getSystemService(Context.ALARM_SERVICE);
        Calendar calendar = Calendar.getInstance();
        calendar.setTime(getEventEndDate());
        alarmManager.set(AlarmManager.RTC_WAKEUP, calendar.getTimeInMillis(), pendingIntent);
    }

    /**
     * Builds a "beacon" notification from the action's title, text and URL, tagging it with
     * beaconActionId set to actionType. A non-zero trigger delay hands it to
     * SimpleBroadCastReceiver to post later. Otherwise it is posted at once, but only if
     * notification permission is held.
     */
    private void showNotification(RuleEntry entry, String actionType) {
        Notification notification = NotificationHelper.buildNotificationWithType(entry.getRule().getTitle(),
                entry.getRule().getText(),
                entry.getRule().getUrl(),
                new StringEntry[]{
                        new StringEntry(
                                "beaconActionId",
                                actionType)},
                "beacon",
                entry.getRule().getTriggerDelay());
        if (entry.getRule().getTriggerDelay() != 0) {
            SimpleBroadCastReceiver.scheduleNotification(notification, entry.getRule().getTriggerDelay());
        } else if (PermissionHelper.hasNotificationPermission(EyeGuideCFApp.getInstance().getApplicationContext())) {
            // The id is the identity hash of a throwaway object, not anything derived from the
            // rule.
            notificationManager.notify(new Object().hashCode(), notification);
        } else {
            AppLog.logWarning("BeaconNotificationManager - missing permission POST_NOTIFICATIONS");
        }
    }

    /**
     * Finds the first top-level node whose name starts with "demo", then its first child whose
     * name starts with "demo". It shows one of that child's actions, picked by a random index from
     * 0 to the action count minus one, and returns. If no such pair exists, nothing is shown.
     */
    private void triggerDemo() {
        for (Object potentialSystemConfig1 : rulesByName.values()) {
            RuleNode potentialSystemConfig = (RuleNode) potentialSystemConfig1;
            if (potentialSystemConfig.getName().startsWith("demo")) {
                for (RuleNode ruleNode : ((Map<String, RuleNode>) potentialSystemConfig.getChildren()).values()) {
                    if (ruleNode.getName().startsWith("demo")) {
                        int randomTriggerIdx = AppUtils.randomInRange(0, ruleNode.getActions().length - 1);
                        RuleEntry randomTrigger = new RuleEntry(ruleNode, ruleNode.getActions()[randomTriggerIdx]);
                        showNotification(randomTrigger, "demo");
                        return;
                    }
                }
            }
        }
    }

    /**
     * Starts only when the service is connected, Bluetooth is ready and monitoring is off. It
     * switches to foreground mode and starts both monitoring and ranging of the catch-all region.
     * Any exception, such as one from the service call, is logged and leaves monitoring false.
     */
    public static synchronized void startScanning() {
        try {
            if (isRunning() && EyeGuideCFApp.getInstance().isBluetoothReady()) {
                if (instance.beaconManager != null && !instance.monitoring) {
                    instance.beaconManager.setBackgroundMode(false);
                    instance.beaconManager.startMonitoringBeaconsInRegion(instance.region);
                    instance.beaconManager.startRangingBeaconsInRegion(instance.region);
                    instance.monitorStartTime = System.currentTimeMillis();
                    instance.monitoring = true;
                }
            }
        } catch (Exception e) {
            AppLog.logUnknownThrowable(e);
        }
    }

    public static synchronized void stopScanning() {
        try {
            if (isRunning()) {
                if (instance.beaconManager != null && instance.monitoring) {
                    // A stop within 2000 ms of starting is ignored. For example, if scanning
                    // started at t and stop is called at t+1.5 s, monitoring stays true and
                    // scanning continues.
                    if (System.currentTimeMillis() - instance.monitorStartTime > 2000) {
                        instance.beaconManager.setBackgroundMode(true);
                        instance.beaconManager.stopMonitoringBeaconsInRegion(instance.region);
                        instance.beaconManager.stopRangingBeaconsInRegion(instance.region);
                        instance.monitoring = false;
                    }
                }
            }
        } catch (Exception e) {
            AppLog.logUnknownThrowable(e);
        }
    }

    /**
     * Handles rules that pass shouldTriggerRule in two ways. Step-counting rules only record the
     * verification time in "stepCountingPreferences" and never call markTriggered, so the timeout
     * does not hold them back. All other rules record their trigger time, notify and track when
     * pushes are enabled, and set the once-flag if required.
     */
    private void processRules(List<RuleEntry> rules, EyeGuideBeacon beacon) {
        for (RuleEntry entry : rules) {

            if (shouldTriggerRule(entry.getConfig(), entry.getRule())) {
                if (NotificationAction.TriggerType.ActionTriggerStepcounting
                        .equals(entry.getRule().getTriggerType())) {
                    SharedPreferences sharedPref = getApplicationContext().getSharedPreferences(
                            "stepCountingPreferences", Context.MODE_PRIVATE);
                    SharedPreferences.Editor editor = sharedPref.edit();
                    Date date = new Date();
                    editor.putString("tournamentLocationVerifiedOn",
                            StepCounting.isoDateTimeFormat.format(date));
                    // commit writes synchronously, so the timestamp is on disk before the loop
                    // moves on.
                    editor.commit();
                } else {
                    String key = entry.getRule().buildKey(entry.getConfig());
                    String actionId = entry.getRule().getId();
                    // A rule without its own id is reported under its trigger key instead.
                    if (TextUtils.isEmpty(actionId)) {
                        actionId = key;
                    }
                    // The timestamp is stored before the push check, so the timeout starts even
                    // when push notifications are disabled.
                    markTriggered(key);
                    if (FeatureConfig.isPushNotificationsEnabled()) {
                        showNotification(entry, actionId);
                        AnalyticsTracker.getInstance().trackBeaconView(actionId, getBeaconKey(beacon));
                    }

                    if (entry.getRule().isOnce()) {
                        // The once-flag is stored under the same key that shouldTriggerRule reads,
                        // so this action never fires again for this node.
                        EyeGuideCFApp.getInstance().setStringPref(key, "true");
                    }
                }
            }
        }
    }

    /**
     * Gatekeeper for start(). loadRules and the date getters dereference the config, so the config
     * must be present.
     */
    private static boolean validateConfig() {
        if (EyeGuideCFApp
                .getInstance()
                .getBeaconConfig() == null) {
            AppLog.logWarning("Beacon config is null");
            return false;
        }
        return true;
    }

    /**
     * Appends one line per call to "<yyyy-MM-dd>beaconLocation.log" in a "BeaconLocation" folder
     * under external storage. The line holds the epoch millis, a tab, and the toString of each
     * detected item concatenated inside braces. Empty or null input writes nothing.
     */
    private void logLocation(List<ExhibitItem> detectedBeacons) {
        try {
            if (detectedBeacons != null && detectedBeacons.size() > 0) {
                SimpleDateFormat simpleDateFormat = new SimpleDateFormat("yyyy-MM-dd");
                String timestamp = simpleDateFormat.format(new Date(System.currentTimeMillis()));
                String locationLogFileName = timestamp + "beaconLocation.log";
                File documentsDirectory = new File(Environment.getExternalStorageDirectory(), "BeaconLocation");
                if (!documentsDirectory.exists()) {
                    documentsDirectory.mkdirs();
                }
                File logfile = new File(documentsDirectory, locationLogFileName);
                if (!logfile.exists()) {
                    logfile.createNewFile();
                }
                // Gives up if the file could not be created or is not writable.
                if (!logfile.exists() || !logfile.canWrite()) {
                    return;
                }
                StringBuffer message = new StringBuffer();
                message.append(System.currentTimeMillis());
                message.append("\t");
                message.append("{");
                for (ExhibitItem detectedBeacon : detectedBeacons) {
                    message.append(detectedBeacon);
                }
                message.append("}");
                message.append("\n");
                AppUtils.writeTextToFile(message.toString(), logfile, true);
            }
        } catch (Exception e) {
        }
    }

    /**
     * Checks run in this order: the once-flag, the action's date range and time windows, the tag
     * interests, and then the timeout. The timeout compares whole seconds since markTriggered.
     * With the default of 5000, a rule fired 600 s ago is blocked (600 <= 5000). With a configured
     * timeout of 60, a rule fired 61 s ago passes.
     */
    private boolean shouldTriggerRule(RuleNode config, NotificationAction rule) {
        String key = rule.buildKey(config);

        if (rule.isOnce()) {
            if (EyeGuideCFApp.getInstance().getStringPrefOrDefault(key, "false").equals("true")) {
                return false;
            }
        }

        if (!rule.isActiveAt(System.currentTimeMillis())) {
            return false;
        }

        if (!rule.matchesTags()) {
            return false;
        }

        Date date = getLastTriggerDate(key);
        if (date != null) {
            long passedTimeInSecond = (System.currentTimeMillis() - date.getTime()) / 1000;
            if (passedTimeInSecond <= getTimeoutSeconds()) {
                return false;
            }
        }

        return true;
    }

    /**
     * getInstanceForApplication hands out one shared manager, so the parser this instance added is
     * removed here. Otherwise the next scanner would register a second one. The method then
     * unbinds, stops the service this instance started, and clears the singleton so that start()
     * can create a new one.
     */
    public static void shutdown() {
        if (instance != null) {
            instance.beaconManager.getBeaconParsers()
                    .remove(instance.parser);
            instance.beaconManager.unbind(instance);
            if (instance.serviceIntent != null) {
                EyeGuideCFApp.getInstance().getApplicationContext().stopService(instance.serviceIntent);
                instance.serviceIntent = null;
            }
            instance = null;
        }
    }

    /**
     * Looks up the root by the beacon's UUID and returns the most specific nodes first. For major
     * 12 and minor 3, it returns the children matching "12_3", then those matching "12", then the
     * root. It returns null when the UUID has no mapping.
     */
    private List getRulesForBeacon(EyeGuideBeacon beacon) {
        RuleNode root = (RuleNode) rulesByName.get(beacon.getUuid());
        if (root != null) {
            List<RuleNode> list = new ArrayList<>();
            List list1 = root.findChildren(String.format("%d_%d", beacon.getMajor(), beacon.getMinor()));
            if (list1 != null) {
                list.addAll(list1);
            }

            list1 = root.findChildren(Integer.toString(beacon.getMajor()));
            if (list1 != null) {
                list.addAll(list1);
            }

            list.add(root);
            return list;
        }

        return null;
    }

    /**
     * Any stored value of zero or less, including the -1 default for a missing key, is treated as
     * never triggered.
     */
    private Date getLastTriggerDate(String key) {
        SharedPreferences sharedPreferences = EyeGuideCFApp.getInstance()
                .getSharedPreferences("beacon_conf", Context.MODE_PRIVATE);

        long time = sharedPreferences.getLong(key, -1);
        return time > 0 ? new Date(time) : null;
    }

    /**
     * The config's "timeout" is read as seconds. If the value is missing, the result is 5000. If
     * the read throws, for example because the value is not a Number or the config is null, the
     * error is logged and 5000 is returned.
     */
    private int getTimeoutSeconds() {
        try {
            Number val = (Number) EyeGuideCFApp.getInstance()
                    .getBeaconConfig()
                    .get("timeout");
            return val != null ? val.intValue() : 5000;
        } catch (Exception e) {
            AppLog.logSourceError(BeaconScanner.class, e);
            return 5000;
        }
    }

    /**
     * Walks from the given node up through getParent to the root and adds one RuleEntry for every
     * action active at a single snapshot time, nearest node first. It returns an empty list, never
     * null, when nothing is active or the node is null.
     */
    private List collectActiveRules(RuleNode config) {
        List<RuleEntry> ruleList = new ArrayList<>();
        long now = System.currentTimeMillis();

        while (true) {
            if (config != null) {

                if (config.hasActions()) {

                    NotificationAction[] actions = config.getActions();

                    for (NotificationAction action : actions) {

                        if (action.isActiveAt(now)) {
                            ruleList.add(new RuleEntry(config, action));
                        }
                    }
                }

                config = config.getParent();
                continue;
            }

            return ruleList;
        }
    }

    private static Date getEventEndDate() {
        // The config must hold a Date under this key. A missing key gives null, and a null config
        // throws.
        return (Date) EyeGuideCFApp.getInstance()
                .getBeaconConfig()
                .get("eventEndDate");
    }

    private static Date getEventStartDate() {
        return (Date) EyeGuideCFApp.getInstance()
                .getBeaconConfig()
                .get("eventStartDate");
    }

    public static boolean hasConfig() {
        return EyeGuideCFApp.getInstance().getBeaconConfig() != null;
    }

    /**
     * Returns true if an instance already exists. Otherwise it creates one and runs the scanner
     * when the event is active or exhibit configs were loaded, binding the service, routing
     * library logs to AppLog, starting BeaconService once and scheduling the stop alarm. If
     * neither holds, it schedules a start alarm when the event is still ahead, then shuts down and
     * returns false.
     */
    public static boolean start(Context context) {
        if (validateConfig()) {
            if (instance == null) {
                instance = new BeaconScanner(context);
                // isInstanceReady is already true here if the constructor loaded at least one
                // ExhibitItem, so exhibit beacons keep scanning outside the event dates.
                if (isEventActive() || isInstanceReady()) {
                    instance.beaconManager.bind(instance);
                    LogManager.setLogger(AppLog.getInstance());
                    try {
                        if (instance.serviceIntent == null) {
                            instance.serviceIntent = new Intent(EyeGuideCFApp.getInstance()
                                    .getApplicationContext(), BeaconService.class);
                            EyeGuideCFApp.getInstance().getApplicationContext().startService(instance.serviceIntent);
                        }
                    } catch (Exception e) {
                        e.printStackTrace();
                        // If starting the service fails, start() returns false without scheduling
                        // the stop alarm.
                        return false;
                    }

                    instance.scheduleStopAlarm();
                    return true;
                }

                // Reaching this point means the event is inactive and no exhibit configs were
                // loaded. A start alarm is useful only if the start date is still in the future.
                if (System.currentTimeMillis() < getEventStartDate().getTime()) {
                    instance.scheduleStartAlarm();
                }
                shutdown();
                return false;
            }
            return true;
        }
        return false;
    }


    /**
     * Registers this instance's parser on the shared manager, the same object shutdown() later
     * removes. It then loads the rules and exhibit configs, so start() can check isInstanceReady
     * right after construction.
     */
    private BeaconScanner(Context context) {
        this.context = context;
        beaconManager = BeaconManager.getInstanceForApplication(context);
        BeaconManager.setDistanceModelUpdateUrl(null);
        parser = new EyeGuideBeaconParser();
        beaconManager.getBeaconParsers().add(parser);

        notificationManager =
                (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);

        lastDemoTime = 0;

        loadRules();
        loadBeaconConfigs();
    }

    /*
     * (non-Javadoc)
     *
     * @see org.altbeacon.beacon.MonitorNotifier#didDetermineStateForRegion(int,
     * org.altbeacon.beacon.Region)
     */
    @Override
    public void didDetermineStateForRegion(int arg0, Region arg1) {
        // DO NOTHING
    }

    /*
     * (non-Javadoc)
     *
     * @see org.altbeacon.beacon.MonitorNotifier#didEnterRegion(org.altbeacon.beacon
     * .Region)
     */
    @Override
    public void didEnterRegion(Region arg0) {
        // DO NOTHING
    }

    /*
     * (non-Javadoc)
     *
     * @see
     * org.altbeacon.beacon.MonitorNotifier#didExitRegion(org.altbeacon.beacon.Region
     * )
     */
    @Override
    public void didExitRegion(Region arg0) {
        // DO NOTHING
    }

    @Override
    public void didRangeBeaconsInRegion(final Collection<Beacon> beacons, Region arg1) {
        if (beacons != null && beacons.size() > 0) {
            // Retries the exhibit config load if the map has not been built.
            if (beaconConfigs == null) {
                loadBeaconConfigs();
            }
            EyeGuideCFApp.getInstance()
                    .getContentStore()
                    .initialize(new ContentListener.CompletionListener() {
                        @Override
                        public void onProgress(PackInfo packInfo, SyncStage stage, int current, int total) {
                        }

                        @Override
                        public boolean isSilent() {
                            return false;
                        }

                        @Override
                        public void onSuccess() {
                            if (tryDemoTrigger()) {
                                triggerDemo();
                            } else {
                                if (isEventActive() || isInstanceReady()) {
                                    if (beacons != null && beacons.size() > 0) {
                                        List<ExhibitItem> matchingBeacons = null;
                                        for (Beacon beacon1 : beacons) {
                                            // Beacons of other classes from the library's own
                                            // parsers are skipped.
                                            if (beacon1 instanceof EyeGuideBeacon) {
                                                EyeGuideBeacon beacon = (EyeGuideBeacon) beacon1;
                                                List<RuleNode> configs = getRulesForBeacon(beacon);

                                                if (configs != null && !configs.isEmpty()) {
                                                    for (RuleNode config : configs) {
                                                        List<RuleEntry> rules = BeaconScanner.this.collectActiveRules(config);

                                                        if (rules != null && rules.size() > 0) {
                                                            BeaconScanner.this.processRules(rules, beacon);
                                                        }
                                                    }

                                                    // Each hall is handled once. After the first
                                                    // sighting, the "hall_clearance_<id>" flag is set
                                                    // and later sightings skip the product scan.
                                                    String hallId = SecondaryTracker.getHallId(beacon);
                                                    if (hallId != null) {
                                                        if (!EyeGuideCFApp.getInstance().getBooleanPref("hall_clearance_" + hallId, false)) {
                                                            ProductList products = new ProductList(hallId);
                                                            ArrayList<ProductEntity> productsList = products.getProducts(ViewMode.LIST);
                                                            ArrayList<ProductEntity> unvisitedProducts = new ArrayList<ProductEntity>();
                                                            for (ProductEntity pe : productsList) {
                                                                if (!pe.isVisited()) {
                                                                    unvisitedProducts.add(pe);
                                                                }
                                                            }

                                                            if (unvisitedProducts.size() > 0) {
                                                                AnalyticsTracker.getInstance().trackInnovationUnlock("iBeacon", hallId, unvisitedProducts.size());
                                                                boolean permissionOK = PermissionHelper.hasNotificationPermission(EyeGuideCFApp.getInstance().getApplicationContext());
                                                                if (FeatureConfig.isPushNotificationsEnabled() && permissionOK) {
                                                                    // The "*" hall uses the all-halls strings. One
                                                                    // unvisited product selects the _1 variant and more
                                                                    // select _n. For example, 3 unvisited products in
                                                                    // hall "A" produce innovation_notification_hall_n
                                                                    // formatted with 3 and "A".
                                                                    Notification notification = NotificationHelper.buildSimpleNotification(
                                                                            null,
                                                                            hallId.equals("*") ?
                                                                                    context.getString(unvisitedProducts.size() == 1 ? R.string.innovation_notification_all_1 : R.string.innovation_notification_all_n, unvisitedProducts.size()) :
                                                                                    context.getString(unvisitedProducts.size() == 1 ? R.string.innovation_notification_hall_1 : R.string.innovation_notification_hall_n, unvisitedProducts.size(), hallId),
                                                                            AppUris.innovationHallUri(hallId),
                                                                            null,
                                                                            "innovation"
                                                                    );
                                                                    BeaconScanner.this.notificationManager.notify(new Object().hashCode(), notification);
                                                                }
                                                            }
                                                            // The flag is set whether or not anything was
                                                            // unvisited or a notification was shown.
                                                            EyeGuideCFApp.getInstance().setBooleanPrefKeyed("hall_clearance_" + hallId, true);
                                                        }
                                                    }
                                                }

                                                ExhibitItem beaconConfig = BeaconScanner.this.findConfig(beacon);
                                                if (beaconConfig != null) {
                                                    if (matchingBeacons == null) {
                                                        matchingBeacons = new ArrayList<>();
                                                    }
                                                    // The current reading is attached to the stored
                                                    // ExhibitItem so that the locator and the log see
                                                    // this beacon's latest signal.
                                                    beaconConfig.setBeacon(beacon1);
                                                    matchingBeacons.add(beaconConfig);
                                                }
                                            }
                                        }
                                        // Called with null when no beacon matched, which
                                        // startLocationThread ignores.
                                        BeaconScanner.this.startLocationThread(matchingBeacons);
                                    }
                                }
                            }
                        }

                        @Override
                        public void onCompletionError(Throwable value) {
                            // On failure, this listener is detached from the content store, and
                            // the batch is dropped without rule processing.
                            EyeGuideCFApp.getInstance()
                                    .getContentStore()
                                    .removeListener(this);
                        }
                    });
        }
    }

    /**
     * Used as the analytics label. For major 12 and minor 3 it gives "<UUID in upper case>_12_3",
     * which is a different format from findConfig's lowercase colon-separated key.
     */
    String getBeaconKey(EyeGuideBeacon beacon) {
        return beacon.getUuid().toUpperCase() + "_" + beacon.getMajor() + "_" + beacon.getMinor();
    }

    /*
     * (non-Javadoc)
     *
     * @see org.altbeacon.beacon.BeaconConsumer#getApplicationContext()
     */
    @Override
    public Context getApplicationContext() {
        return this.context;
    }

    /**
     * Starts at most one worker at a time. A batch that arrives while a calculation runs is
     * dropped, not queued, and the next ranging cycle supplies fresh data.
     */
    protected void startLocationThread(final List<ExhibitItem> detectedBeacons) {
        if (isInstanceReady() && (detectedBeacons != null) && (detectedBeacons.size() > 0)) {
            try {
                if (locationThread == null) {
                    Runnable r = () -> {
                        calculateLocation(detectedBeacons);
                    };

                    locationThread = new Thread(r);
                    locationThread.start();
                }
            } catch (Exception e) {
                AppLog.logWarningWithCause("calculateCurrentLocation error", e);
            }
        }
    }

    /**
     * Builds the lookup key as lowercased UUID, major and minor joined by colons, for example
     * "<uuid>:12:3". It matches only if ExhibitItem.getBeaconKey() produces exactly that form.
     */
    protected ExhibitItem findConfig(EyeGuideBeacon beacon) {
        if (beaconConfigs != null) {
            String uuid = (beacon.getUuid()).toLowerCase();
            String major = Integer.toString(beacon.getMajor());
            String minor = Integer.toString(beacon.getMinor());
            return (ExhibitItem) beaconConfigs.get(uuid + ":" + major + ":" + minor);
        }
        return null;
    }

    /**
     * Always replaces the map. configLoaded turns true only when at least one item is present and
     * is never set back to false here. For duplicate keys, the later item wins.
     */
    private void loadBeaconConfigs() {
        this.beaconConfigs = new HashMap();
        List<ExhibitItem> configs = DatabaseHolder.INSTANCE.getBeaconConfigs();
        if (configs != null && configs.size() > 0) {
            for (ExhibitItem config : configs) {
                beaconConfigs.put(config.getBeaconKey(), config);
            }
            this.configLoaded = true;
        }
    }

    /**
     * Creates one RuleNode per "mapping" entry. The map key is lowercased, but the original-case
     * key is passed to the node. Entries that differ only in case overwrite each other, so the
     * later one in iteration order wins.
     */
    private void loadRules() {
        rulesByName = new HashMap();
        Map<String, Object> systemsMap = (Map) EyeGuideCFApp.getInstance()
                .getBeaconConfig()
                .get("mapping");

        if (systemsMap != null) {
            for (Map.Entry<String, Object> system : systemsMap.entrySet()) {
                rulesByName.put(system.getKey()
                                .toLowerCase(),
                                new RuleNode(system.getKey(), (Map<String, Object>) system.getValue()));
            }
        }
    }

    /*
     * (non-Javadoc)
     *
     * @see org.altbeacon.beacon.BeaconConsumer#onBeaconServiceConnect()
     */
    @Override
    public void onBeaconServiceConnect() {
        // Marked connected before startScanning, because startScanning requires isRunning().
        connected = true;
        beaconManager.setRangeNotifier(this);
        beaconManager.setMonitorNotifier(this);
        // Each scan lasts 1.1 s, followed by a 10 s pause in the foreground or a 20 s pause in the
        // background. A foreground cycle is therefore about 11.1 s.
        beaconManager.setForegroundScanPeriod(1100);
        beaconManager.setBackgroundScanPeriod(1100);
        beaconManager.setForegroundBetweenScanPeriod(10000);
        beaconManager.setBackgroundBetweenScanPeriod(20000);
        startScanning();
    }

    static public synchronized boolean isInstanceReady() {
        // True only when the instance exists and at least one ExhibitItem was loaded.
        return instance != null && instance.hasLoadedConfigs();
    }

    public boolean isConnected() {
        return connected;
    }

    public boolean hasLoadedConfigs() {
        return this.configLoaded;
    }

    /**
     * Stores the current epoch millis under the rule key in "beacon_conf". apply updates the
     * in-memory value at once, so a later sighting in the same run already sees the new timestamp.
     */
    public void markTriggered(String key) {
        SharedPreferences prefs = EyeGuideCFApp
                .getInstance()
                .getSharedPreferences("beacon_conf", Context.MODE_PRIVATE);
        prefs.edit()
                .putLong(key, new Date().getTime())
                .apply();
    }

    /*
     * (non-Javadoc)
     *
     * @see org.altbeacon.beacon.BeaconConsumer#unbindService(android.content.
     * ServiceConnection)
     */
    @Override
    public void unbindService(ServiceConnection arg0) {
        // Delegates to the context given to start(), which is also the context the service was
        // bound through.
        context.unbindService(arg0);
    }

    /*
     * (non-Javadoc)
     *
     * @see org.altbeacon.beacon.BeaconConsumer#bindService(android.content.Intent,
     * android.content.ServiceConnection, int)
     */
    @Override
    public boolean bindService(Intent arg0, ServiceConnection arg1, int arg2) {
        return context.bindService(arg0, arg1, arg2);
    }


}

package de.teldatix.android.eyeguidecf.content;

import app.util.AnalyticsTracker;
import app.util.AppUris;
import app.util.AppUtils;
import app.util.NotificationHelper;
import app.util.PermissionHelper;
import app.util.PropertyListMap;
import app.util.StringEntry;

import app.oauth.RequestCallback;
import app.oauth.SyncManager;

import app.model.CursorRepository;
import app.model.ViewMode;

import android.app.AlarmManager;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Build;
import android.text.TextUtils;

import de.teldatix.android.eyeguidecf.EyeGuideCFApp;

import app.agenda.LectureQuery;
import app.agenda.Lecture;
import app.agenda.TalkListProvider;

import app.featureconfig.AppLog;
import app.featureconfig.FeatureConfig;

import app.content.PackInfo;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.Iterator;
import java.util.Map;

/**
 * This class handles timed notifications. It provides functionality to initialize, register, schedule,
 * and manage notifications for the application. It supports notifications based on the push configuration
 * and reminders for lectures, and reschedules the reminders when a synchronization has finished.
 * The TimedNotificationManager is kept as a single static instance, which is registered as listener at the SyncManager.
 */
public final class TimedNotificationManager extends BroadcastReceiver implements RequestCallback {

    /**
     * Stores the single static instance of the TimedNotificationManager
     */
    private static TimedNotificationManager instance = null;

    /**
     * Provides a static instance of the Calendar
     */
    private static final Calendar calendar = Calendar.getInstance();

    /**
     * This is the error callback listener, which is notified when exact alarms
     * cannot be scheduled
     */
    private ErrorCallback errorListener;

    /**
     * The preferences property for TimedNotificationManager
     */
    private SharedPreferences preferences;

    /**
     * Providing a callback interface to collect errors during scheduling exact alarms
     */
    public interface ErrorCallback {
        /**
         * Called with an error code when exact alarms cannot be scheduled.
         */
        void onError(int errorCode);
    }

    /**
     * This is the constructor. It checks whether an instance of TimedNotificationManager is existing
     * and sets the preferences variable to the current preferences of the EyeGuideCFApp
     *
     */
    public TimedNotificationManager() {
        // Only the first instance becomes the shared instance and receives the preferences. Any
        // later instance, such as one the system creates to deliver a broadcast, keeps preferences
        // and errorListener unset. If the application object is not yet available, even the shared
        // instance is left without preferences.
        if (instance == null) {
            instance = this;
            if (EyeGuideCFApp.getInstance() != null) {
                preferences = EyeGuideCFApp.getInstance().getSharedPreferences("tmn_prefs", Context.MODE_PRIVATE);
            }
        }
    }

    /**
     * This method ensures that the TimedNotificationManager instance is initialized.
     * If the instance does not exist, a new TimedNotificationManager is created.
     *
     * @return Returns true if a new instance of TimedNotificationManager was created,
     *         otherwise returns false (if there is an existing instance).
     */
    private static boolean ensureInstance() {
        // Returns true only for the call that created the instance, so initialize registers the
        // sync listener and schedules only once per lifetime of the instance.
        if (instance == null) {
            new TimedNotificationManager();
            return true;
        }
        return false;
    }

    /**
     * Retrieve all stored reminders from the shared preferences and map them to the corresponding lectures in the repository.
     * Removes the retrieved reminders from shared preferences after processing.
     *
     * @param list An ArrayList to which the intents for the retrieved reminders are added.
     * @return A list of intents (based on stored reminders) for the alarmManager to schedule alarms.
     */
    private ArrayList collectStoredReminders(ArrayList list) {
        // Each "talkReminder_<lectureId>" key holds the request code its alarm was scheduled with.
        // Rebuilding the intent with that same code is what lets cancelAlarm find the pending
        // alarm.
        Map<String, ?> prefsAll = preferences.getAll();
        CursorRepository repository = new LectureQuery();
        SharedPreferences.Editor editor = preferences.edit();
        for (String key : prefsAll.keySet()) {
            if (key.startsWith("talkReminder_")) {
                String lectureId = key.substring(13); // 13 is the length of "talkReminder_" (prefix identifier)
                // A lecture that can no longer be found produces no intent and keeps its key, so
                // its alarm is not cancelled by this pass.
                Lecture lecture = (Lecture) repository.findById(ViewMode.LIST, lectureId);
                if (lecture != null) {
                    NotificationData data = new NotificationData(lecture, (Integer)prefsAll.get(key));
                    list.add(data.toIntent());
                    editor.remove(key);
                }
            }
        }
        // One apply for all removals. It is written asynchronously, but later reads of the same
        // preferences already see the removals.
        editor.apply();
        return list;
    }

    /**
     * Parses the provided push configuration property list and retrieves a list of valid notification intents.
     *
     * @param pushCfg A PropertyListMap object containing the push configuration data.
     * @return An ArrayList of intents based on the provided push configuration.
     */
    private ArrayList collectMappedReminders(PropertyListMap pushCfg) {
        ArrayList list = new ArrayList();
        // The request code of a mapped push is its position in the "mapping" array. Cancelling
        // therefore only matches alarms scheduled while the entry sat at the same position.
        if (pushCfg != null && pushCfg.isEmpty() == false) {
            Object[] mapping = pushCfg.getArray("mapping");
            if (mapping != null && mapping.length > 0) {
                for (int i = 0; i < mapping.length; i++) {
                    Object item = mapping[i];
                    if (item instanceof Map) {
                        NotificationData data = new NotificationData((Map)item, i);
                        // Pushes whose time is not strictly in the future are dropped before the
                        // interest filter is applied.
                        if (data.getDate().getTime() > System.currentTimeMillis()) {
                            if (data.hasInterests()) {
                                list.add(data.toIntent());
                            }
                        }
                    }
                }
            }
        }
        return list;
    }

    /**
     * Create reminder intents for all valid lectures in the application's talk list and add them to the provided list.
     *
     * @param list An ArrayList to which intents for reminders are added.
     * @return A list of intents (based on lectures) for the alarmManager to schedule new reminders.
     */
    private ArrayList collectNewReminders(ArrayList list) {

        // Notification IDs will start at 1000
        SharedPreferences.Editor editor = preferences.edit();
        // Restarting the counter at 1000 is only valid after the previous reminder codes were read
        // and cancelled. Both callers run cancelStoredReminders before this method.
        editor.putInt("talkNextIndex", 1000).apply();

        TalkListProvider provider = new TalkListProvider();
        Iterator iterator = provider.getLectures(ViewMode.LIST).iterator();
        while (iterator.hasNext()) {
            Lecture lecture = (Lecture)iterator.next();
            // Only reminders that are actually created consume a code. For three lectures with the
            // middle one already past, the codes are 1000 and 1001.
            NotificationData data = createReminder(lecture);
            if (data != null) {
                list.add(data.toIntent());
            }
        }
        return list;
    }

    /**
     * Check if notification actions are available based on the push configuration and the talk reminders.
     *
     * @return true if there are any valid notification actions, otherwise false if not.
     */
    public static boolean hasActions() {
        // Builds intents with code 0 only to count them; nothing is stored or scheduled. The ">="
        // matches createReminder, which drops only times strictly in the past.
        if (instance != null) {
            PropertyListMap pushCfg = EyeGuideCFApp.getInstance().getPushConfig();
            ArrayList list = instance.collectMappedReminders(pushCfg);
            if (SyncManager.getInstance().isTalkRemindersEnabled()) {
                Iterator iterator = new TalkListProvider().getLectures(ViewMode.LIST).iterator();
                while (iterator.hasNext()) {
                    NotificationData data = instance.new NotificationData((Lecture)iterator.next(), 0);
                    if (data.getDate().getTime() >= System.currentTimeMillis()) {
                        list.add(data.toIntent());
                    }
                }
            }
            if (list.size() > 0) {
                return true;
            }
        } else {
            AppLog.logError("instance is null during TimedNotificationManager::hasActions");
        }
        return false;
    }

    /**
     * Initialize the TimedNotificationManager and schedules all registered notifications.
     * This only happens if a new instance of the TimedNotificationManager has been created.
     *
     */
    public static void initialize() {
        // Calling this again has no effect. After destroy, the next call registers and schedules
        // anew.
        if (ensureInstance()) {
            SyncManager.getInstance().addListener(instance);
            instance.scheduleAll();
        }
    }

    /**
     * Schedule all registered notifications with the system, if the TimedNotificationManager has been initialized
     *
     */
    public static void registerActions() {
        // Reschedules without adding the sync listener again, so it has an effect only after
        // initialize.
        if (instance != null) {
            instance.scheduleAll();
        } else {
            AppLog.logError("instance is null during TimedNotificationManager::registerActions");
        }
    }

    /**
     *
     * This method schedules all alarms based on the push and talk reminder notifications
     * that are collected from the push configuration and user settings. It cancels any already stored reminders,
     * collects new ones, and then sets the alarms. If permission to schedule exact alarms is not granted,
     * an error is logged and an error callback is triggered (if set).
     *
     */
    private void scheduleAll() {

        // Collect all new push reminders and create a list of intents containing their datas
        ArrayList list =
            collectMappedReminders(EyeGuideCFApp.getInstance().getPushConfig());

        // Cancel all stored reminders
        cancelStoredReminders();

        // Collect all new talk reminders and create a list of intents containing their datas
        if (SyncManager.getInstance().isTalkRemindersEnabled()) {
            // Must follow cancelStoredReminders. This call resets the counter and overwrites the
            // stored codes, which would otherwise be lost before their alarms could be cancelled.
            collectNewReminders(list);
        }

        // Set the alarms on the list of intents
        if (list.isEmpty() == false) {
            AlarmManager alarmManager = (AlarmManager)EyeGuideCFApp.getInstance()
                .getApplicationContext().getSystemService(Context.ALARM_SERVICE);
            // Android 12 (API 31) and above require a permission to schedule exact alarms
            boolean canScheduleExactAlarms = true;
            // canScheduleExactAlarms exists only from API 31 on; below that, exact alarms need no
            // check.
            if (Build.VERSION.SDK_INT >= 31) {
                canScheduleExactAlarms = alarmManager.canScheduleExactAlarms();
            }
            // If this is refused, nothing is scheduled, but the talk reminder codes collected
            // above stay stored for later cancelling.
            if (canScheduleExactAlarms) {
                Iterator iterator = list.iterator();
                while (iterator.hasNext()) {
                    Intent intent = (Intent)iterator.next();
                    scheduleAlarm(alarmManager, intent);
                }
            } else {
                AppLog.logInfoSource(TimedNotificationManager.class, "schedule exact alarms failed - permission required");
                if (errorListener != null) {
                    // 1 is the only error code passed to the listener.
                    errorListener.onError(1);
                }
            }
        }
    }

    /**
     * Schedules an alarm to trigger the provided intent at a specific time. The alarm is scheduled only
     * if the provided {@link Intent} contains a valid scheduled timestamp. Uses the system's AlarmManager
     * for scheduling.
     *
     * @param alarmManager The system service responsible for scheduling and managing alarms.
     * @param intent       The intent to be triggered when the alarm goes off. It may contain extra data,
     *                     such as the scheduled time under the key "date".
     */
    private void scheduleAlarm(AlarmManager alarmManager, Intent intent) {
        // FLAG_IMMUTABLE is only set from API level 23 on
        int flags = PendingIntent.FLAG_ONE_SHOT | PendingIntent.FLAG_CANCEL_CURRENT;
        if( Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {flags = flags | PendingIntent.FLAG_IMMUTABLE;}
        // The request code together with the intent's action and component identifies the alarm;
        // extras are not part of that match. FLAG_CANCEL_CURRENT replaces a matching earlier
        // alarm, so the new extras take effect.
        int index = intent.getIntExtra("index", 0);
        PendingIntent pendingIntent = PendingIntent.getBroadcast(
            EyeGuideCFApp.getInstance().getApplicationContext(), index, intent, flags);
        // A missing or zero date schedules no alarm. RTC_WAKEUP interprets msec as wall-clock
        // epoch milliseconds.
        long msec = intent.getLongExtra("date", 0);
        if (msec > 0) AppUtils.scheduleExactAlarm(alarmManager, AlarmManager.RTC_WAKEUP, msec, pendingIntent);
    }

    /**
     * Creates a reminder notification for the given lecture based on user-defined settings.
     * If the current date has already passed the reminder date, no reminder is created.
     *
     * @param lecture The lecture for which the reminder is to be created.
     * @return A NotificationData object containing reminder details, or null if the reminder is not created.
     */
    private NotificationData createReminder(Lecture lecture) {
        // Outside a full rebuild this continues from the last stored counter. It yields 0 if no
        // counter was ever stored.
        int index = preferences.getInt("talkNextIndex", 0);

        NotificationData data = new NotificationData(lecture, index);
        // A reminder time in the past stores nothing and leaves the counter unchanged.
        if (data.getDate().getTime() < System.currentTimeMillis()) {
            return null;
        }
        SharedPreferences.Editor editor = preferences.edit();

        // Save the notification ID of the current reminder, using the lecture-ID as a tag, so it can be changed later
        editor.putInt("talkReminder_" + lecture.getId(), index);

        // Count up the notification ID of the next reminder
        index++;
        // A single apply writes both the lecture's code and the advanced counter.
        editor.putInt("talkNextIndex", index).apply();
        return data;
    }

    /**
     * Set the error listener for collecting and handling errors during alarm scheduling.
     *
     * @param listener The ErrorCallback implementation to handle errors.
     */
    public static void setErrorListener(ErrorCallback listener) {
        // A listener set before initialize is dropped. Clearing it with null while there is no
        // instance is silently ignored.
        if (instance != null) {
            instance.errorListener = listener;
        } else if (listener != null) {
            AppLog.logError("instance is null during TimedNotificationManager::setErrorListener");
        }
    }

    /**
     * Displays a notification based on the provided intent. If the notification permission is not granted,
     * the notification is not displayed. The notification is created using the title, text, and URL from
     * the intent to create a click interaction. If the notification is not a reminder, local push analytics
     * is tracked.
     *
     * @param intent The intent containing the notification data such as title, text, URL, and ID.
     */
    private void showNotification(Intent intent) {

        // First check for a notification permission - display no notifications, if they are prohibited
        if (!PermissionHelper.hasNotificationPermission(EyeGuideCFApp.getInstance().getApplicationContext())) {
            // The notification is dropped, not retried later.
            AppLog.logWarning("TimedNotificationManager - missing permission POST_NOTIFICATIONS");
            return;
        }

        NotificationData data = new NotificationData(intent);

        StringEntry[] extras = null;
        // The tracking extra is attached only to pushes with an id. A reminder's id is its lecture
        // id and is not passed on.
        if (TextUtils.isEmpty(data.getId()) == false) {
            if (!data.isReminder()) {
                extras = new StringEntry[1];
                extras[0] = new StringEntry("EXTRA_TIMED_NOTIFICATION_ID", data.getId());
            }
        }

        // Build the notification
        Notification notification = NotificationHelper.buildNotificationWithTag(
                data.getTitle(),
                data.getText(),
                data.getUrl(),
                extras,
                data.isReminder() ? "reminder" : "push_local",
                data.getSender());

        // The notify ID comes from new Object().hashCode(), which is usually distinct per call, so
        // successive notifications normally do not replace each other.
        NotificationManager notificationManager = (NotificationManager)EyeGuideCFApp.getInstance().getApplicationContext().getSystemService( Context.NOTIFICATION_SERVICE );

        // Publish the notification
        notificationManager.notify(new Object().hashCode(), notification);

        // Track the local push which will be displayed
        if (!data.isReminder() && TextUtils.isEmpty(data.getId()) == false) {
            // Tracked under the same condition as the extra above, and only after the notification
            // was posted.
            AnalyticsTracker.getInstance().trackLocalPushView(data.getId());
        }
    }

    /**
     * Destroys the TimedNotificationManager instance and cancels any scheduled alarms.
     * Removes the instance as listener from the SyncManager.
     */
    public static void destroy() {
        // The listener is removed first, so no onFinish can reschedule while the alarms are being
        // cancelled.
        if (instance != null) {
            SyncManager.getInstance().removeListener(instance);
            instance.cancelScheduledAlarms();
            instance = null;
        }
    }

    /**
     * This method cancels all scheduled alarms.
     * It collects the push notifications and stored reminders and cancels their associated alarms
     * using the AlarmManager service.
     *
     */
    private void cancelScheduledAlarms() {

        // Collect the push notifications and create a list of intents containing their datas
        ArrayList list = collectMappedReminders(EyeGuideCFApp.getInstance().getPushConfig());

        // Get the list of stored reminders
        list = collectStoredReminders(list);

        // Cancel scheduled alarms for all collected intents
        if (list.isEmpty() == false) {
            // The stored reminder codes were consumed by collectStoredReminders above, so they are
            // gone even for alarms that no longer exist.
            AlarmManager alarmManager = (AlarmManager) EyeGuideCFApp.getInstance()
                    .getApplicationContext().getSystemService(Context.ALARM_SERVICE);
            Iterator iterator = list.iterator();
            while (iterator.hasNext()) {
                Intent intent = (Intent) iterator.next();
                cancelAlarm(alarmManager, intent);
            }
        }
    }

    /**
     * Cancels an alarm associated with the given lecture, directly allowing reminders to be canceled.
     * The method retrieves the notification ID associated with the lecture from preferences,
     * constructs the intent for the notification data, and cancels the scheduled alarm.
     *
     * @param lecture The lecture for which the reminder should be canceled.
     */
    private void cancelReminder(Lecture lecture) {
        // -1 means no code is stored. Only positive codes are cancelled, so a reminder stored with
        // code 0 is not handled here.
        int index = preferences.getInt("talkReminder_" + lecture.getId(), -1);
        if (index > 0) {
            NotificationData data = new NotificationData(lecture, index);
            AlarmManager alarmManager = (AlarmManager) EyeGuideCFApp.getInstance().getApplicationContext().getSystemService(Context.ALARM_SERVICE);
            cancelAlarm(alarmManager, data.toIntent());
            // The key is removed only after the cancel was attempted.
            preferences.edit().remove("talkReminder_" + lecture.getId()).apply();
        }
    }

    /**
     *
     * This method collects all stored reminders and cancels the corresponding alarms using the system
     * `AlarmManager` service. It ensures that any previously scheduled notifications
     * are canceled before a new set of reminders are scheduled.
     *
     */
    private void cancelStoredReminders() {

        // Get an list of all stored reminders
        ArrayList list = collectStoredReminders(new ArrayList());

        // Cancel all stored reminders
        if (list.isEmpty() == false) {
            AlarmManager alarmManager = (AlarmManager) EyeGuideCFApp.getInstance().getApplicationContext().getSystemService(Context.ALARM_SERVICE);
            Iterator iterator = list.iterator();
            while (iterator.hasNext()) {
                Intent intent = (Intent) iterator.next();
                cancelAlarm(alarmManager, intent);
            }
        }
    }

    /**
     * Holds the data of a notification, created from a push configuration {@link Map}, from a received
     * {@link android.content.Intent} or from a lecture reminder.
     *
     * {@link #toIntent()} transforms this object into an {@link android.content.Intent}
     * for scheduling the notification.
     *
     */
    private final class NotificationData {
        /**
         * Mapped pushes use interests and a position code, lecture reminders use a counter code,
         * and broadcast-built objects restore only what toIntent put into the intent.
         */
        private final String action;
        private final String title;
        private final String text;
        private final Uri url;
        private final Date date;
        private final Integer index;
        private final String id;
        private final String[] interests;
        private final String sender;

        public NotificationData(Map map, Integer index) {
            action = "de.teldatix.android.eyeguidecf.content.TimedNotificationManager.ACTION_TRIGGER_NOTIFICATION";
            title = (String)map.get("title");
            text = (String)map.get("text");
            String val = (String)map.get("url");
            url = (val != null) ? Uri.parse(val) : null;
            date = (Date)map.get("date");
            id = (String)map.get("id");
            interests = (String[])map.get("interests");
            sender = (String)map.get("sender");
            this.index = index;
        }

        /**
         * interests is never carried in the intent. A missing date becomes the epoch and a missing
         * index becomes 0.
         */
        public NotificationData(Intent intent) {
           action = intent.getAction();
           title = intent.getStringExtra("title");
           text = intent.getStringExtra("text");
           String val = intent.getStringExtra("url");
          url = (val != null) ? Uri.parse(val) : null;
          date = new Date(intent.getLongExtra("date", 0));
          index = intent.getIntExtra("index", 0);
          id = intent.getStringExtra("id");
          interests = null;
          sender = intent.getStringExtra("sender");
        }

        /**
         * This uses the shared static calendar, so reminders must be built on one thread at a
         * time.
         */
        public NotificationData(Lecture lecture, Integer index) {
            action = "de.teldatix.android.eyeguidecf.content.TimedNotificationManager.ACTION_TRIGGER_REMINDER";
            title = null;
            text = lecture.getTitleText();
            url = AppUris.reminderUri(lecture.getId());
            // For a lecture beginning at 10:00 with MINUTES_BEFORE and an amount of 15, the
            // reminder fires at 09:45.
            calendar.setTime(lecture.getBeginDate());
            int reminderType = leadTimeCode();
            // With no recognised reminder type the code is -1, and the reminder fires at the
            // lecture's begin time.
            if (reminderType > 0) {
                calendar.add(reminderType,
                    -SyncManager.getInstance().getReminderAmount());
            }
            date = calendar.getTime();
            this.index = index;
            id = lecture.getId();
            interests = null;
            sender = null;
        }

        /**
         * Returns -1 for any reminder type other than the three handled here.
         */
        private int leadTimeCode() {
            int code = -1;
            switch(SyncManager.getInstance().getReminderType()) {
                case MINUTES_BEFORE:
                    code = Calendar.MINUTE;
                    break;
                case HOURS_BEFORE:
                    code = Calendar.HOUR_OF_DAY;
                    break;
                case DAYS_BEFORE:
                    // Calendar.add normalises the result, so subtracting days across the new year
                    // moves into the previous year.
                    code = Calendar.DAY_OF_YEAR;
                    break;
            }
            return code;
        }

        public Date getDate() {
            return date;
        }

        public String getId() {
            return id;
        }

        public Intent toIntent() {
            // The explicit component sends the broadcast to this receiver. Together with the
            // action, it decides which pending alarm a rebuilt intent matches.
            Intent intent = new Intent(EyeGuideCFApp.getInstance().getApplicationContext(), TimedNotificationManager.class);
            intent.setAction(action);
            if (title != null) {
                intent.putExtra("title", title);
            }
            intent.putExtra("text", text);
            if (url != null) {
                intent.putExtra("url", url.toString());
            }
            intent.putExtra("date", date.getTime());
            intent.putExtra("index", index);
            if (id != null) {
                intent.putExtra("id", id);
            }
            if (sender != null) {
                intent.putExtra("sender", sender);
            }
            return intent;
        }

        public String getSender() {
            return sender;
        }

        public String getText() {
            return text;
        }

        public String getTitle() {
            return title;
        }

        public Uri getUrl() {
            return url;
        }

        /**
         * Only objects built from a push mapping carry interests. For the others this is called
         * with null.
         */
        public boolean hasInterests() {
            return FeatureConfig.hasMatchingInterest(interests);
        }

        /**
         * An object built from a received intent keeps that intent's action, so the broadcast type
         * decides.
         */
        public boolean isReminder() {
            return "de.teldatix.android.eyeguidecf.content.TimedNotificationManager.ACTION_TRIGGER_REMINDER".equals(action);
        }
    }

    /**
     * This method is called when the broadcast message is received. Depending on the action specified in the intent,
     * a notification is displayed or a reminder is triggered.
     *
     * @param context The context in which the receiver is running.
     * @param intent The intent containing the action type (notification or reminder) and relevant data.
     */
    @Override
    public void onReceive(Context context, final Intent intent) {

        // A null intent leaves action null and falls into the first branch.
        String action = (intent != null) ? intent.getAction() : null;
        // Reminders bypass the push switch. Any other action is dropped while pushes are disabled.
        if (!FeatureConfig.isPushNotificationsEnabled() &&
            !"de.teldatix.android.eyeguidecf.content.TimedNotificationManager.ACTION_TRIGGER_REMINDER".equals(action)) {
                return;
        } else if ("de.teldatix.android.eyeguidecf.content.TimedNotificationManager.ACTION_TRIGGER_NOTIFICATION".equals(action) ||
            "de.teldatix.android.eyeguidecf.content.TimedNotificationManager.ACTION_TRIGGER_REMINDER".equals(action)) {
            // The notification is shown only from onSuccess. A failure drops it silently.
            ContentListener.CompletionListener cmpl = new ContentListener.CompletionListener() {

                @Override
                public void onSuccess() {
                    // showNotification uses only the application object, so it also works on an
                    // instance that has no preferences.
                    showNotification(intent);
                }

                @Override
                public void onCompletionError(Throwable e) {
                    // ignore the error for local push messages
                }

                @Override
                public boolean isSilent() {
                    return false;
                }

                @Override
                public void onProgress(PackInfo packInfo, ContentListener.SyncStage stage, int completed, int total) {
                    // nothing to do here
                }
            };
            EyeGuideCFApp.getInstance().getContentStore().initialize(cmpl);
        }
    }

    /**
     * Cancels the scheduled alarm associated with the given intent using the provided AlarmManager instance.
     *
     * @param alarmManager The AlarmManager instance used to schedule and cancel alarms.
     * @param intent The intent associated with the scheduled alarm to be canceled.
     */
    void cancelAlarm(AlarmManager alarmManager, Intent intent) {
        // FLAG_IMMUTABLE is only set from API level 23 on
        int flags = PendingIntent.FLAG_ONE_SHOT | PendingIntent.FLAG_NO_CREATE;
        if( Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {flags = flags | PendingIntent.FLAG_IMMUTABLE;}
        // Uses the same request code and matching intent as scheduling. FLAG_NO_CREATE returns
        // null when no such alarm exists, so nothing is created just to cancel it.
        int index = intent.getIntExtra("index", 0);
        PendingIntent pendingIntent = PendingIntent.getBroadcast(EyeGuideCFApp.getInstance().getApplicationContext(), index, intent, flags);
        if (pendingIntent != null) {
            alarmManager.cancel(pendingIntent);
        }
    }

    /**
     *
     * This method updates the reminder notifications related to a specific lecture. Depending on the specified action,
     * it either schedules new reminders for the lecture or cancels existing ones.
     *
     */
    @Override
    public void onResponse(String id, Class pojoClass, Integer action) {
        // Only lecture changes are handled, and only while talk reminders are enabled. A removal
        // arriving while they are disabled cancels nothing.
        if (pojoClass == Lecture.class && SyncManager.getInstance().isTalkRemindersEnabled()) {
            Lecture lecture = (Lecture)(new LectureQuery()).findById(ViewMode.LIST, id);
            // An unknown lecture is ignored. Any action without the value 8 set, including 0,
            // takes the cancel branch.
            if (lecture != null) {
                // bit 8 of the action flags marks a newly added reminder
                if ((action.intValue() & 8) != 0) {
                    // Null for a lecture whose reminder time has passed; then nothing is stored or
                    // scheduled.
                    NotificationData data = createReminder(lecture);
                    if (data != null) {
                        AlarmManager alarmManager = (AlarmManager)EyeGuideCFApp.getInstance()
                                .getApplicationContext().getSystemService(Context.ALARM_SERVICE);
                        // Android 12 (API 31) and above require a permission to schedule exact alarms
                        boolean canScheduleExactAlarms = true;
                        if (Build.VERSION.SDK_INT >= 31) {
                            canScheduleExactAlarms = alarmManager.canScheduleExactAlarms();
                        }
                        if (canScheduleExactAlarms) {
                            scheduleAlarm(alarmManager, data.toIntent());
                        } else {
                            AppLog.logInfoSource(TimedNotificationManager.class,
                                "schedule exact alarms failed - permission required");
                            if (errorListener != null) {
                                errorListener.onError(1);
                            }
                        }
                    }
                } else {
                    cancelReminder(lecture);
                }
            }
        }
    }

    /**
     *
     * This method is part of the {@link SyncListener} interface and is not needed here.
     *
     */
    @Override
    public void onSortChanged() {
        // nothing to do here
    }

    /**
     *
     * This method is called when a synchronization task is completed.
     * It cancels all stored reminders and reschedules new ones based on the latest configuration.
     *
     */
    @Override
    public void onFinish() {
        // Reads and cancels the old codes before collectNewReminders resets the counter. Push
        // alarms are not touched here.
        cancelStoredReminders();
        if (SyncManager.getInstance().isTalkRemindersEnabled()) {
            // With reminders disabled, the stored reminders are only cancelled and nothing new is
            // scheduled.
            ArrayList list = collectNewReminders(new ArrayList());
            AlarmManager alarmManager = (AlarmManager)EyeGuideCFApp.getInstance()
                .getApplicationContext().getSystemService(Context.ALARM_SERVICE);
            // Android 12 (API 31) and above require a permission to schedule exact alarms
            boolean canScheduleExactAlarms = true;
            if (Build.VERSION.SDK_INT >= 31) {
                canScheduleExactAlarms = alarmManager.canScheduleExactAlarms();
            }
            if (canScheduleExactAlarms) {
                Iterator iterator = list.iterator();
                while (iterator.hasNext()) {
                    Intent intent = (Intent) iterator.next();
                    scheduleAlarm(alarmManager, intent);
                }
            } else {
                AppLog.logInfoSource(TimedNotificationManager.class,
                    "schedule exact alarms failed - permission required");
                if (errorListener != null) {
                    errorListener.onError(1);
                }
            }
        }
    }
}

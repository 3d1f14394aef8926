/*
 * Tests the app's timed notifications and talk reminders, which it schedules as exact alarms, and
 * the rescheduling after a reboot. Before each test the notification permission is granted and the
 * visitor's interest is set to "cloud", which decides which timed entries get an alarm. alarm()
 * finds a scheduled alarm by the action and id extra of its saved intent. ring() sends that intent
 * as a broadcast, the way the alarm would when it goes off, and returns the first notification it
 * added. The first test goes through the exact-alarm permission request, scheduling, firing with
 * notifications on and off, the inbox, and cancelling one reminder. The second test only sends the
 * boot broadcast.
 */
package de.teldatix.android.eyeguidecf;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.AlarmManager;
import android.app.AlertDialog;
import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.provider.Settings;

import androidx.fragment.app.DialogFragment;

import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.concurrent.TimeUnit;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlarmManager;

import app.agenda.Lecture;
import app.agenda.LectureQuery;
import app.content.InboxStore;
import app.model.ViewMode;
import app.oauth.SyncManager;
import app.util.FeedParser;
import de.teldatix.android.eyeguidecf.activities.EgcfFragmentActivity;
import de.teldatix.android.eyeguidecf.content.TimedNotificationManager;

/**
 * Timed notifications (push.plist) and talk reminders (TimedNotificationManager) as exact alarms, and the
 * system events of SimpleBroadCastReceiver.
 */
@RunWith(RobolectricTestRunner.class)
public class NotificationTimedTest {

    /**
     * Compared with the action of each scheduled alarm's saved intent to tell timed notifications
     * from talk reminders.
     */
    private static final String TRIGGER_NOTIFICATION = "de.teldatix.android.eyeguidecf.content.TimedNotificationManager.ACTION_TRIGGER_NOTIFICATION";
    private static final String TRIGGER_REMINDER = "de.teldatix.android.eyeguidecf.content.TimedNotificationManager.ACTION_TRIGGER_REMINDER";

    private final Application app = RuntimeEnvironment.getApplication();
    private final ShadowAlarmManager alarms = shadowOf((AlarmManager) app.getSystemService(Context.ALARM_SERVICE));
    private final NotificationManager notifications = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);

    @Before
    public void visitorInterestedInTheCloud() {
        // Granted before each test, so any missing notification in these tests comes from the
        // app's own preference or state.
        shadowOf(app).grantPermissions(Manifest.permission.POST_NOTIFICATIONS);
        // what the visitor chose in the intro (IntroWebFragment: intro/checkbox)
        EyeGuideCFApp.getInstance().setStringSetPref("interests", new HashSet<>(Arrays.asList("cloud")));
    }

    /**
     * Returns the first alarm whose intent has both this action and this id extra, or null when
     * none is scheduled.
     */
    private ShadowAlarmManager.ScheduledAlarm alarm(String action, String id) {
        for (ShadowAlarmManager.ScheduledAlarm alarm : alarms.getScheduledAlarms()) {
            Intent intent = shadowOf(alarm.operation).getSavedIntent();
            if (action.equals(intent.getAction()) && id.equals(intent.getStringExtra("id"))) {
                return alarm;
            }
        }
        return null;
    }

    /** The notification that the alarm shows when it goes off, or null. */
    private Notification ring(ShadowAlarmManager.ScheduledAlarm alarm) {
        List<Notification> before = shadowOf(notifications).getAllNotifications();
        // The broadcast is sent at once, so the test does not have to move the clock to the
        // trigger time.
        app.sendBroadcast(shadowOf(alarm.operation).getSavedIntent()); // what the alarm's PendingIntent sends
        TestSupport.settle();
        List<Notification> shown = shadowOf(notifications).getAllNotifications();
        shown.removeAll(before);
        // Only the first new notification is returned; null means the broadcast showed nothing.
        return shown.isEmpty() ? null : shown.get(0);
    }

    @Test
    public void timedNotificationsAndTalkRemindersRingAtTheirTime() {
        // A notification is due once the content loads, so the start already leads to the
        // exact-alarm request checked next.
        ActivityController<EgcfFragmentActivity> main = TestSupport.startWithContent();
        EgcfFragmentActivity activity = main.get();

        // a notification is due, but exact alarms are not allowed yet: the app asks for them
        DialogFragment ask = (DialogFragment) activity.getSupportFragmentManager().findFragmentByTag("dialog_permission_alarms");
        assertNotNull(ask);
        ((AlertDialog) ask.getDialog()).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        TestSupport.settle();
        Intent settings = shadowOf(activity).getNextStartedActivityForResult().intent;
        assertEquals(Settings.ACTION_REQUEST_SCHEDULE_EXACT_ALARM, settings.getAction());
        ShadowAlarmManager.setCanScheduleExactAlarms(true);
        // Exact alarms are allowed first, then the settings result comes back, so the app can
        // schedule when it handles the result.
        shadowOf(activity).receiveResult(settings, Activity.RESULT_OK, null);
        TestSupport.settle();

        // push.plist: the entry for the visitor's interest, not the other one
        ShadowAlarmManager.ScheduledAlarm cloud = alarm(TRIGGER_NOTIFICATION, "cloud-workshop");
        assertNotNull(cloud);
        // The alarm fires at the entry's time in push.plist, in epoch milliseconds.
        assertEquals(java.time.Instant.parse("2027-06-10T08:00:00Z").toEpochMilli(), cloud.triggerAtTime);
        // The entry for an interest that the visitor did not choose gets no alarm.
        assertNull(alarm(TRIGGER_NOTIFICATION, "erp-talk"));

        // a favourite lecture marked for a reminder (the second tap on its star): 15 minutes before it begins
        SyncManager.getInstance().setState("V1", Lecture.class, "Opening keynote");
        // The same call twice: the first tap marks the lecture as a favourite, the second marks it
        // for a reminder, which schedules the alarm.
        SyncManager.getInstance().setState("V1", Lecture.class, "Opening keynote");
        ShadowAlarmManager.ScheduledAlarm reminder = alarm(TRIGGER_REMINDER, "V1");
        assertNotNull(reminder);
        Lecture keynote = (Lecture) new LectureQuery().findById(ViewMode.LIST, "V1");
        // The reminder fires 15 minutes before the lecture begins; for a start at 10:00 the alarm
        // is set for 09:45.
        assertEquals(keynote.getBeginDate().getTime() - TimeUnit.MINUTES.toMillis(15), reminder.triggerAtTime);

        // with notifications turned off (settings), the timed notification stays silent, the reminder rings
        EyeGuideCFApp.getInstance().setBooleanPref("pushNotificationsEnabled", false);
        // With push notifications off, the timed notification shows nothing, but the talk reminder
        // on the next line still rings.
        assertNull(ring(cloud));
        Notification talk = ring(reminder);
        assertEquals("Opening keynote", talk.extras.getString(Notification.EXTRA_TEXT));
        assertEquals("reminder", talk.getChannelId());
        // The reminder opens the lecture's sessions link with reminder=1.
        assertEquals("eyeguidecf://sessions?id=V1&reminder=1", shadowOf(talk.contentIntent).getSavedIntent().getDataString());

        EyeGuideCFApp.getInstance().setBooleanPref("pushNotificationsEnabled", true);
        Notification workshop = ring(cloud);
        assertEquals("Cloud workshop", workshop.extras.getString(Notification.EXTRA_TITLE));
        assertEquals("push_local", workshop.getChannelId());
        // opened, its push_local link keeps it in the inbox
        main.newIntent(shadowOf(workshop.contentIntent).getSavedIntent());
        TestSupport.settle();
        // Long.MAX_VALUE as the bound returns every inbox item, and exactly one is expected.
        List<?> inbox = InboxStore.getItemsBefore(Long.MAX_VALUE);
        assertEquals(1, inbox.size());
        FeedParser.FeedItem item = (FeedParser.FeedItem) inbox.get(0);
        assertEquals("Cloud workshop", item.getTitle());

        // the keynote's reminder removed, two others marked: back on the screen, removing one cancels only its own alarm
        SyncManager.getInstance().setState("V1", Lecture.class, "Opening keynote");
        // Each id is tapped twice, so V2 and V3 are both marked for a reminder.
        for (String id : new String[]{"V2", "V3", "V2", "V3"}) {
            SyncManager.getInstance().setState(id, Lecture.class, id);
        }
        main.pause().resume();
        // A third tap on V3 after returning to the screen must cancel V3's alarm and leave V2's in
        // place.
        SyncManager.getInstance().setState("V3", Lecture.class, "V3");
        assertNotNull(alarm(TRIGGER_REMINDER, "V2"));
        assertNull(alarm(TRIGGER_REMINDER, "V3"));
    }

    @Test
    public void afterARebootTheNotificationsAreScheduledAgain() throws Exception {
        // Exact alarms are allowed beforehand, so the rescheduling after the boot can set them.
        ShadowAlarmManager.setCanScheduleExactAlarms(true);
        // as on a device, the receivers are made after the app (see TestSupport)
        TestSupport.forgetEarlyReceivers();

        // The boot broadcast is limited to the app's package, so only its own receivers get it.
        app.sendBroadcast(new Intent(Intent.ACTION_BOOT_COMPLETED).setPackage(app.getPackageName()));
        // Scheduling needs the loaded config, so the test waits for it before looking for the
        // alarm.
        TestSupport.waitFor("the content to load", () -> EyeGuideCFApp.getInstance().isConfigLoaded());
        assertNotNull(alarm(TRIGGER_NOTIFICATION, "cloud-workshop"));
        // The boot also renews the push registration, which finishes in the background.
        TestSupport.waitFor("the push registration", () -> EyeGuideCFApp.getInstance().getPrefs().getBoolean("fcmRegistered", false));
    }
}

/*
 * Checks that analytics events wait for the visitor's consent. Without consent, AnalyticsTracker
 * holds no Matomo tracker; once the Settings switch allows tracking, the events kept in the
 * meantime go out in order ahead of new ones. The tests read private fields by reflection to reach
 * the tracker and the app log lines. Push messages supply the events in the first test, and
 * opening the last one's notification supplies the click.
 */
package de.teldatix.android.eyeguidecf;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.widget.CompoundButton;

import com.google.firebase.messaging.RemoteMessage;

import java.lang.reflect.Field;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.matomo.sdk.QueryParams;
import org.matomo.sdk.TrackMe;
import org.matomo.sdk.Tracker;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import app.featureconfig.AppLog;
import app.util.AnalyticsTracker;
import app.util.AppUris;
import de.teldatix.android.eyeguidecf.activities.EgcfFragmentActivity;
import de.teldatix.android.eyeguidecf.gcm.ReceiverService;

/**
 * Analytics. AnalyticsTracker sends its events to Matomo (the stand-in's Tracker keeps them) and to the
 * SecondaryTracker (the app log) only once the visitor allowed it; until then it keeps the latest 20.
 */
@RunWith(RobolectricTestRunner.class)
public class NotificationAnalyticsTest {

    /**
     * Looks the field up on the object's runtime class only, so an inherited field is not found,
     * and a wrong name throws NoSuchFieldException.
     */
    private static Object field(Object owner, String name) throws ReflectiveOperationException {
        Field field = owner.getClass().getDeclaredField(name);
        field.setAccessible(true);
        return field.get(owner);
    }

    @Test
    public void eventsWaitForTheVisitorsConsent() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        // Granted so that the pushes can show notifications, which are searched below for the one
        // to open.
        shadowOf(app).grantPermissions(Manifest.permission.POST_NOTIFICATIONS);
        TestSupport.server(false);
        ActivityController<EgcfFragmentActivity> main = TestSupport.start(new Intent(Intent.ACTION_MAIN));

        // 21 push messages arrive before the visitor allowed tracking: their views wait
        for (int i = 0; i <= 20; i++) {
            // A fresh service handles each message. Ids run from p0 to p20, 21 in all, one more
            // than the 20 the tracker keeps before consent.
            Robolectric.setupService(ReceiverService.class).onMessageReceived(new RemoteMessage.Builder("/topics/en")
                    .addData("id", "p" + i).addData("message", "News " + i).build());
        }
        TestSupport.settle();
        // A null tracker shows that nothing went to Matomo while consent was missing.
        assertNull(field(AnalyticsTracker.getInstance(), "matomoTracker"));

        // Tapping the tracking switch on this screen is what gives consent.
        TestSupport.open(main, "eyeguidecf://settings?title=Settings");
        ((CompoundButton) main.get().findViewById(R.id.tracking_button)).performClick();

        // the visitor opens the last message: its click goes out after the 20 latest views that waited
        NotificationManager notifications = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
        // Delivers the saved intent of the p20 notification to the running activity, as opening
        // the notification would.
        for (Notification notification : shadowOf(notifications).getAllNotifications()) {
            Intent opened = shadowOf(notification.contentIntent).getSavedIntent();
            if ("p20".equals(opened.getStringExtra("PUSH_RECEIVER_EXTRA__ACTION_ID"))) {
                main.newIntent(opened);
            }
        }
        TestSupport.settle();

        List<TrackMe> tracked = ((Tracker) field(AnalyticsTracker.getInstance(), "matomoTracker")).getTracked();
        // One install event, then the 20 latest views, p1 to p20, since p0 was the oldest of 21
        // and was dropped, then the click: 22 entries, checked by index below.
        assertEquals(1 + 20 + 1, tracked.size());
        TrackMe install = tracked.get(0);
        assertTrue(install.get(QueryParams.DOWNLOAD), install.get(QueryParams.DOWNLOAD).endsWith("/Android?version=4.2"));
        assertEquals("1", install.get(QueryParams.SITE_ID)); // urlconfig.plist matomo_id
        for (int i = 1; i <= 20; i++) {
            assertEquals("push_remote_view", tracked.get(i).get(QueryParams.EVENT_CATEGORY));
            assertEquals("p" + i, tracked.get(i).get(QueryParams.EVENT_ACTION));
        }
        TrackMe click = tracked.get(21);
        assertEquals("push_remote_click", click.get(QueryParams.EVENT_CATEGORY));
        assertEquals("p20", click.get(QueryParams.EVENT_ACTION));
        // The click carries the visitor id that the app stored in its preferences.
        assertEquals(EyeGuideCFApp.getInstance().getPrefs().getString("matomoVisitorId", null), click.get(QueryParams.VISITOR_ID));

        // the app log: its latest lines, and the file that an error writes them to (a menu.rss count logs one)
        StringBuilder log = new StringBuilder(field(AppLog.getInstance(), "lines").toString());
        // Joins every log file to the kept lines, because the click's line may sit in either the
        // file or the kept lines.
        for (java.io.File file : FileStorage.INSTANCE.getLogsDir().listFiles()) {
            log.append(new String(java.nio.file.Files.readAllBytes(file.toPath())));
        }
        assertTrue(log.toString(), log.toString().contains("track push_remote_click p20 "));
    }

    @Test
    public void aReviewWithACommentWaitsForTheVisitorsConsentToo() throws Exception {
        ActivityController<EgcfFragmentActivity> main = TestSupport.startWithContent();
        DetailEventTest.endedAMinuteAgo(32);
        DetailSupport.openAndWait(main, AppUris.sessionUri("V2").toString(), "How did you like the talk?");

        // rated with a comment while tracking is off
        DetailEventTest.rate(main, "Very practical");
        // Rating with a comment while tracking is off creates no Matomo tracker either.
        assertNull(field(AnalyticsTracker.getInstance(), "matomoTracker"));
    }
}

package de.teldatix.android.eyeguidecf;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.location.LocationManager;

import java.lang.reflect.Method;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import app.content.InboxStore;
import app.util.FeedParser;
import de.teldatix.android.eyeguidecf.geofence.GeofenceBroadcastReceiver;
import de.teldatix.android.eyeguidecf.geofence.GeofenceTransitionsIntentService;

/** Entering a geofence of geofencing.plist notifies and keeps the message in the inbox. */
@RunWith(RobolectricTestRunner.class)
public class MapGeofenceTest {
    @Test
    public void enteringTheFairgroundNotifiesAndFillsTheInbox() throws Exception {
        Application application = RuntimeEnvironment.getApplication();
        shadowOf(application).grantPermissions("android.permission.ACCESS_FINE_LOCATION", "android.permission.POST_NOTIFICATIONS");
        MapHelper.start();

        // LocationStarter registered the fence's proximity alert. Robolectric's LocationManager keeps no proximity
        // alerts: the system's alert is sent here, through the PendingIntent the app registered
        PendingIntent alert = PendingIntent.getBroadcast(application, 0, new Intent(application, GeofenceBroadcastReceiver.class),
                PendingIntent.FLAG_NO_CREATE | PendingIntent.FLAG_MUTABLE);
        // With FLAG_NO_CREATE, getBroadcast returns null instead of creating an intent, so null
        // means the app registered no matching PendingIntent (request code 0, this receiver).
        assertNotNull("no proximity alert registered", alert);
        // The fill-in intent carries KEY_PROXIMITY_ENTERING true, as the system's alert does when
        // the device enters the fence.
        alert.send(application, 0, new Intent().putExtra(LocationManager.KEY_PROXIMITY_ENTERING, true));
        MapHelper.idle();
        // the receiver enqueued the work; Robolectric's JobScheduler runs no jobs: the job is run here as the system does
        List<Intent> broadcasts = shadowOf(application).getBroadcastIntents();
        // create() runs the service's onCreate before its work is handed to it.
        GeofenceTransitionsIntentService service = Robolectric.buildService(GeofenceTransitionsIntentService.class).create().get();
        // onHandleWork is not public, so it is reached through reflection.
        Method work = GeofenceTransitionsIntentService.class.getDeclaredMethod("onHandleWork", Intent.class);
        work.setAccessible(true);
        // The newest recorded broadcast is taken as the receiver's work. If nothing was recorded,
        // get(-1) throws.
        work.invoke(service, broadcasts.get(broadcasts.size() - 1));

        List<Notification> posted = shadowOf((NotificationManager) application.getSystemService(Context.NOTIFICATION_SERVICE))
                .getAllNotifications();
        assertEquals(1, posted.size());
        assertEquals("Welcome to the fair", posted.get(0).extras.getCharSequence(Notification.EXTRA_TITLE).toString());
        assertEquals("Your hall map knows the way.", posted.get(0).extras.getCharSequence(Notification.EXTRA_TEXT).toString());
        // Long.MAX_VALUE as the bound takes every stored item.
        List inbox = InboxStore.getItemsBefore(Long.MAX_VALUE);
        assertEquals(1, inbox.size());
        assertEquals("Welcome to the fair", ((FeedParser.FeedItem) inbox.get(0)).getTitle());
    }
}

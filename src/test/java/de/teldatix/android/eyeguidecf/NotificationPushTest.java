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
import android.content.SharedPreferences;

import com.google.firebase.messaging.RemoteMessage;

import java.util.List;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import app.service.BaseService;
import de.teldatix.android.eyeguidecf.activities.EgcfFragmentActivity;
import de.teldatix.android.eyeguidecf.gcm.ReceiverService;

/** Firebase push (gcm/ReceiverService): the registration at apns_url and the messages it receives. */
@RunWith(RobolectricTestRunner.class)
public class NotificationPushTest {

    /**
     * The application and its notification manager come from Robolectric, so the shadow's list of
     * posted notifications is what push() compares before and after.
     */
    private final Application app = RuntimeEnvironment.getApplication();
    private final NotificationManager notifications = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);

    private ActivityController<EgcfFragmentActivity> start() {
        TestSupport.server(false);
        ActivityController<EgcfFragmentActivity> main = TestSupport.start(new Intent(Intent.ACTION_MAIN));
        // The permission is granted after the start, so every push() in a test passes the
        // permission check until a test denies it again.
        shadowOf(app).grantPermissions(Manifest.permission.POST_NOTIFICATIONS);
        return main;
    }

    /** A push as Firebase delivers it to the app's messaging service; the notifications it shows. */
    private List<Notification> push(String... keysAndValues) {
        // Notifications from the start or from earlier pushes stay in the manager; this snapshot
        // lets push() return only the new ones.
        List<Notification> before = shadowOf(notifications).getAllNotifications();
        RemoteMessage.Builder message = new RemoteMessage.Builder("/topics/en");
        // The arguments alternate key, value; an odd count reads past the end of the array at i +
        // 1 and throws.
        for (int i = 0; i < keysAndValues.length; i += 2) {
            message.addData(keysAndValues[i], keysAndValues[i + 1]);
        }
        // Each push builds a new service and calls onMessageReceived directly, so Firebase's
        // delivery path is never involved.
        Robolectric.setupService(ReceiverService.class).onMessageReceived(message.build());
        TestSupport.settle();
        List<Notification> shown = shadowOf(notifications).getAllNotifications();
        // What is left is what this message posted; for a suppressed message the list is empty,
        // which the silent cases assert.
        shown.removeAll(before);
        return shown;
    }

    @Test
    public void theDeviceRegistersAndAPushOpensItsLink() throws Exception {
        ActivityController<EgcfFragmentActivity> main = start();
        SharedPreferences prefs = EyeGuideCFApp.getInstance().getPrefs();
        // Registration runs in the background after the start, so the test waits for the flag
        // rather than reading it at once.
        TestSupport.waitFor("the push registration", () -> prefs.getBoolean("fcmRegistered", false));
        String token = prefs.getString("fcmToken", null);
        JSONObject registration = NotificationSupport.serverState().getJSONObject("pushRegistrations").getJSONObject(token);
        assertEquals("android", registration.getString("platform"));
        assertEquals("eyeguidecf", registration.getString("app"));
        assertEquals("en", registration.getString("lang"));
        assertEquals("enabled", registration.getString("alert"));
        assertEquals("en", prefs.getString("fcmTopic", null));
        // Firebase messaging's own preferences hold the set of subscribed topics, which shows that
        // the app subscribed to its language topic as well as storing it.
        assertTrue(app.getSharedPreferences("com.google.firebase.messaging", Context.MODE_PRIVATE)
                .getStringSet("topics", null).contains("en"));

        List<Notification> shown = push("id", "p1", "title", "Hall news", "message", "Hall 2 opens at 10.",
                "url", "eyeguidecf://web/index.html?title=Info");
        assertEquals(1, shown.size());
        Notification notification = shown.get(0);
        assertEquals("Hall news", notification.extras.getString(Notification.EXTRA_TITLE));
        assertEquals("Hall 2 opens at 10.", notification.extras.getString(Notification.EXTRA_TEXT));
        assertEquals("push_remote", notification.getChannelId());

        // The tap target is the notification's content intent; its saved intent carries the push
        // id under the app's extra key.
        Intent opened = shadowOf(notification.contentIntent).getSavedIntent();
        assertEquals("p1", opened.getStringExtra("PUSH_RECEIVER_EXTRA__ACTION_ID"));
        // The intent is delivered as a new intent to the running activity, the way a tap on the
        // notification reaches it.
        main.newIntent(opened);
        TestSupport.settle();
        String screen = TestSupport.describe(main.get());
        // A web link opens a local file in the web view, so the description shows a file URL
        // ending in the linked page.
        assertTrue(screen, screen.contains("[web] file:") && screen.contains("/index.html"));
    }

    @Test
    public void eachKindOfMessageGoesItsWay() {
        start();

        // matchmaking: a chat message is the matchmaking's own notification, a contact request also a push
        List<Notification> chat = push("type", "chat", "sender_id", "u7", "id", "m1", "title", "Ann Lee",
                "message", "See you at the stand?");
        // A chat message posts exactly one notification on the chat channel and not on
        // push_remote.
        assertEquals(1, chat.size());
        assertEquals("chat", chat.get(0).getChannelId());
        List<Notification> request = push("type", "request", "message", "Ann Lee wants to connect.");
        assertEquals(1, request.size());
        // A contact request is grouped under its own notification group.
        assertEquals("request", request.get(0).getGroup());
        // A confirm shows nothing; its only effect is the broadcast that the next lines read.
        assertEquals(0, push("type", "confirm", "peer_id", "u7").size());
        List<Intent> broadcasts = shadowOf(app).getBroadcastIntents();
        // The last broadcast the application sent is taken to be the confirm for this push.
        Intent confirm = broadcasts.get(broadcasts.size() - 1);
        assertEquals("de.teldatix.android.eyeguidecf.fragments.matchmaking.CONFIRM", confirm.getAction());
        assertEquals("u7", confirm.getStringExtra("peer_id"));

        // nothing to show: no text, notifications turned off, or not allowed
        assertEquals(0, push("title", "Silent").size());
        EyeGuideCFApp.getInstance().setBooleanPref("pushNotificationsEnabled", false);
        assertEquals(0, push("title", "Off", "message", "Not shown.").size());
        // The preference is set back on, so the next silent case is caused by the denied
        // permission alone.
        EyeGuideCFApp.getInstance().setBooleanPref("pushNotificationsEnabled", true);
        shadowOf(app).denyPermissions(Manifest.permission.POST_NOTIFICATIONS);
        assertEquals(0, push("title", "Not allowed", "message", "Not shown.").size());

        // a call link rings in the foreground service until the call expires; an expired call is dropped
        push("title", "Ann Lee", "message", "Incoming video call", "url", "eyeguidecf://call?room=r1",
                "expiration", Long.toString(System.currentTimeMillis() - 1000));
        assertNull(shadowOf(app).getNextStartedService());
        // The permission is still denied here; a call that expires 60 seconds ahead still starts
        // the call service, as the next lines show.
        push("title", "Ann Lee", "message", "Incoming video call", "url", "eyeguidecf://call?room=r1",
                "expiration", Long.toString(System.currentTimeMillis() + 60000));
        Intent call = shadowOf(app).getNextStartedService();
        assertEquals(Intent.ACTION_CALL, call.getAction());
        assertEquals("eyeguidecf://call?room=r1", call.getDataString());
        // The service is built with the started intent and given one start command, which puts it
        // in the foreground with the ringing notification.
        BaseService service = Robolectric.buildService(BaseService.class, call).create().startCommand(0, 1).get();
        Notification ringing = shadowOf(service).getLastForegroundNotification();
        assertEquals("Incoming video call", ringing.extras.getString(Notification.EXTRA_TEXT));
        assertEquals("eyeguidecf://call?room=r1", shadowOf(ringing.contentIntent).getSavedIntent().getDataString());
    }
}

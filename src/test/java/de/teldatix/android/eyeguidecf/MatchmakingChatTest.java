/*
 * Tests contacts and chat against the seeded server through the main activity. tabBadge reads the
 * count shown on the MATCHMAKING tab, and pageShows searches the URLs recorded for the chat page,
 * so the test can see messages and requests the app pushes into the page. The first test covers
 * the inbox, sending messages, a refused send, a chat push into the open conversation and
 * accepting a contact request. The second opens a group chat from its notification and checks
 * which later pushes still notify, then follows the group and writes in it.
 */
package de.teldatix.android.eyeguidecf;

import static de.teldatix.android.eyeguidecf.MatchmakingSupport.*;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.widget.TabWidget;
import android.widget.TextView;

import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;

import de.teldatix.android.eyeguidecf.activities.EgcfFragmentActivity;

/** Contacts and chat, one to one and in a group ("Chats" on the Networking tab, chat pushes). */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = MatchmakingWebPages.class)
public class MatchmakingChatTest {

    @Before
    public void freshProcess() {
        MatchmakingSupport.freshProcess();
    }

    /**
     * Finds the tab whose view tag is "MATCHMAKING". It returns the badge text when the badge is
     * visible, "" when it is hidden, and null when no such tab exists, so a wait for "" means the
     * badge was hidden and not that the tab was missing.
     */
    private static String tabBadge(ActivityController<EgcfFragmentActivity> main) {
        TabWidget tabs = main.get().findViewById(android.R.id.tabs);
        for (int i = 0; i < tabs.getTabCount(); i++) {
            if ("MATCHMAKING".equals(String.valueOf(tabs.getChildTabViewAt(i).getTag()))) {
                TextView badge = tabs.getChildTabViewAt(i).findViewById(R.id.tab_badge);
                return badge.getVisibility() == android.view.View.VISIBLE ? badge.getText().toString() : "";
            }
        }
        return null;
    }

    /**
     * Substring search over every URL recorded for the web page, so text that the app hands to the
     * page through script URLs counts as shown, as well as plain navigations.
     */
    private static boolean pageShows(ActivityController<EgcfFragmentActivity> main, String text) {
        for (String url : pageUrls(main)) {
            if (url.contains(text)) {
                return true;
            }
        }
        return false;
    }

    @Test
    public void chatsWithAContactAndAcceptsARequest() throws Exception {
        String anna = signedIn("Anna", "Berg", "{}");
        String bob = register("Bob", "Miller", "Bolt Devices", "{}");
        String carla = register("Carla", "Diaz", "Cirrus", "{}");
        requestContact(bob, anna, "Hi Anna");
        requestContact(carla, anna, "Hello");
        requestContact(anna, carla, "Hi");
        sendMessage(carla, anna, "See you at the booth?");
        ActivityController<EgcfFragmentActivity> main = TestSupport.start(new Intent(Intent.ACTION_MAIN));

        // the tab counts what waits: three unread messages and a contact request
        waitFor("the badge", () -> "4".equals(tabBadge(main)));
        tab(main, "MATCHMAKING");
        tapLink(main, "eyeguidecf://matchmaking/chats?title=Chats");
        waitForScreen(main, "Carla Diaz");
        // Bob, who asks for contact, is listed once: among the requests, not among the contacts as well
        String inbox = screen(main);
        // indexOf equal to lastIndexOf proves the name appears exactly once in the screen text.
        assertTrue(inbox, inbox.contains("Bob Miller") && inbox.indexOf("Bob Miller") == inbox.lastIndexOf("Bob Miller"));

        tapPerson(main, "Carla Diaz");
        waitForScreen(main, "chat.html");
        pageFinished(main);
        waitFor("the conversation", () -> pageShows(main, "See you at the booth?"));

        // The text parameter is URL-encoded: %2C is a comma and %20 a space, so the message sent
        // is "Yes, at 11".
        tapLink(main, "eyeguidecf://chat/send?text=Yes%2C%20at%2011");
        waitFor("the message to be sent", () -> pageShows(main, "'Sent'"));
        JSONArray messages = state().getJSONArray("messages");
        // The last entry of the server's message array is the newest. The comparison joins sender,
        // receiver and text as "from>to: text" so that one assertion checks all three.
        JSONObject sent = messages.getJSONObject(messages.length() - 1);
        assertEquals(anna + ">" + carla + ": Yes, at 11", sent.getString("from") + ">" + sent.getString("to") + ": " + sent.getString("text"));

        // a message the server refuses is reported and dropped: the next one goes out alone
        post("/_refuseSend", "text/plain", "");
        tapLink(main, "eyeguidecf://chat/send?text=Lunch%20first");
        // Checked right after the tap without waiting: the error dialog is expected to be up by
        // the time tapLink returns.
        assertEquals("Invalid server response (403).", dialogMessage());
        dialogButton("OK");
        tapLink(main, "eyeguidecf://chat/send?text=Or%20after%20lunch");
        waitFor("the next message", () -> state().optJSONArray("messages").toString().contains("Or after lunch"));
        // The refused message must be missing from the server's messages, not only reported.
        assertFalse(state().getJSONArray("messages").toString().contains("Lunch first"));

        // Carla answers: the push brings her message into the open conversation
        sendMessage(carla, anna, "Great, see you");
        // The push names the sender, which is how it reaches the conversation already open with
        // that sender.
        MatchmakingSupport.push("type", "chat", "sender_id", carla, "id", "m99", "title", "Carla Diaz", "message", "Great, see you");
        waitFor("the answer", () -> pageShows(main, "Great, see you"));

        // Bob's request: his conversation offers to accept it; the link's page at the server connects them
        back(main);
        waitForScreen(main, "Bob Miller");
        tapPerson(main, "Bob Miller");
        waitForScreen(main, "chat.html");
        pageFinished(main);
        waitFor("the request", () -> pageShows(main, "addConfirmation("));
        // The link offered on the chat page for the pending request points at the server's contact
        // page for that user, with the signed-in user as the me parameter.
        String contactUrl = TestSupport.SERVER + MM + "contact/" + bob + "?me=" + anna;
        assertTrue(pageUrls(main).toString(), pageShows(main, contactUrl));
        waitFor("only the request to count", () -> "1".equals(tabBadge(main)));
        tapLink(main, contactUrl);
        waitForScreen(main, contactUrl);
        // Loads the page the tapped link opened, so the server registers the acceptance before the
        // contactRequests check.
        loadPage(main);
        assertTrue(state().getJSONObject("contactRequests").getJSONArray(anna).toString().contains(bob));
        // the answered request no longer counts on the tab
        waitFor("the badge", () -> "".equals(tabBadge(main)));
    }

    @Test
    public void followsAndWritesInAGroupChatOpenedFromItsPush() throws Exception {
        String anna = signedIn("Anna", "Berg", "{}");
        String bob = register("Bob", "Miller", "Bolt Devices", "{}");
        // A group message is posted as the second user before the app starts, so the group
        // conversation already has content when its notification opens it.
        post(MM + "groups/send?me=" + bob + "&uuid=g-1&group_id=robotics", "text/html", "Welcome to the robotics group");
        ActivityController<EgcfFragmentActivity> main = TestSupport.start(new Intent(Intent.ACTION_MAIN));
        // Granted after start and before the first push, so the push can post a notification.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(android.Manifest.permission.POST_NOTIFICATIONS);

        MatchmakingSupport.push("type", "chat", "sender_id", bob, "group_id", "robotics", "id", "m50", "title", "Robotics", "message", "Welcome");
        NotificationManager notifications = (NotificationManager) RuntimeEnvironment.getApplication().getSystemService(Context.NOTIFICATION_SERVICE);
        List<Notification> shown = shadowOf(notifications).getAllNotifications();
        assertEquals(1, shown.size());
        // The notification's saved intent goes to the running activity, as a tap would send it.
        Intent tap = shadowOf(shown.get(0).contentIntent).getSavedIntent();
        main.newIntent(tap);
        waitForScreen(main, "chat.html");
        pageFinished(main);
        waitFor("the group's messages", () -> pageShows(main, "Welcome to the robotics group"));

        // with the group open, its pushes show no notification, a private chat's push does
        MatchmakingSupport.push("type", "chat", "sender_id", bob, "group_id", "robotics", "id", "m51", "title", "Robotics", "message", "Agenda");
        MatchmakingSupport.push("type", "chat", "sender_id", bob, "id", "m52", "title", "Bob Miller", "message", "Coffee?");
        // Still two in all: the first group notification plus the private chat's; the second group
        // push added none.
        assertEquals(2, shadowOf(notifications).getAllNotifications().size());

        // Fragment index 1 is taken to be the open chat's web fragment; performIdentifierAction
        // runs its follow menu item as if it were tapped.
        main.get().getMenuFor((app.web.BaseWebFragment) main.get().getSupportFragmentManager().getFragments().get(1))
                .performIdentifierAction(R.id.followBn, 0);
        waitFor("the subscription", () -> state().optJSONObject("groups").optJSONArray("robotics").toString().contains(anna));

        tapLink(main, "eyeguidecf://chat/send?text=Hello%20all");
        // The latest server message must belong to the robotics group and carry the typed text,
        // which shows the send went to the group and not to a single person.
        waitFor("the group message", () -> {
            JSONArray messages = state().optJSONArray("messages");
            JSONObject last = messages.optJSONObject(messages.length() - 1);
            return "robotics".equals(last.optString("group")) && "Hello all".equals(last.optString("text"));
        });
    }
}

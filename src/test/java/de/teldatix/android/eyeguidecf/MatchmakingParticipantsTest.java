/*
 * Drives the matchmaking screens under Robolectric against a server whose state `state()` returns
 * as JSON. Each test seeds users through `MatchmakingSupport` helpers, opens the participant list
 * via the matchmaking tab and a deep link, then acts as the visitor by tapping, typing and idling
 * the main looper. The list tests check recommendation, search, sorting, filtering and paging. The
 * page test walks one participant's actions, then books a shared free slot against a calendar
 * content provider. Assertions read either the rendered screen text or the server state, so the
 * order of steps inside a test matters.
 */
package de.teldatix.android.eyeguidecf;

import static de.teldatix.android.eyeguidecf.MatchmakingSupport.*;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.content.Intent;
import android.view.View;
import android.widget.ListView;

import androidx.appcompat.app.AlertDialog;
import androidx.core.view.GravityCompat;
import androidx.drawerlayout.widget.DrawerLayout;

import java.text.SimpleDateFormat;
import java.time.LocalDateTime;
import java.time.ZoneId;
import java.util.Date;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import de.teldatix.android.eyeguidecf.activities.EgcfFragmentActivity;

/** Finding matching participants ("Find contacts"), and a participant's page and its actions. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = MatchmakingWebPages.class)
public class MatchmakingParticipantsTest {
    /**
     * Matchmaking profile JSON: under theme T1 the user searches for T2. Paired with a user whose
     * profile offers T2, the two make a recommendation match, as the first test shows.
     */
    private static final String I_SEEK_HARDWARE = "{\"T1\":{\"search\":[\"T2\"]}}";
    /**
     * Counterpart of the profile above: a user with it offers T2 under T1, so it is recommended to
     * a user who seeks T2.
     */
    private static final String OFFERS_HARDWARE = "{\"T1\":{\"offer\":[\"T2\"]}}";

    /**
     * Runs before every test, so each test starts from the reset that
     * `MatchmakingSupport.freshProcess` performs and registers its own users.
     */
    @Before
    public void freshProcess() {
        MatchmakingSupport.freshProcess();
    }

    /**
     * Starts the app with content, switches to the matchmaking tab and follows the list deep link.
     * It returns only once a registered participant's name is on screen, so every caller must have
     * registered that participant first, or the wait fails.
     */
    private static ActivityController<EgcfFragmentActivity> openList() {
        ActivityController<EgcfFragmentActivity> main = TestSupport.startWithContent();
        tab(main, "MATCHMAKING");
        tapLink(main, "eyeguidecf://matchmaking/list?title=Contacts");
        waitForScreen(main, "Carla Diaz");
        return main;
    }

    /** The visitor asks for an appointment: the picker of the free slots. */
    private static void openSlots(ActivityController<EgcfFragmentActivity> main) {
        // The picker appears asynchronously. The wait ends only when the latest dialog is a
        // showing `AlertDialog` that has a list view, i.e. the slots have been loaded.
        click(main, R.id.fragment_mailing_list_appointment_btn);
        waitFor("the free slots", () -> ShadowDialog.getLatestDialog() instanceof AlertDialog
                && ShadowDialog.getLatestDialog().isShowing() && ((AlertDialog) ShadowDialog.getLatestDialog()).getListView() != null);
    }

    /** The visitor stops typing for a second (the list searches only then). */
    private static void pause() {
        // Advances the main looper's clock by 1100 ms, just past one second, so the search that
        // waits for a pause in typing gets to run.
        shadowOf(android.os.Looper.getMainLooper()).idleFor(java.time.Duration.ofMillis(1100));
    }

    /**
     * Returns the screen text from the first occurrence of the section title on, so order checks
     * ignore earlier sections such as the recommendations. If the title is missing, `indexOf`
     * gives -1 and `substring` throws.
     */
    private static String listPart(ActivityController<EgcfFragmentActivity> main, String section) {
        String screen = screen(main);
        return screen.substring(screen.indexOf(section));
    }

    @Test
    public void listsRecommendsSearchesAndSortsTheParticipants() {
        // The signed-in visitor seeks T2 and the participant registered next offers it, which is
        // the only match; the third user has an empty profile.
        signedIn("Anna", "Berg", I_SEEK_HARDWARE);
        addPhoto(register("Bob", "Miller", "Bolt Devices", OFFERS_HARDWARE));
        register("Carla", "Diaz", "Cirrus", "{}");
        ActivityController<EgcfFragmentActivity> main = openList();

        // Bob offers what Anna looks for: he is recommended; all others follow by name, Anna not among them
        String screen = screen(main);
        assertTrue(screen, screen.indexOf("Recommended participants") < screen.indexOf("Bob Miller"));
        String all = listPart(main, "All participants");
        assertTrue(all, all.indexOf("Bob Miller") < all.indexOf("Carla Diaz"));
        assertFalse(screen, screen.contains("Anna Berg"));

        // the search field asks the server as the visitor types
        type(main, R.id.search_field, "C");
        // Two edits before a single pause, so only the final text, the company name, is searched.
        // The wait then needs the participant who does not match to disappear.
        type(main, R.id.search_field, "Cirrus");
        pause();
        waitFor("the search", () -> !screen(main).contains("Bob Miller"));
        assertTrue(screen(main), screen(main).contains("Carla Diaz"));
        // Clearing the field and pausing again must bring the full list back.
        type(main, R.id.search_field, "");
        pause();
        waitForScreen(main, "Bob Miller");

        // the filter drawer sorts by last name: Diaz before Miller
        ((DrawerLayout) main.get().findViewById(R.id.drawer_layout2)).openDrawer(GravityCompat.END, false);
        // The drawer is opened without animation so the sort button can be clicked at once.
        // Sorting by last name puts D before M, the reverse of the first-name order checked above.
        click(main, R.id.sort_alpha);
        waitFor("the sorted list", () -> {
            String sorted = listPart(main, "All participants");
            return sorted.indexOf("Carla Diaz") >= 0 && sorted.indexOf("Carla Diaz") < sorted.indexOf("Bob Miller");
        });

        // the drawer lists the filter themes under their section's title (its list, laid out at zero height, gets a size)
        ListView filters = main.get().findViewById(R.id.filter_list);
        // The filter list is measured and laid out by hand at 480 by 1600 pixels, because at zero
        // height it creates no rows and the screen text would lack the themes.
        filters.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(1600, View.MeasureSpec.EXACTLY));
        filters.layout(0, 0, 480, 1600);
        // The two-space indent in the expected text is how a theme appears under its section
        // title.
        assertTrue(screen(main), screen(main).contains("Services\n  Training"));

        // "with photo only": Bob alone has a photo
        click(main, R.id.photo_checkbox);
        // Only the participant who was given a photo through `addPhoto` may remain.
        waitFor("the participants with a photo", () -> !screen(main).contains("Carla Diaz"));
        assertTrue(screen(main), screen(main).contains("Bob Miller"));
    }

    /** The visitor scrolls to the end of the list; returns the screen. */
    private static String scrollToEnd(ActivityController<EgcfFragmentActivity> main) {
        ListView list = main.get().findViewById(R.id.personlist);
        // Selecting the last row brings the list to its end, where the next page is loaded; idling
        // lets that load and the rebinding finish before the screen is read.
        list.setSelection(list.getCount() - 1);
        shadowOf(android.os.Looper.getMainLooper()).idle();
        return screen(main);
    }

    @Test
    public void aNewSortOrderPagesFromItsStart() {
        signedIn("Anna", "Berg", "{}");
        register("Aaron", "Young", "Yonder", "{}");
        register("Carla", "Diaz", "Cirrus", "{}");
        // Nineteen guests, Smith10 to Smith28, plus the two named users make 21 participants
        // besides the visitor, more than the first page shows, so Smith28 appears only after
        // scrolling.
        for (int i = 10; i < 29; i++) {
            register("Guest", "Smith" + i, "Guests", "{}");
        }
        ActivityController<EgcfFragmentActivity> main = openList();
        // The scroll sits inside the condition, so it is repeated on every poll until the second
        // page has arrived.
        waitFor("the second page", () -> scrollToEnd(main).contains("Guest Smith28"));

        // sorted by last name, Aaron Young comes last, on the second page
        ((DrawerLayout) main.get().findViewById(R.id.drawer_layout2)).openDrawer(GravityCompat.END, false);
        // A new sort order must restart paging from the first page. The surname starting with Y
        // sorts after every Smith, so it shows only once the second page of the sorted list has
        // loaded.
        click(main, R.id.sort_alpha);
        waitFor("the second page of the sorted list", () -> scrollToEnd(main).contains("Aaron Young"));
    }

    @Test
    public void aParticipantsPageExcludesHidesAsksForContactAndBooksAFreeSlot() throws Exception {
        // Same pairing as in the first test. The third user and the visitor exchange contact
        // requests in both directions, which makes them contacts for the appointment part below.
        String anna = signedIn("Anna", "Berg", I_SEEK_HARDWARE);
        String bob = register("Bob", "Miller", "Bolt Devices", OFFERS_HARDWARE);
        String carla = register("Carla", "Diaz", "Cirrus", "{}");
        requestContact(carla, anna, "Hello Anna");
        requestContact(anna, carla, "Hello Carla");
        ActivityController<EgcfFragmentActivity> main = openList();

        // The participant's page is recognised by its button that stops recommendations.
        tapPerson(main, "Bob Miller");
        waitForScreen(main, "Do not recommend again");
        String page = screen(main);
        assertTrue(page, page.contains("Bolt Devices") && page.contains("bob@example.org"));

        click(main, R.id.mm_mail_btn);
        // The mail button starts an activity whose data URI carries the participant's address.
        Intent mail = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        assertTrue(String.valueOf(mail), String.valueOf(mail.getData()).contains("bob@example.org"));

        click(main, R.id.mm_remove_recommendation_btn);
        waitFor("the exclusion", () -> "This person will no longer be recommended.".equals(ShadowToast.getTextOfLatestToast()));
        // Each action is checked in the server state under the visitor's user id; excluding puts
        // the participant's id first in `excluded`.
        JSONObject me = state().getJSONObject("users").getJSONObject(anna);
        assertEquals(bob, me.getJSONArray("excluded").getString(0));

        click(main, R.id.mm_hide_btn);
        waitForScreen(main, "Show this person again");
        assertEquals(bob, state().getJSONObject("users").getJSONObject(anna).getJSONArray("hidden").getString(0));
        click(main, R.id.mm_unhide_btn);
        waitForScreen(main, "Hide this person");
        // Unhiding leaves an empty `hidden` array behind rather than removing it, so its length is
        // zero.
        assertEquals(0, state().getJSONObject("users").getJSONObject(anna).getJSONArray("hidden").length());

        type(main, R.id.mm_message_edit, "Shall we meet at your stand?");
        click(main, R.id.mm_send_btn);
        // Sending first asks for confirmation; only OK stores the request and the message.
        assertEquals("Send a contact request to Bob Miller?", dialogMessage());
        dialogButton("OK");
        waitForScreen(main, "Sent");
        // Index 1, because the visitor's earlier request to the third user holds index 0.
        assertEquals(bob, state().getJSONObject("contactRequests").getJSONArray(anna).getString(1));
        JSONArray messages = state().getJSONArray("messages");
        // The typed message is the newest stored one, after the two greetings of the exchanged
        // requests.
        assertEquals("Shall we meet at your stand?", messages.getJSONObject(messages.length() - 1).getString("text"));

        // Carla is a contact: a free slot of both, away from Anna's calendar entry, becomes an appointment
        back(main);
        waitForScreen(main, "All participants");
        // A busy calendar entry of one hour (3600000 ms) starting at 9:00 local time; the offered
        // slots must avoid it.
        long busyFrom = LocalDateTime.of(2027, 6, 9, 9, 0).atZone(ZoneId.systemDefault()).toInstant().toEpochMilli();
        // The static event list is emptied first, so this entry is the only busy one.
        MatchmakingCalendar.EVENTS.clear();
        MatchmakingCalendar.EVENTS.add(new long[] {busyFrom, busyFrom + 3600000});
        // The calendar provider and both calendar permissions are set up before the page opens, so
        // the slot picker can query the entries.
        Robolectric.setupContentProvider(MatchmakingCalendar.class, "com.android.calendar");
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.READ_CALENDAR, Manifest.permission.WRITE_CALENDAR);
        tapPerson(main, "Carla Diaz");
        waitForScreen(main, "Request appointment");
        openSlots(main);
        // the device turns while the slots are shown: the page stays, the picker (without its slots) closes
        main.recreate();
        waitForScreen(main, "Request appointment");
        assertFalse(ShadowDialog.getLatestDialog() != null && ShadowDialog.getLatestDialog().isShowing());
        openSlots(main);
        ListView slots = ((AlertDialog) ShadowDialog.getLatestDialog()).getListView();
        // The first row must be the half-hour slot (1800000 ms) starting at 10:00 Berlin time,
        // written as start date and time, a dash, and the end time. With Berlin as the default
        // zone, it ends in "10:00 - 10:30".
        Date firstFree = Date.from(LocalDateTime.of(2027, 6, 9, 10, 0).atZone(ZoneId.of("Europe/Berlin")).toInstant());
        assertEquals(new SimpleDateFormat("yyyy-MM-dd HH:mm").format(firstFree) + " - "
                + new SimpleDateFormat("HH:mm").format(new Date(firstFree.getTime() + 1800000)), slots.getAdapter().getItem(0));
        dialogButton("Confirm");
        waitFor("the booking", () -> state().optJSONArray("appointments").length() == 1);
        JSONObject appointment = state().getJSONArray("appointments").getJSONObject(0);
        assertEquals(anna, appointment.getString("requesting_user"));
        // 10:00 Berlin summer time is stored as 08:00 UTC.
        assertEquals("2027-06-09T08:00:00Z", appointment.getString("from"));
        // After booking, the app moves on to the chat page, whose URL shows in the screen text.
        waitForScreen(main, "chat.html");

        // the slot is booked: asked for again, the server's refusal is shown
        back(main);
        waitForScreen(main, "Request appointment");
        openSlots(main);
        dialogButton("Confirm");
        // The same slot is requested again; the server answers 409, which the app shows as an
        // invalid response in a dialog.
        assertEquals("Invalid server response (409).", dialogMessage());
    }
}

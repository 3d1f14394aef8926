/*
 * Drives the appointments flow end to end under Robolectric: server state is seeded through the
 * MatchmakingSupport helpers, the main activity is started, and the test moves by tapping links,
 * list rows and dialog buttons, then reads the appointment records back from the server. tapRow
 * finds the first visible AdapterView under the window's decor view, flattens each row's text with
 * describe, and clicks the first row that matches. answer polls the latest platform AlertDialog
 * for a positive or negative button with a given label. After each click the main looper is idled,
 * so the work that click posted has run before the next step checks the screen.
 */
package de.teldatix.android.eyeguidecf;

import static de.teldatix.android.eyeguidecf.MatchmakingSupport.*;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;

import android.app.DatePickerDialog;
import android.app.Dialog;
import android.os.Looper;
import android.widget.RadioButton;
import android.widget.RadioGroup;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;

import de.teldatix.android.eyeguidecf.activities.EgcfFragmentActivity;

/**
 * Appointments (the list on the Networking tab, an appointment's page with confirm and cancel, a request for
 * another time, the confirmation link in the conversation).
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = MatchmakingWebPages.class)
public class MatchmakingAppointmentsTest {

    @Before
    public void freshProcess() {
        MatchmakingSupport.freshProcess();
    }

    /** Taps the row of the list on the screen that shows this text. */
    private static void tapRow(ActivityController<EgcfFragmentActivity> main, String text) {
        android.widget.AdapterView<?> list = findList(main.get().getWindow().getDecorView());
        for (int i = 0; i < list.getCount(); i++) {
            // The row is built fresh from the adapter with no recycled view instead of being read
            // from the screen, so rows scrolled out of sight can still be matched; the view built
            // here is the one handed to performItemClick.
            android.view.View row = list.getAdapter().getView(i, null, list);
            StringBuilder shown = new StringBuilder();
            describe(row, shown);
            // Substring match, and the first matching row wins: "Price list" also matches a row
            // reading "Requested Price list".
            if (shown.toString().contains(text)) {
                list.performItemClick(row, i, list.getAdapter().getItemId(i));
                // Runs the work the item click posted, so the next screen is in place when tapRow
                // returns.
                shadowOf(android.os.Looper.getMainLooper()).idle();
                return;
            }
        }
        // The failure message carries the current screen text, so a missing row can be diagnosed
        // from the test report alone.
        org.junit.Assert.fail("no row " + text + ": " + screen(main));
    }

    /**
     * Depth-first walk that appends each TextView's text followed by a newline; buttons are
     * TextViews, so their labels count too. Views that are neither text nor groups add nothing.
     */
    private static void describe(android.view.View view, StringBuilder out) {
        if (view instanceof android.widget.TextView) {
            out.append(((android.widget.TextView) view).getText()).append('\n');
        } else if (view instanceof android.view.ViewGroup) {
            for (int i = 0; i < ((android.view.ViewGroup) view).getChildCount(); i++) {
                describe(((android.view.ViewGroup) view).getChildAt(i), out);
            }
        }
    }

    /**
     * Returns the first AdapterView in depth-first child order and does not look inside it; a
     * branch that is not shown is skipped as a whole, so a list in a hidden fragment is never
     * picked.
     */
    private static android.widget.AdapterView<?> findList(android.view.View view) {
        if (!view.isShown()) {
            return null;
        }
        if (view instanceof android.widget.AdapterView) {
            return (android.widget.AdapterView<?>) view;
        }
        if (view instanceof android.view.ViewGroup) {
            for (int i = 0; i < ((android.view.ViewGroup) view).getChildCount(); i++) {
                android.widget.AdapterView<?> list = findList(((android.view.ViewGroup) view).getChildAt(i));
                if (list != null) {
                    return list;
                }
            }
        }
        return null;
    }

    /** Taps the button with this label in the (platform) dialog on top, once it shows. */
    private static void answer(String label) {
        // A one-element array, because the lambda can only capture effectively final locals; it
        // carries the matched button out of the polling predicate.
        android.widget.Button[] button = new android.widget.Button[1];
        waitFor("a dialog with " + label, () -> {
            // The dialog must be showing as well as be the latest, so a dismissed dialog left over
            // from an earlier step is not matched again.
            if (ShadowDialog.getLatestDialog() instanceof android.app.AlertDialog && ShadowDialog.getLatestDialog().isShowing()) {
                // Only the positive and negative buttons are searched; a label that sits on the
                // neutral button is never found.
                for (int which : new int[] {Dialog.BUTTON_POSITIVE, Dialog.BUTTON_NEGATIVE}) {
                    button[0] = ((android.app.AlertDialog) ShadowDialog.getLatestDialog()).getButton(which);
                    if (button[0] != null && label.contentEquals(button[0].getText())) {
                        return true;
                    }
                }
            }
            return false;
        });
        // Clicks the button the predicate matched last.
        button[0].performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void confirmsProposesAnotherTimeAndCancels() throws Exception {
        String anna = signedIn("Anna", "Berg", "{}");
        String bob = register("Bob", "Miller", "Bolt Devices", "{}");
        // The second user suggests three appointments to the signed-in user; each id is kept so
        // its server record can be read back with appointment().
        requestContact(bob, anna, "Hi Anna");
        requestContact(anna, bob, "Hi Bob");
        String demo = suggest(bob, anna, "Demo of the robot arm", "2027-06-09T10:00:00Z");
        String prices = suggest(bob, anna, "Price list", "2027-06-09T14:00:00Z");
        String coffee = suggest(bob, anna, "Coffee", "2027-06-10T09:00:00Z");
        ActivityController<EgcfFragmentActivity> main = TestSupport.start(new Intent(Intent.ACTION_MAIN));
        tab(main, "MATCHMAKING");
        tapLink(main, "eyeguidecf://matchmaking/appointments?title=Appointments");
        waitForScreen(main, "Requested Price list");
        assertTrue(screen(main), screen(main).contains("Requested Demo of the robot arm"));

        // Bob asked for the demo: Anna confirms it
        tapRow(main, "Demo of the robot arm");
        waitForScreen(main, "Confirm");
        click(main, R.id.confirmBn);
        answer("Confirm");
        // Polls the server record until block_state reaches 3; the value is read with optInt, so a
        // missing field reads as 0 and keeps the wait going.
        waitFor("the confirmation", () -> appointment(demo).optInt("block_state") == 3);

        // for the price list she proposes another time; it overlaps the demo, she sends it anyway
        back(main);
        waitForScreen(main, "Price list");
        tapRow(main, "Price list");
        waitForScreen(main, "Review");
        click(main, R.id.detailsBn);
        waitForScreen(main, "Request an appointment");
        type(main, R.id.appointment_subject, "Price list");
        click(main, R.id.appointment_day);
        DatePickerDialog picker = (DatePickerDialog) ShadowDialog.getLatestDialog();
        // DatePickerDialog months are zero-based: 5 is June, so this selects 9 June 2027, the
        // demo's day.
        picker.updateDate(2027, 5, 9);
        picker.getButton(DatePickerDialog.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        click(main, R.id.appointment_slot);
        Dialog slots = ShadowDialog.getLatestDialog();
        RadioGroup times = slots.findViewById(R.id.slots);
        // the slots are shown in the device's time zone: the one of the demo
        String demoTime = java.text.DateFormat.getTimeInstance(java.text.DateFormat.SHORT)
                .format(java.util.Date.from(java.time.Instant.parse("2027-06-09T10:00:00Z"))) + "  -";
        for (int i = 0; i < times.getChildCount(); i++) {
            if (times.getChildAt(i) instanceof RadioButton && ((RadioButton) times.getChildAt(i)).getText().toString().contains(demoTime)) {
                ((RadioButton) times.getChildAt(i)).setChecked(true);
            }
        }
        // Confirming the slot picker opens a second dialog, so the latest dialog is looked up
        // again before slots_list_confirm is clicked.
        slots.findViewById(R.id.slots_confirm).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        ShadowDialog.getLatestDialog().findViewById(R.id.slots_list_confirm).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        // The overlap with the confirmed demo raises a warning dialog; its "Send anyway" button
        // lets the request go out.
        answer("Send anyway");
        waitFor("the new time", () -> "2027-06-09T10:00:00Z".equals(appointment(prices).optString("from")));
        assertEquals("Price list", appointment(prices).getString("name"));
        // After the new proposal, the requesting user on the record is the signed-in user and no
        // longer the one who made the first suggestion.
        assertEquals(anna, appointment(prices).getString("requesting_user"));

        // the list shows the new time; the demo, confirmed, can be cancelled
        back(main);
        waitForScreen(main, "Rescheduled Price list");
        tapRow(main, "Demo of the robot arm");
        click(main, R.id.cancelBn);
        answer("Cancel appointment");
        // The cancelled demo's record is expected to move on to block_state 4.
        waitFor("the cancellation", () -> appointment(demo).optInt("block_state") == 4);

        // the conversation with Bob shows his request for a coffee: Anna confirms it there
        tab(main, "MATCHMAKING");
        tapLink(main, "eyeguidecf://matchmaking/chats?title=Chats");
        waitForScreen(main, "Bob Miller");
        tapPerson(main, "Bob Miller");
        waitForScreen(main, "chat.html");
        pageFinished(main);
        // The confirmation link carries the coffee appointment's id; the test waits until the chat
        // page has been handed a URL that contains it, then taps it.
        String confirm = "egcf-link://chat/confirm?id=" + coffee;
        waitFor("the request in the conversation", () -> pageUrls(main).toString().contains(confirm));
        tapLink(main, confirm);
        waitFor("the confirmation in the chat", () -> appointment(coffee).optInt("block_state") == 3);
    }
}

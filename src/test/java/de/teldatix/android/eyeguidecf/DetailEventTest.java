package de.teldatix.android.eyeguidecf;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.provider.CalendarContract;
import android.widget.EditText;
import android.widget.RadioButton;

import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.Fragment;

import java.io.InputStream;
import java.net.URL;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

import app.db.Database;
import app.util.AppUris;
import app.voting.VotingFragment;
import de.teldatix.android.eyeguidecf.activities.EgcfFragmentActivity;

/**
 * The lecture detail (EventDetailFragment): favourite with the reminder hint, calendar export
 * (IntentFactory.exportEventToCalendar), rating questions with a comment sent to review_url, the voting link on the
 * day of the lecture, a seat reserved at event_registration_url.
 */
@RunWith(RobolectricTestRunner.class)
public class DetailEventTest {
    static String serverState() throws Exception {
        try (InputStream in = new URL(TestSupport.SERVER + "/_state").openStream()) {
            return new String(in.readAllBytes(), "UTF-8");
        }
    }

    /** Makes lecture V2 one that ran a minute ago, today, with these flags. */
    static void endedAMinuteAgo(int flags) {
        // Times are written at minute precision in the default time zone: BEGINN is two minutes
        // ago and ENDE one minute ago, so the lecture is already over.
        SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd HH:mm", Locale.ROOT);
        long now = System.currentTimeMillis();
        Database.getInstance().execWithArgs("UPDATE VORTRAEGE SET FLAGS = " + flags + ", BEGINN = ?, ENDE = ? WHERE ID = 'V2'",
                new String[]{format.format(new Date(now - 120000)), format.format(new Date(now - 60000))});
    }

    /** Rates the lecture shown: four stars (touching the fourth), "Just right", the comment, sent. */
    static void rate(ActivityController<EgcfFragmentActivity> main, String comment) {
        android.view.View fourth = main.get().findViewById(R.id.room3);
        int[] at = new int[2];
        fourth.getLocationOnScreen(at);
        // The touch lands one pixel right of the view's horizontal middle and one pixel below its
        // top: a single ACTION_DOWN with time 0 and meta state 0.
        fourth.dispatchTouchEvent(android.view.MotionEvent.obtain(0, 0, android.view.MotionEvent.ACTION_DOWN,
                at[0] + fourth.getWidth() / 2f + 1, at[1] + 1, 0));
        // The radio button is matched by its exact label within the reviews layout.
        findText(main.get().findViewById(R.id.reviewsLayout), RadioButton.class, "Just right").performClick();
        ((EditText) main.get().findViewById(R.id.commentInput)).setText(comment);
        DetailSupport.tap(main, R.id.rating_submit_button);
    }

    @Test
    public void showsTheLectureAndItsActionsReachTheCalendarTheServerAndTheVoting() throws Exception {
        ActivityController<EgcfFragmentActivity> main = TestSupport.startWithContent();
        // the lecture ran a minute ago, today; it takes comments (flag 32) and votes (128), and has no seats to reserve
        endedAMinuteAgo(160);

        // The flags 160 are 32 + 128, so the page offers the rating questions and the voting.
        String screen = DetailSupport.openAndWait(main, AppUris.sessionUri("V2").toString(), "ERP in practice");
        for (String shown : new String[]{"Lessons from 100 projects", "Anna Example", "Slides of the talk",
                "How did you like the talk?", "Just right"}) {
            assertTrue(shown + " in\n" + screen, screen.contains(shown));
        }

        // favourite twice: with a reminder; the app hints at the reminder settings once
        DetailSupport.tap(main, R.id.action_fav);
        DetailSupport.tap(main, R.id.action_fav);
        assertEquals(8, Database.getInstance().queryForLong(
                "SELECT STATE FROM FAVOURITE_DB.FAVOURITES WHERE ENTITY_ID = 'V2' AND ENTITY_TYPE = 'lecture'", null));
        // (Robolectric's Activity.showDialog calls the one-argument onCreateDialog, which the app does not use)
        assertEquals(28, (int) org.robolectric.Shadows.shadowOf(main.get()).getLastShownDialogId());

        // the date exports the lecture to the calendar app
        DetailSupport.clearStarted();
        // Tapping the date starts ACTION_EDIT with the title and location as extras, for the
        // calendar app to finish.
        DetailSupport.tap(main, R.id.dateButton);
        Intent export = DetailSupport.started();
        assertEquals(Intent.ACTION_EDIT, export.getAction());
        assertEquals("ERP in practice", export.getStringExtra(CalendarContract.Events.TITLE));
        assertEquals("Forum 1", export.getStringExtra(CalendarContract.Events.EVENT_LOCATION));

        rate(main, "Very practical");
        // The review is posted in the background; while the state cannot be read, the wait counts
        // it as not yet arrived.
        TestSupport.waitFor("the review to reach the server", () -> {
            try {
                return serverState().contains("Very practical");
            } catch (Exception e) {
                return false;
            }
        });
        String state = serverState();
        // The regexes allow any spaces around the colon. Q1 carries the four stars and Q2 carries
        // 2 for "Just right".
        for (String posted : new String[]{"\"EventId\" *: *\"V2\"", "\"Q1_Stars\" *: *4", "\"Q2_Stars\" *: *2"}) {
            // (?s) lets . match newlines, so each pattern may sit anywhere in multi-line JSON.
            assertTrue(posted + " in " + state, state.matches("(?s).*" + posted + ".*"));
        }

        // voting: the lecture is today
        DetailSupport.tap(main, R.id.votingButton);
        TestSupport.waitFor("the voting page", () -> visible(main.get(), VotingFragment.class) != null);
        // The voting link carries the lecture as an encoded query: lecture%3DV2 stands for
        // lecture=V2.
        assertTrue(visible(main.get(), VotingFragment.class).getArguments().getString("uri").contains("lecture%3DV2"));

        // with 50 seats, the page offers a reservation
        Database.getInstance().exec("UPDATE VORTRAEGE SET MAX_TEILNEHMER = 50 WHERE ID = 'V2'");
        // The page is opened again so that it is built from the changed MAX_TEILNEHMER.
        DetailSupport.openAndWait(main, AppUris.sessionUri("V2").toString(), "ERP in practice");
        // a seat: the name, then the registration at the server, which knows the device by its ANDROID_ID (a device
        // has one; Robolectric's is unset)
        android.provider.Settings.Secure.putString(main.get().getContentResolver(), android.provider.Settings.Secure.ANDROID_ID, "a1b2c3d4");
        DetailSupport.tap(main, R.id.action_reserve);
        // The name dialog is a DialogFragment found by its tag.
        DialogFragment names = (DialogFragment) main.get().getSupportFragmentManager().findFragmentByTag("enter_name_dialog");
        assertNotNull("the name dialog", names);
        AlertDialog nameDialog = (AlertDialog) names.getDialog();
        ((EditText) nameDialog.findViewById(R.id.editTextFirstName)).setText("Eva");
        ((EditText) nameDialog.findViewById(R.id.editTextLastName)).setText("Visitor");
        // Confirming sends the registration. The regex below needs device_id to come before
        // last_name in the server state.
        nameDialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        TestSupport.waitFor("the seat to be registered", () -> {
            try {
                return serverState().matches("(?s).*\"device_id\" *: *\"a1b2c3d4\".*\"last_name\" *: *\"Visitor\".*");
            } catch (Exception e) {
                return false;
            }
        });
    }

    /**
     * Unlike shown(), this matches a visible fragment rather than a resumed one, and it returns
     * null instead of failing.
     */
    static Fragment visible(EgcfFragmentActivity activity, Class<?> type) {
        for (Fragment f : activity.getSupportFragmentManager().getFragments()) {
            if (type.isInstance(f) && f.isVisible()) {
                return f;
            }
        }
        return null;
    }

    static <T extends android.widget.TextView> T findText(android.view.View root, Class<T> type, String text) {
        // The whole text must match exactly; contentEquals compares it with any CharSequence the
        // view holds.
        if (type.isInstance(root) && text.contentEquals(((android.widget.TextView) root).getText())) {
            return type.cast(root);
        }
        // The search is depth-first and the first match in child order wins, whether or not it is
        // visible.
        if (root instanceof android.view.ViewGroup) {
            android.view.ViewGroup group = (android.view.ViewGroup) root;
            for (int i = 0; i < group.getChildCount(); i++) {
                T found = findText(group.getChildAt(i), type, text);
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }
}

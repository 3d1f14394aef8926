package de.teldatix.android.eyeguidecf;

import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import android.view.View;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import de.teldatix.android.eyeguidecf.activities.EgcfFragmentActivity;

/** Helpers of the detail-page tests (groups C and E): open a page, tap a view, see what was started. */
final class DetailSupport {
    private DetailSupport() {
    }

    /** Follows the link and waits until the page, loaded in the background, shows the text. */
    static String openAndWait(ActivityController<EgcfFragmentActivity> main, String uri, String text) {
        TestSupport.open(main, uri);
        // One-element array so the lambda can return the description that matched.
        String[] screen = new String[1];
        TestSupport.waitFor(uri + " to show " + text, () -> (screen[0] = TestSupport.describe(main.get())).contains(text));
        return screen[0];
    }

    /** Taps the view with the id, which the page shows, and lets the screen settle. */
    static void tap(ActivityController<EgcfFragmentActivity> main, int id) {
        View view = main.get().findViewById(id);
        // Fails on a missing or hidden view, since performClick would still fire on a view the
        // user cannot see.
        assertNotNull("no view " + main.get().getResources().getResourceEntryName(id), view);
        assertTrue(main.get().getResources().getResourceEntryName(id) + " is not shown", view.isShown());
        view.performClick();
        // Runs what the click posted to the main thread before the caller checks the result.
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Forgets the activities started so far. */
    static void clearStarted() {
        shadowOf(RuntimeEnvironment.getApplication()).clearNextStartedActivities();
    }

    /** The activity that the app asked to start last (what the device would open), or null. */
    static Intent started() {
        Intent last = null;
        // Drains the whole queue and keeps the last one, so each call consumes every start so far;
        // a second call right after returns null.
        for (Intent next; (next = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity()) != null; ) {
            last = next;
        }
        return last;
    }
}

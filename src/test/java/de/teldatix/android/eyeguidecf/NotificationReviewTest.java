package de.teldatix.android.eyeguidecf;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;

import com.google.android.play.core.review.ReviewManager;
import com.google.android.play.core.review.ReviewManagerFactory;
import com.google.android.play.core.review.testing.FakeReviewManager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

import de.teldatix.android.eyeguidecf.activities.EgcfFragmentActivity;

/**
 * The Play in-app review prompt (EgcfFragmentActivity.checkRatingPrompt). The Play Store's review service is not
 * on this host (the real ReviewManager's request fails), so the review library's own FakeReviewManager stands in. The
 * shadowed library class makes Robolectric run this test in a sandbox of its own, whose TestSupport could not know that
 * another sandbox of this JVM started the server stand-in already: this test needs no server and starts none (the start
 * passes by an update check that finds no server).
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = NotificationReviewTest.PlayStoreReview.class)
public class NotificationReviewTest {

    /** ReviewManagerFactory hands out the library's FakeReviewManager, which completes each flow at once. */
    @Implements(ReviewManagerFactory.class)
    public static class PlayStoreReview {
        /**
         * Static, so it lives on across tests in this sandbox; the test sets it to 0 first.
         */
        static int asked;

        @Implementation
        public static ReviewManager create(Context context) {
            // Each create call counts as one request for the prompt.
            asked++;
            return new FakeReviewManager(context);
        }
    }

    @Test
    public void theReviewIsAskedForOnceAfterAnHourOfUseButNotAfterACrash() throws Exception {
        // Reset here because earlier tests in the same sandbox may have counted already.
        PlayStoreReview.asked = 0;
        SharedPreferences prefs = EyeGuideCFApp.getInstance().getPrefs();
        // 1800 seconds is half of 3600, so the start asks nothing.
        EyeGuideCFApp.getInstance().setLongPref("usageTime", 1800); // seconds; config.plist reviewTime is 3600
        ActivityController<EgcfFragmentActivity> main = TestSupport.start(new Intent(Intent.ACTION_MAIN));
        assertEquals(0, PlayStoreReview.asked);

        // The threshold is now reached, but the crash below must still keep the prompt away.
        EyeGuideCFApp.getInstance().setLongPref("usageTime", 3600);
        Thread crashing = new Thread(() -> {
            throw new IllegalStateException("crash in a background thread");
        });
        crashing.start();
        // join returns only after the uncaught-exception handler set the crash flag.
        crashing.join();
        assertTrue(prefs.getBoolean("crashOccurred", false));
        // The prompt is checked on resume, so each pause and resume is one more chance to ask.
        main.pause().resume();
        assertEquals(0, PlayStoreReview.asked);

        // commit writes at once, so the flag is cleared before the next resume reads it.
        prefs.edit().putBoolean("crashOccurred", false).commit(); // as after a new install
        main.pause().resume();
        // Lets the request finish so that reviewShown is set.
        TestSupport.settle();
        assertEquals(1, PlayStoreReview.asked);
        assertTrue(prefs.getBoolean("reviewShown", false));
        // With reviewShown set, later resumes ask nothing: the count stays 1.
        main.pause().resume();
        assertEquals(1, PlayStoreReview.asked);
    }
}

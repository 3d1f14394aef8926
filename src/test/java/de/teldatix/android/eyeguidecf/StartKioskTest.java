package de.teldatix.android.eyeguidecf;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.os.Looper;

import java.time.Duration;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowToast;

import de.teldatix.android.eyeguidecf.activities.EgcfFragmentActivity;
import de.teldatix.android.eyeguidecf.activities.SplashActivity;
import de.teldatix.android.eyeguidecf.activities.StartActivity;

/** The test configuration link (a scanned QR code) and the kiosk mode it sets up. */
@RunWith(RobolectricTestRunner.class)
public class StartKioskTest {

    @Before
    public void noPacks() {
        TestSupport.server(false);
    }

    @After
    public void finish() {
        StartSupport.withdraw();
    }

    /**
     * Polls the started intents until one names the given class. Intents for other activities are
     * taken off the queue and dropped on the way. The array holds the match because the lambda
     * cannot assign a local variable.
     */
    private static Intent nextStarted(Class<? extends Activity> type) {
        Intent[] next = new Intent[1];
        TestSupport.waitFor(type.getSimpleName() + " to start", () -> {
            next[0] = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
            return next[0] != null && next[0].getComponent().getClassName().equals(type.getName());
        });
        return next[0];
    }

    @Test
    public void theTestConfigLinkRestartsTheProgramAsAKioskThatReturnsHomeAndShowsItsAd() {
        ActivityController<EgcfFragmentActivity> main = TestSupport.start(new Intent(Intent.ACTION_MAIN));
        // The kiosk's home is the exhibitor list link, passed URI-encoded as kioskHome.
        String home = "eyeguidecf://" + EyeGuideCFApp.getInstance().titleAbout + "?title=Exhibitors";

        main.newIntent(new Intent(Intent.ACTION_VIEW, Uri.parse("eyeguidecf://testconfig?kioskTimeout=20&kioskAdTimeout=10"
                + "&kioskAdSpec=kioskad&kioskHome=" + Uri.encode(home))));
        assertEquals("Test config set! Restarting app...", ShadowToast.getTextOfLatestToast());
        // Advances the main looper by a second, so a restart scheduled after the toast gets to
        // run.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        Intent restart = nextStarted(StartActivity.class);
        assertTrue(main.get().isFinishing());
        // The old main screen is torn down before the restarted one is built from the recorded
        // intents.
        main.pause().stop().destroy();

        Robolectric.buildActivity(StartActivity.class, restart).setup();
        ActivityController<EgcfFragmentActivity> kiosk = Robolectric.buildActivity(EgcfFragmentActivity.class,
                nextStarted(EgcfFragmentActivity.class)).setup();
        shadowOf(Looper.getMainLooper()).idle();
        String screen = TestSupport.describe(kiosk.get());
        assertTrue("the kiosk's home page: " + screen, screen.contains("Exhibitors"));

        StartSupport.tapTab(kiosk.get(), "Info");
        assertTrue(!TestSupport.describe(kiosk.get()).contains("Exhibitors"));
        // 20 seconds matches kioskTimeout: after that idle time the kiosk goes back to its home.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(20));
        screen = TestSupport.describe(kiosk.get());
        assertTrue("back home after the idle time: " + screen, screen.contains("Exhibitors"));

        // A further 10 seconds matches kioskAdTimeout, which starts the ad.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(10));
        Intent ad = nextStarted(SplashActivity.class);
        assertEquals("kioskad", ad.getStringExtra("id"));
    }
}

package de.teldatix.android.eyeguidecf;

import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;

import org.junit.Test;
import org.junit.runner.JUnitCore;
import org.junit.runner.Result;
import org.junit.runner.RunWith;
import org.junit.runner.notification.Failure;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;

import de.teldatix.android.eyeguidecf.activities.EgcfFragmentActivity;

/**
 * The start command (build/start.sh): runs the program in Robolectric from the launcher activity of its manifest,
 * against the server stand-in that start.sh runs at EGCF_SERVER, lets its background work finish and prints the screen
 * it reaches. With -Degcf.exhibitors=true (start.sh --with-pack) it also opens the exhibitor list (A-Z) of the start
 * page and prints it. Not a test (surefire does not pick it up by its name): run it with main().
 */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "h800dp") // the sample pack's A-Z list, a letter row per exhibitor, on one screen
public class StartProgram {

    public static void main(String[] args) {
        // Runs the class through JUnitCore, so the Robolectric runner sets up the Android
        // environment that run() needs.
        Result result = new JUnitCore().run(StartProgram.class);
        for (Failure failure : result.getFailures()) {
            System.out.println("FAILED: " + failure.getTestHeader());
            System.out.println(failure.getTrace());
        }
        // The exit status is 0 only when run() passed, and 1 on any failure.
        System.exit(result.wasSuccessful() ? 0 : 1);
    }

    @Test
    public void run() {
        Intent launch = RuntimeEnvironment.getApplication().getPackageManager()
                .getLaunchIntentForPackage(RuntimeEnvironment.getApplication().getPackageName());
        // Without a launcher activity in the manifest there is nothing to start.
        assertNotNull("the manifest names no launcher activity", launch);
        System.out.println("== launcher: " + launch.getComponent().getClassName() + ", application: "
                + RuntimeEnvironment.getApplication().getClass().getName());
        ActivityController<EgcfFragmentActivity> main = TestSupport.start(launch);
        settle(main);
        System.out.println("== start screen\n" + TestSupport.describe(main.get()));
        if (Boolean.getBoolean("egcf.exhibitors")) {
            TestSupport.open(main, "eyeguidecf://" + EyeGuideCFApp.getInstance().titleAbout + "?title=Exhibitors");
            settle(main);
            String screen = TestSupport.describe(main.get());
            System.out.println("== exhibitor list (A-Z)\n" + screen);
        }
        // Fails when the screen it reached is finishing itself.
        assertTrue(main.get().getClass().getSimpleName(), !main.get().isFinishing());
    }

    /** Runs the main looper until the screen stays the same for a second (the background tasks are done). */
    private static void settle(ActivityController<EgcfFragmentActivity> main) {
        String last = null;
        long stableSince = System.currentTimeMillis();
        // At most 30 s of wall time; a screen that keeps changing ends the loop at the limit
        // without failing.
        long end = System.currentTimeMillis() + 30000;
        while (System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idle();
            String now = TestSupport.describe(main.get());
            if (!now.equals(last)) {
                last = now;
                stableSince = System.currentTimeMillis();
            } else if (System.currentTimeMillis() - stableSince > 1000) {
                return;
            }
            try {
                Thread.sleep(50);
            } catch (InterruptedException e) {
                // Keeps the interrupt flag set for the caller and stops settling.
                Thread.currentThread().interrupt();
                return;
            }
        }
    }
}

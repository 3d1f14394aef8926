/*
 * Tests data-pack updates fetched from the test server, each offered under a version above the
 * shipped 20260101000000. They check the stored version, the version folders, the FIRMEN count and
 * the screen. The cases are an XOR-encoded pack with an update.sql, an update found while the main
 * screen is open, the listUpdateInterval setting, a pack that is not a zip, and the boot receiver
 * loading the shipped content.
 */
package de.teldatix.android.eyeguidecf;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;

import java.io.File;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import app.content.PackType;
import app.db.Database;
import de.teldatix.android.eyeguidecf.activities.EgcfFragmentActivity;
import de.teldatix.android.eyeguidecf.activities.StartActivity;
import de.teldatix.android.eyeguidecf.content.ContentManager;

/** Content updates from the content server (the server stand-in), and the boot receiver's content sync. */
@RunWith(RobolectricTestRunner.class)
public class StartUpdateTest {

    /**
     * Semicolons inside a quoted value and inside a comment line: the script has to be split at
     * statement ends only. Otherwise 'Update; GmbH' would be cut, and the count of U1 with that
     * exact name would not be 1.
     */
    private static final String UPDATE_SQL = "INSERT INTO FIRMEN (ID, NAME, S_ORDER, FLAGS) VALUES ('U1', 'Update; GmbH', 1, 0);\n"
            + "-- a comment; with a semicolon\n"
            + "INSERT INTO FIRMEN (ID, NAME, S_ORDER, FLAGS) VALUES ('U2', 'Second Ltd', 2, 0);\n";

    @Before
    public void noPacks() {
        TestSupport.server(false);
    }

    @After
    public void withdrawPacks() {
        StartSupport.withdraw();
    }

    /**
     * The shipped content holds no firms, so after a full UPDATE_SQL this count is 2.
     */
    private static long firms() {
        return Database.getInstance().queryForLong("SELECT COUNT(*) FROM FIRMEN", null);
    }

    @Test
    public void installsAnObfuscatedPackAndAppliesItsUpdateScriptToTheDatabase() {
        StartSupport.offer("data", "20280101000000",
                StartSupport.obfuscated(StartSupport.pack(StartSupport.files("en/update.sql", UPDATE_SQL))));

        TestSupport.start(new Intent(Intent.ACTION_MAIN));

        assertEquals(1, Database.getInstance().queryForLong("SELECT COUNT(*) FROM FIRMEN WHERE ID = 'U1' AND NAME = 'Update; GmbH'", null));
        assertEquals(2, firms());
        assertEquals(20280101000000L, ContentManager.getStoredVersion(PackType.DATABASE));
        File data = ContentManager.getDirectoryFor(PackType.DATABASE);
        // The pack carries only update.sql, yet the new version folder holds config.plist, while
        // the applied script is gone.
        assertFalse("the script is deleted once applied", new File(data, "20280101000000/en/update.sql").exists());
        assertTrue(new File(data, "20280101000000/config.plist").exists());
        // The shipped version's folder is removed once the new one is installed.
        assertFalse("the old version is cleaned up", new File(data, "20260101000000").exists());
    }

    @Test
    public void anUpdateFoundLaterClosesTheOpenMainScreenAndOpensANewOneOnTheNewContent() {
        ActivityController<EgcfFragmentActivity> first = TestSupport.start(new Intent(Intent.ACTION_MAIN));
        assertEquals(0, firms());
        // Offered only after the first start, so the first main screen still shows the shipped
        // content.
        StartSupport.offer("data", "20280101000000", StartSupport.pack(StartSupport.files("en/update.sql", UPDATE_SQL)));

        // the launcher starts the program again while its main screen is open
        Robolectric.buildActivity(StartActivity.class, new Intent(Intent.ACTION_MAIN)).setup();
        // Holds the intent found inside the lambda, which cannot assign a local variable.
        Intent[] next = new Intent[1];
        TestSupport.waitFor("the update to open the main screen again", () -> {
            next[0] = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
            return next[0] != null;
        });

        assertTrue("EYEGUIDECFACTIVITY_SHUTDOWN closed the open main screen", first.get().isFinishing());
        assertEquals(EgcfFragmentActivity.class.getName(), next[0].getComponent().getClassName());
        ActivityController<EgcfFragmentActivity> second = Robolectric.buildActivity(EgcfFragmentActivity.class, next[0]).setup();
        TestSupport.open(second, "eyeguidecf://" + EyeGuideCFApp.getInstance().titleAbout + "?title=Exhibitors");
        // The list loads asynchronously, so the test waits until both firms from UPDATE_SQL
        // appear.
        TestSupport.waitFor("the list of the updated exhibitors", () -> TestSupport.describe(second.get()).contains("Update; GmbH")
                && TestSupport.describe(second.get()).contains("Second Ltd"));
    }

    @Test
    public void theUpdateIntervalOfTheSettingsDecidesWhichStartsCheckForUpdates() {
        StartSupport.offer("data", "20280101000000", StartSupport.pack(StartSupport.files("en/update.sql", UPDATE_SQL)));
        // MANUAL: an ordinary start does not check the server, so the stored version stays the
        // shipped one.
        EyeGuideCFApp.getInstance().setStringPref("listUpdateInterval", "MANUAL");

        TestSupport.start(new Intent(Intent.ACTION_MAIN));
        assertEquals("manual: an ordinary start doesn't check", 20260101000000L, ContentManager.getStoredVersion(PackType.DATABASE));

        // EXTRA_AUTO_UPDATE asks for a check even under MANUAL, so the newer pack is installed.
        TestSupport.start(new Intent(Intent.ACTION_MAIN).putExtra(StartActivity.EXTRA_AUTO_UPDATE, "1"));
        assertEquals("a start that asks for the update checks", 20280101000000L, ContentManager.getStoredVersion(PackType.DATABASE));

        EyeGuideCFApp.getInstance().setStringPref("listUpdateInterval", "DAILY");
        // Under DAILY, this newer pack (with an empty script) is not taken, because a check
        // already ran that day.
        StartSupport.offer("data", "20290101000000", StartSupport.pack(StartSupport.files("en/update.sql", "")));
        TestSupport.start(new Intent(Intent.ACTION_MAIN));
        assertEquals("daily: checked within the day", 20280101000000L, ContentManager.getStoredVersion(PackType.DATABASE));
    }

    @Test
    public void aBrokenPackLeavesTheInstalledContentInPlaceAndTheProgramStarts() {
        // Bytes that are neither a zip nor decode to one: the install fails, and the old content
        // and version must stay.
        StartSupport.offer("data", "20280101000000", "no pack at all".getBytes());

        ActivityController<EgcfFragmentActivity> main = TestSupport.start(new Intent(Intent.ACTION_MAIN));

        assertEquals(20260101000000L, ContentManager.getStoredVersion(PackType.DATABASE));
        // No folder is left behind for the failed version.
        assertFalse(new File(ContentManager.getDirectoryFor(PackType.DATABASE), "20280101000000").exists());
        assertEquals(0, firms());
        String screen = TestSupport.describe(main.get());
        assertTrue(screen, screen.contains("ihome.html"));
    }

    @Test
    public void theBootReceiverInstallsAndLoadsTheShippedContent() {
        // Leaves the config unloaded, so only the boot broadcast below can install and load the
        // shipped content.
        TestSupport.forgetEarlyReceivers();
        assertFalse(EyeGuideCFApp.getInstance().isConfigLoaded());

        RuntimeEnvironment.getApplication().sendBroadcast(new Intent(Intent.ACTION_BOOT_COMPLETED));

        // The boot receiver loads in the background, so the test polls until the config is loaded.
        TestSupport.waitFor("the content to be loaded", () -> EyeGuideCFApp.getInstance().isConfigLoaded());
        assertEquals(20260101000000L, ContentManager.getStoredVersion(PackType.DATABASE));
        assertEquals(0, firms());
    }
}

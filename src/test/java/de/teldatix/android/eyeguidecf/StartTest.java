/*
 * Starts the program with only the shipped content: the config loads, the start tab shows
 * ihome.html, and FIRMEN is empty. Installing the pack that the server offers through
 * TestSupport.startWithContent leaves three firms.
 */
package de.teldatix.android.eyeguidecf;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Intent;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

import app.db.Database;
import de.teldatix.android.eyeguidecf.activities.EgcfFragmentActivity;

/** Installing the shipped content and starting, and content updates from the server. */
@RunWith(RobolectricTestRunner.class)
public class StartTest {
    @Test
    public void startsFromTheLauncherToTheStartTabWithTheShippedContent() {
        TestSupport.server(false);
        ActivityController<EgcfFragmentActivity> main = TestSupport.start(new Intent(Intent.ACTION_MAIN));
        assertTrue(EyeGuideCFApp.getInstance().isConfigLoaded());
        String screen = TestSupport.describe(main.get());
        assertTrue(screen, screen.contains("ihome.html"));
        // The shipped content holds no firms.
        assertEquals(0, Database.getInstance().queryForLong("SELECT COUNT(*) FROM FIRMEN", null));
    }

    @Test
    public void installsTheContentPackThatTheServerOffers() {
        TestSupport.startWithContent();
        // The pack that startWithContent has the server offer holds three firms.
        assertEquals(3, Database.getInstance().queryForLong("SELECT COUNT(*) FROM FIRMEN", null));
    }
}

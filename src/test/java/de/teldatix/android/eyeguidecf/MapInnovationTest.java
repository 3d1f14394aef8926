package de.teldatix.android.eyeguidecf;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Intent;
import android.net.Uri;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;

import de.teldatix.android.eyeguidecf.activities.EgcfFragmentActivity;

/** An innovation hall's QR code unlocks the hall and lists its innovations. */
@RunWith(RobolectricTestRunner.class)
public class MapInnovationTest {
    @Test
    public void theHallsQrCodeUnlocksItAndListsItsInnovations() {
        ActivityController<EgcfFragmentActivity> main = MapHelper.start();
        // The QR link reaches the running activity as a VIEW intent, the way a scanned link
        // arrives.
        main.newIntent(new Intent(Intent.ACTION_VIEW, Uri.parse(TestSupport.SERVER + "/qr/hall?hall=1")));
        MapHelper.idle();

        // This is the last dialog shown, so the unlock must have been the last dialog opened.
        AlertDialog dialog = (AlertDialog) ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("Hall 1 unlocked", shadowOf(dialog).getTitle().toString());
        assertEquals("1 product in hall 1 is now available.", shadowOf(dialog).getMessage().toString());
        // This is the same preference key that the beacon test sets, so both ways of unlocking
        // share one flag.
        assertTrue(EyeGuideCFApp.getInstance().getBooleanPref("hall_clearance_1", false));
        String screen = TestSupport.describe(main.get());
        // The described screen becomes the failure message.
        assertTrue(screen, screen.contains("Innovations in hall 1") && screen.contains("Bolt Scan X"));
    }
}

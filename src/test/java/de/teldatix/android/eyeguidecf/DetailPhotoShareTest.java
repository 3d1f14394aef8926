/*
 * Sets up the camera feature and permission before the activity starts, then checks sharing and
 * photos. It shares lecture V1 through its menu and reads the text out of the chooser. It then
 * asks exhibitor F1's page to take a photo and, in the camera's place, writes a small JPEG to the
 * path the page prepared. It delivers the camera result and checks that the picture note is stored
 * and the gallery appears, and finally checks the exhibitor's share text.
 */
package de.teldatix.android.eyeguidecf;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.os.Looper;
import android.provider.MediaStore;
import android.view.View;

import androidx.fragment.app.Fragment;

import java.io.File;
import java.io.FileOutputStream;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.fakes.RoboMenuItem;

import app.company2.CompanyDetailFragment;
import app.company2.EventDetailFragment;
import app.db.Database;
import app.util.AppUris;
import de.teldatix.android.eyeguidecf.activities.EgcfFragmentActivity;

/** A photo taken for an exhibitor (camera intent) is kept as its picture note and shown; sharing fills the templates. */
@RunWith(RobolectricTestRunner.class)
public class DetailPhotoShareTest {
    @Test
    public void aPhotoOfTheExhibitorIsKeptAndShownAndExhibitorAndLectureAreShared() throws Exception {
        // Both are set before the activity starts, so the app sees a camera and the permission
        // from the beginning.
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).setSystemFeature(PackageManager.FEATURE_CAMERA, true);
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.CAMERA);
        ActivityController<EgcfFragmentActivity> main = TestSupport.startWithContent();
        // favourites, notes and photos of an exhibitor are kept under its persistent id (the sample pack has none)
        Database.getInstance().exec("UPDATE FIRMEN SET PERSISTENTE_ID = 'acme-software' WHERE ID = 'F1'");
        DetailSupport.openAndWait(main, AppUris.sessionUri("V1").toString(), "The future of the trade");
        DetailEventTest.visible(main.get(), EventDetailFragment.class).onOptionsItemSelected(new RoboMenuItem(R.id.menu_item_share));
        // The started intent is a chooser; the send intent with the text sits in its EXTRA_INTENT.
        String text = ((Intent) DetailSupport.started().getParcelableExtra(Intent.EXTRA_INTENT)).getStringExtra(Intent.EXTRA_TEXT);
        assertTrue(text, text.startsWith("Opening keynote, ") && text.contains("Forum 1"));

        DetailSupport.openAndWait(main, AppUris.eventUri("F1").toString(), "Acme Software GmbH");
        Fragment page = DetailEventTest.visible(main.get(), CompanyDetailFragment.class);

        // the camera app gets a file to write to and writes the picture there
        DetailSupport.clearStarted();
        // Clearing earlier intents makes started() return the camera intent this menu item starts.
        page.onOptionsItemSelected(new RoboMenuItem(R.id.takePhoto));
        Intent camera = DetailSupport.started();
        assertEquals(MediaStore.ACTION_IMAGE_CAPTURE, camera.getAction());
        // The target path is kept only in the private field lastFilePath, declared on
        // AbstractDetailFragment, so reflection must name that class and not the subclass.
        java.lang.reflect.Field path = app.company2.AbstractDetailFragment.class.getDeclaredField("lastFilePath");
        path.setAccessible(true);
        File picture = new File((String) path.get(page));
        try (FileOutputStream out = new FileOutputStream(picture)) {
            // A 40x30 bitmap compressed as JPEG at quality 90 gives the file real image data.
            Bitmap.createBitmap(40, 30, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.JPEG, 90, out);
        }
        // Delivers RESULT_OK for the camera intent with no data, as the picture is already in the
        // file.
        shadowOf(main.get()).receiveResult(camera, Activity.RESULT_OK, null);
        // Lets the result handling posted to the main thread run before the database check.
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(1, Database.getInstance().queryForLong(
                "SELECT COUNT(*) FROM FAVOURITE_DB.FAVOURITES_PIC_NOTES WHERE ENTITY_ID = 'acme-software' AND FILE = ?", new String[]{picture.getPath()}));
        TestSupport.waitFor("the gallery with the photo", () -> main.get().findViewById(R.id.gallery_layout).getVisibility() == View.VISIBLE);

        page.onOptionsItemSelected(new RoboMenuItem(R.id.menu_share));
        Intent shared = DetailSupport.started().getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND, shared.getAction());
        // trim() lets the comparison ignore whitespace around the template's text.
        assertEquals("Acme Software GmbH, hall/stand 1 A10, https://acme.example", shared.getStringExtra(Intent.EXTRA_TEXT).trim());

    }
}

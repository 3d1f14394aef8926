/*
 * One test follows a product document from download to deletion. It opens product P1 and clicks
 * the document's row. It waits for the PDF view intent, then checks the downloads table and the
 * file on disk, and checks that the row no longer says "not loaded". It then opens the downloads
 * list and switches it to edit mode. It deletes the document after confirming the dialog, and
 * checks that the table row, the file and the list entry are all gone.
 */
package de.teldatix.android.eyeguidecf;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;

import java.io.File;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;

import app.oauth.DownloadsDatabase;
import app.util.AppUris;
import de.teldatix.android.eyeguidecf.activities.EgcfFragmentActivity;

/**
 * A document of a product page is downloaded from the server stand-in, kept in DownloadsDatabase and opened
 * as PDF (IntentFactory.openPdf); the downloads list shows it and deletes it.
 */
@RunWith(RobolectricTestRunner.class)
public class DetailDownloadsTest {
    @Test
    public void aDocumentIsDownloadedOpenedListedAndDeleted() {
        ActivityController<EgcfFragmentActivity> main = TestSupport.startWithContent();
        // The label still says "not loaded", so the document has not been downloaded yet.
        DetailSupport.openAndWait(main, AppUris.exhibitorIdUri("P1").toString(), "Acme ERP data sheet (2.00 KBytes - not loaded)");

        DetailSupport.clearStarted();
        android.widget.TextView row = DetailEventTest.findText(main.get().getWindow().getDecorView(), android.widget.TextView.class,
                "Acme ERP data sheet (2.00 KBytes - not loaded)");
        ((android.view.View) row.getParent()).performClick();
        Intent[] opened = new Intent[1];
        // The assignment inside the lambda keeps the intent and ends the wait once the download
        // has finished and the viewer was started.
        TestSupport.waitFor("the document to open", () -> (opened[0] = DetailSupport.started()) != null);
        assertEquals(Intent.ACTION_VIEW, opened[0].getAction());
        assertEquals("application/pdf", opened[0].getType());
        assertEquals(1, DownloadsDatabase.getInstance().countDownloads());
        // The download is stored in FileStorage's downloads directory under the file name that the
        // test data gives it.
        File file = new File(FileStorage.INSTANCE.getDownloadsDir(), "acme-erp.pdf");
        assertTrue(file.length() > 0);
        // After the download, the row's label drops "- not loaded".
        assertTrue(TestSupport.describe(main.get()).contains("Acme ERP data sheet (2.00 KBytes)"));

        String list = DetailSupport.openAndWait(main, "eyeguidecf://favorites?type=downloads", "Acme ERP data sheet");
        assertTrue(list, list.contains("Acme ERP data sheet"));

        // edit mode (toolbar menu), the document's delete icon, confirmed
        androidx.fragment.app.Fragment downloads = DetailEventTest.visible(main.get(), app.export.ItemListFragment.class);
        // A RoboMenuItem with the menu id drives the fragment's menu handler directly, with no
        // menu on screen.
        downloads.onOptionsItemSelected(new org.robolectric.fakes.RoboMenuItem(R.id.downloads_edit));
        TestSupport.waitFor("the list in edit mode", () -> main.get().findViewById(R.id.file_icon_item) != null
                && main.get().findViewById(R.id.file_icon_item).isShown()); // the list is loaded again in the background
        DetailSupport.tap(main, R.id.file_icon_item);
        // The delete icon's tap shows the confirmation as the latest AlertDialog.
        AlertDialog confirm = (AlertDialog) ShadowAlertDialog.getLatestDialog();
        confirm.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // Runs the main-thread work that the confirmation posted before the checks.
        org.robolectric.Shadows.shadowOf(android.os.Looper.getMainLooper()).idle();
        assertEquals(0, DownloadsDatabase.getInstance().countDownloads());
        assertTrue(!file.exists());
        // The empty text appears only after the list has been loaded again.
        TestSupport.waitFor("the empty list", () -> TestSupport.describe(main.get()).contains("No downloads yet"));
    }
}

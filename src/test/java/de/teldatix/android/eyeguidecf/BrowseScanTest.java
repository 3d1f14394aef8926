/*
 * Drives the scanner tab with the camera enabled. A capture must first report that no code was
 * found. Then QR pictures are made on the fly and fed back through the gallery picker result. The
 * first three links must each open a screen by its id or app URI, and plain text must end in a
 * dialog. pick() and qrPicture() build each picked image, and settle() lets the result be handled
 * before the screen is read.
 */
package de.teldatix.android.eyeguidecf;

import static de.teldatix.android.eyeguidecf.TestSupport.settle;
import static de.teldatix.android.eyeguidecf.BrowseScreens.shown;
import static de.teldatix.android.eyeguidecf.BrowseScreens.tab;
import static de.teldatix.android.eyeguidecf.BrowseScreens.uriOf;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.net.Uri;
import android.widget.TextView;

import com.google.zxing.BarcodeFormat;
import com.google.zxing.common.BitMatrix;
import com.google.zxing.qrcode.QRCodeWriter;

import java.io.File;
import java.io.FileOutputStream;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import app.company2.CompanyDetailFragment;
import app.company2.EventDetailFragment;
import app.ui.list.SearchableListFragment;
import app.web.BookFragment;
import de.teldatix.android.eyeguidecf.activities.EgcfFragmentActivity;

/**
 * The scanner tab. The camera stand-in's picture holds no code; a picked picture of a QR code is decoded and
 * its tagged link opens what it names (urlconfig.plist: companytagging_rgx, lecturetagging_rgx, tagging_rgx with
 * config.plist's taggingLinks); any other text is shown.
 */
@RunWith(RobolectricTestRunner.class)
public class BrowseScanTest {

    @Test
    public void scannerDecodesAPickedQrCodeAndOpensWhatItsTaggedLinkNames() throws Exception {
        // The camera feature and permission are set before the activity starts, so the scanner tab
        // offers capture.
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).setSystemFeature(PackageManager.FEATURE_CAMERA, true);
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.CAMERA);
        ActivityController<EgcfFragmentActivity> main = TestSupport.startWithContent();

        tab(main, "QRSCANNER");
        shown(main, BookFragment.class).getView().findViewById(R.id.scanner_capture).performClick();
        // The capture is handled asynchronously, so the check settles and polls until the "No code
        // found." toast appears.
        TestSupport.waitFor("the camera's picture", () -> {
            settle();
            return "No code found.".equals(ShadowToast.getTextOfLatestToast());
        });

        // A company link decodes to exhibitor F2 and opens its detail screen.
        pick(main, TestSupport.SERVER + "/qr/company/F2");
        assertEquals("F2", uriOf(shown(main, CompanyDetailFragment.class)).getQueryParameter("id"));

        // A lecture link opens lecture V3's detail screen.
        pick(main, TestSupport.SERVER + "/qr/lecture/V3");
        assertEquals("V3", uriOf(shown(main, EventDetailFragment.class)).getQueryParameter("id"));

        // A tag link is translated into the app's own sessions URI, which is compared in full.
        pick(main, TestSupport.SERVER + "/qr/tag/programme");
        assertEquals("eyeguidecf://sessions?title=Programme", uriOf(shown(main, SearchableListFragment.class)).toString());

        // Text that matches no link pattern is shown as it is in an alert dialog.
        pick(main, "Hall 1, stand A10");
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertNotNull(dialog);
        assertEquals("Hall 1, stand A10", ((TextView) dialog.findViewById(android.R.id.message)).getText().toString());
    }

    /** On the scanner tab, picks a picture of a QR code with this text from the gallery. */
    private static void pick(ActivityController<EgcfFragmentActivity> main, String text) throws Exception {
        // Each pick goes back to the scanner tab, because the previous result navigated away from
        // it.
        tab(main, "QRSCANNER");
        shown(main, BookFragment.class).getView().findViewById(R.id.scanner_pick).performClick();
        // The pick button starts a chooser for a result, which the test intercepts rather than
        // launching.
        Intent chooser = shadowOf(main.get()).getNextStartedActivityForResult().intent;
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        // Answers the chooser as if the gallery returned the file URI of the generated picture.
        shadowOf(main.get()).receiveResult(chooser, Activity.RESULT_OK, new Intent().setData(qrPicture(text)));
        settle();
    }

    private static Uri qrPicture(String text) throws Exception {
        // Encodes the text as a 300 by 300 QR module matrix.
        BitMatrix matrix = new QRCodeWriter().encode(text, BarcodeFormat.QR_CODE, 300, 300);
        Bitmap bitmap = Bitmap.createBitmap(300, 300, Bitmap.Config.ARGB_8888);
        for (int x = 0; x < 300; x++) {
            for (int y = 0; y < 300; y++) {
                // Set modules become opaque black and the rest opaque white, so the decoder sees
                // full contrast.
                bitmap.setPixel(x, y, matrix.get(x, y) ? 0xff000000 : 0xffffffff);
            }
        }
        // The file goes into the app's cache directory, which the app can read back through a file
        // URI.
        File file = File.createTempFile("qrcode", ".png", RuntimeEnvironment.getApplication().getCacheDir());
        try (FileOutputStream out = new FileOutputStream(file)) {
            // PNG is lossless, so the quality value 100 has no effect and the modules keep their
            // exact edges.
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        return Uri.fromFile(file);
    }
}

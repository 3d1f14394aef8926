package de.teldatix.android.eyeguidecf;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.os.Environment;
import android.view.View;

import java.awt.image.BufferedImage;
import java.io.File;
import java.util.Arrays;

import javax.imageio.ImageIO;

import org.json.JSONArray;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import androidx.camera.core.CameraSelector;

import app.web.SelfieCaptureFragment;
import app.web.WebPageFragment;
import de.teldatix.android.eyeguidecf.activities.EgcfFragmentActivity;

/**
 * The selfie (SelfieCaptureFragment) with the camera stand-in (a 1280x960 sensor picture, turned by the
 * rotation a phone camera reports). Robolectric's legacy graphics (the only ones on Arm Linux) keep the sizes of
 * turned and scaled bitmaps, not their pixels: the test checks the sizes and the camera the picture came from.
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = WebPages.Scripts.class)
public class WebSelfieTest {

    /** Takes a picture and chooses an action (R.id.buttonFirst: save, buttonSecond: upload) in the dialog. */
    private static void takePicture(View screen, int action) {
        // The picture arrives asynchronously; the use button shows once it is there.
        screen.findViewById(R.id.captureButton).performClick();
        TestSupport.waitFor("the picture", () -> screen.findViewById(R.id.useButton).getVisibility() == View.VISIBLE);
        screen.findViewById(R.id.useButton).performClick();
        shadowOf(android.os.Looper.getMainLooper()).idle();
        // The action buttons are views of the choice dialog, looked up in the dialog shown last.
        ShadowDialog.getLatestDialog().findViewById(action).performClick();
    }

    private static File[] savedPictures() {
        File[] files = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DCIM).listFiles();
        // listFiles gives no order. Names are taken from the second the picture was taken, so
        // sorting by name puts the pictures in the order taken.
        Arrays.sort(files);
        return files;
    }

    /** The lens of the camera that the selfie screen has bound. */
    private static Integer lens(SelfieCaptureFragment selfie) throws ReflectiveOperationException {
        // Reads the private cameraSelector field: renaming that field breaks this test.
        java.lang.reflect.Field selector = SelfieCaptureFragment.class.getDeclaredField("cameraSelector");
        selector.setAccessible(true);
        return ((androidx.camera.core.CameraSelector) selector.get(selfie)).getLensFacing();
    }

    @Test
    public void takesASelfieWithTheFrontCameraUploadsItAndSavesOneFromTheBackCamera() throws Exception {
        ActivityController<EgcfFragmentActivity> main = WebPages.start(false);
        // Granted before the selfie screen opens, so no permission request comes between.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.CAMERA);
        TestSupport.open(main, "eyeguidecf://web/quicklinks.html?isIndex=1&title=Quick%20links");
        WebPages.tap(WebPages.webView(WebPages.fragment(main, WebPageFragment.class)), "eyeguidecf://selfie?title=Selfie");
        SelfieCaptureFragment selfie = WebPages.fragment(main, SelfieCaptureFragment.class);
        View screen = selfie.getView();
        assertEquals(View.VISIBLE, screen.findViewById(R.id.flipButton).getVisibility());
        // The selfie screen starts with the front camera.
        assertEquals(Integer.valueOf(CameraSelector.LENS_FACING_FRONT), lens(selfie));

        takePicture(screen, R.id.buttonSecond);
        TestSupport.waitFor("the upload", () -> "The picture was uploaded.".equals(ShadowToast.getTextOfLatestToast()));
        JSONArray selfies = WebPages.serverState().getJSONArray("selfies");
        BufferedImage uploaded = ImageIO.read(new File(selfies.getJSONObject(0).getString("file")));
        // The uploaded picture is a 1000x1000 square, whatever the sensor size.
        assertEquals(1000, uploaded.getWidth());
        assertEquals(1000, uploaded.getHeight());
        // The upload also saves the picture on the device: it is the first file.
        BufferedImage saved = ImageIO.read(savedPictures()[0]);
        // The saved picture keeps the turned sensor size: 1280x960 turned by a quarter is
        // 960x1280.
        assertEquals(960, saved.getWidth());
        assertEquals(1280, saved.getHeight());

        // after the upload the app is back on the quick links; the visitor opens the camera again
        TestSupport.waitFor("the quick links", () -> main.get().getSupportFragmentManager().getFragments().stream()
                .anyMatch(WebPageFragment.class::isInstance));
        WebPages.tap(WebPages.webView(WebPages.fragment(main, WebPageFragment.class)), "eyeguidecf://selfie?title=Selfie");
        selfie = WebPages.fragment(main, SelfieCaptureFragment.class);
        screen = selfie.getView();
        screen.findViewById(R.id.flipButton).performClick();
        assertTrue(EyeGuideCFApp.getInstance().getBooleanPrefOrDefault("selfieUseFrontCamera", false));
        assertEquals(Integer.valueOf(CameraSelector.LENS_FACING_BACK), lens(selfie));
        Thread.sleep(1000); // a picture's file is named by its second: a visitor takes no two in one second
        takePicture(screen, R.id.buttonFirst);
        TestSupport.waitFor("the picture saved", () -> "The picture was saved.".equals(ShadowToast.getTextOfLatestToast()));
        // The uploaded picture's copy plus this one make two files, while the server still has
        // only the first selfie.
        assertEquals(2, savedPictures().length);
        assertEquals(1, WebPages.serverState().getJSONArray("selfies").length());
    }
}

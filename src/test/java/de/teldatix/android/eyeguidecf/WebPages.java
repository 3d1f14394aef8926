package de.teldatix.android.eyeguidecf;

import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.ValueCallback;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import androidx.fragment.app.Fragment;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONObject;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowWebView;

import de.teldatix.android.eyeguidecf.activities.EgcfFragmentActivity;

/**
 * Helpers of the Web* tests (group H): the pages' web views as the app's WebViewClients see them. Robolectric's web
 * views run no JavaScript and load nothing: a test finishes a page and follows its links by calling the client the
 * fragment installed, as the WebView would, and reads the scripts the app ran on the page ({@link Scripts}).
 */
final class WebPages {
    private WebPages() {
    }

    /** Robolectric's web view shadow that also keeps every script the app runs on a page (evaluated or javascript: URL). */
    @Implements(WebView.class)
    public static class Scripts extends ShadowWebView {
        /**
         * One shadow exists per WebView, so this list holds the scripts of one view only, in the
         * order they ran.
         */
        final List<String> scripts = new ArrayList<>();

        @Implementation
        @Override
        protected void evaluateJavascript(String script, ValueCallback<String> callback) {
            scripts.add(script);
            // Calling super keeps Robolectric's own record (getLastEvaluatedJavascript and its
            // callback), which tests answer by hand.
            super.evaluateJavascript(script, callback);
        }

        @Implementation
        @Override
        protected void loadUrl(String url) {
            // Only javascript: URLs count as scripts; any other URL is a page load and is only
            // passed on.
            if (url.startsWith("javascript:")) {
                scripts.add(url);
            }
            super.loadUrl(url);
        }
    }

    /**
     * Starts the program (with the sample content pack when withContent): TestSupport's start on a device that has an
     * ANDROID_ID, as every device has (Robolectric's has none; the sync URL and the step tracker's upload are built
     * with it).
     */
    static ActivityController<EgcfFragmentActivity> start(boolean withContent) {
        // Set before the start because the app builds the sync URL and the step upload from this
        // value; the tests read it back through Settings.Secure.
        android.provider.Settings.Secure.putString(org.robolectric.RuntimeEnvironment.getApplication().getContentResolver(),
                android.provider.Settings.Secure.ANDROID_ID, "3f2a9c41d7e8b605");
        if (withContent) {
            return TestSupport.startWithContent();
        }
        TestSupport.server(false);
        return TestSupport.start(new android.content.Intent(android.content.Intent.ACTION_MAIN));
    }

    /** The scripts that the app ran on the web view so far, one a line. */
    static String scripts(WebView view) {
        return String.join("\n", ((Scripts) shadowOf(view)).scripts);
    }

    /** The newest fragment of the given class on the main screen. */
    static <T extends Fragment> T fragment(ActivityController<EgcfFragmentActivity> main, Class<T> type) {
        T found = null;
        // Keeps the last match, so a screen opened again yields its new fragment, not an older one
        // of the same class below it.
        for (Fragment f : main.get().getSupportFragmentManager().getFragments()) {
            if (type.isInstance(f)) {
                found = type.cast(f);
            }
        }
        assertNotNull("no " + type.getSimpleName() + " on the screen:\n" + TestSupport.describe(main.get()), found);
        return found;
    }

    /** The web view of a page fragment. */
    static WebView webView(Fragment page) {
        WebView view = find(page.getView());
        assertNotNull("no web view in " + page, view);
        return view;
    }

    /**
     * Depth first in child order; the first web view found wins.
     */
    private static WebView find(View view) {
        if (view instanceof WebView) {
            return (WebView) view;
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                WebView found = find(((ViewGroup) view).getChildAt(i));
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }

    /** Taps the shown view whose text is the given one (a button, a menu item of the toolbar). */
    static void click(android.app.Activity activity, String text) {
        View view = withText(activity.getWindow().getDecorView(), text);
        assertNotNull("no \"" + text + "\" on the screen:\n" + TestSupport.describe(activity), view);
        view.performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    private static View withText(View view, String text) {
        // A hidden view hides its whole subtree, so text in a hidden layer is never tapped.
        if (!view.isShown()) {
            return null;
        }
        // contentEquals compares with the CharSequence as it is, so styled text matches without
        // toString.
        if (view instanceof android.widget.TextView && text.contentEquals(((android.widget.TextView) view).getText())) {
            return view;
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                View found = withText(((ViewGroup) view).getChildAt(i), text);
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }

    /** The page has loaded: its client's onPageFinished, as the WebView calls it. */
    static void finish(WebView view) {
        // The client the page fragment installed; a view with none fails here with a
        // NullPointerException.
        WebViewClient client = shadowOf(view).getWebViewClient();
        // Reports the last loaded URL as the finished one, as the WebView would for the page it
        // shows.
        client.onPageFinished(view, shadowOf(view).getLastLoadedUrl());
        // Runs what the client posted, so scripts and screen changes are done when this returns.
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** The user taps a link of the page: the client decides, as the WebView asks it; true when the app took it. */
    @SuppressWarnings("deprecation")
    static boolean tap(WebView view, String url) {
        // The String overload is called, because that is the one the app's clients decide with.
        boolean handled = shadowOf(view).getWebViewClient().shouldOverrideUrlLoading(view, url);
        shadowOf(Looper.getMainLooper()).idle();
        return handled;
    }

    /** GET of a URL of the server stand-in (as a browser would load it), the body as text. */
    static String get(String url) {
        try {
            HttpURLConnection c = (HttpURLConnection) new URL(url).openConnection();
            // A status of 400 or above is read from the error stream, so error pages still return
            // their text.
            try (InputStream in = c.getResponseCode() < 400 ? c.getInputStream() : c.getErrorStream()) {
                ByteArrayOutputStream out = new ByteArrayOutputStream();
                in.transferTo(out);
                return out.toString(StandardCharsets.UTF_8);
            }
        } catch (java.io.IOException e) {
            throw new AssertionError(e);
        }
    }

    /** POST to the server stand-in. */
    static String post(String url) {
        try {
            HttpURLConnection c = (HttpURLConnection) new URL(url).openConnection();
            c.setRequestMethod("POST");
            c.setDoOutput(true);
            // Closing the output unwritten sends the POST with an empty body.
            c.getOutputStream().close();
            // Unlike get, a status of 400 or above throws here from getInputStream and ends as an
            // AssertionError.
            try (InputStream in = c.getInputStream()) {
                return new String(in.readAllBytes(), StandardCharsets.UTF_8);
            }
        } catch (java.io.IOException e) {
            throw new AssertionError(e);
        }
    }

    /** The text that a QR code image (PNG) encodes. */
    static String decodeQr(byte[] png) {
        try {
            java.awt.image.BufferedImage image = javax.imageio.ImageIO.read(new java.io.ByteArrayInputStream(png));
            // ARGB pixels row by row; the scan size equals the width, so the rows lie end to end.
            int[] pixels = image.getRGB(0, 0, image.getWidth(), image.getHeight(), null, 0, image.getWidth());
            com.google.zxing.LuminanceSource source = new com.google.zxing.RGBLuminanceSource(image.getWidth(), image.getHeight(), pixels);
            // HybridBinarizer turns the luminance into black and white. A missing or unreadable
            // code throws a ReaderException.
            return new com.google.zxing.qrcode.QRCodeReader().decode(
                    new com.google.zxing.BinaryBitmap(new com.google.zxing.common.HybridBinarizer(source))).getText();
        } catch (java.io.IOException | com.google.zxing.ReaderException e) {
            throw new AssertionError(e);
        }
    }

    /** The title and message of the alert dialog shown last, or "" when none is showing. */
    static String dialog() {
        android.app.Dialog dialog = org.robolectric.shadows.ShadowDialog.getLatestDialog();
        // A dismissed dialog counts as none, so a wait for a non-empty text waits for a shown one.
        if (dialog == null || !dialog.isShowing()) {
            return "";
        }
        StringBuilder text = new StringBuilder();
        // A framework AlertDialog is read through its shadow; any other dialog is read by its
        // title and message view ids.
        if (dialog instanceof android.app.AlertDialog) {
            org.robolectric.shadows.ShadowAlertDialog alert = shadowOf((android.app.AlertDialog) dialog);
            for (CharSequence part : new CharSequence[]{alert.getTitle(), alert.getMessage()}) {
                if (part != null) {
                    text.append(part).append('\n');
                }
            }
            // trim drops the trailing newline after the last part.
            return text.toString().trim();
        }
        for (int id : new int[]{androidx.appcompat.R.id.alertTitle, android.R.id.message}) {
            View v = dialog.findViewById(id);
            if (v instanceof android.widget.TextView) {
                text.append(((android.widget.TextView) v).getText()).append('\n');
            }
        }
        return text.toString().trim();
    }

    /** Taps a button (DialogInterface.BUTTON_POSITIVE...) of the alert dialog shown last. */
    static void press(int which) {
        android.app.Dialog dialog = org.robolectric.shadows.ShadowDialog.getLatestDialog();
        // Only the framework and androidx AlertDialog are handled; any other dialog class fails
        // the cast.
        if (dialog instanceof android.app.AlertDialog) {
            ((android.app.AlertDialog) dialog).getButton(which).performClick();
        } else {
            ((androidx.appcompat.app.AlertDialog) dialog).getButton(which).performClick();
        }
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** What the server stand-in keeps (GET /_state). */
    static JSONObject serverState() {
        try {
            return new JSONObject(get(TestSupport.SERVER + "/_state"));
        } catch (org.json.JSONException e) {
            throw new AssertionError(e);
        }
    }
}

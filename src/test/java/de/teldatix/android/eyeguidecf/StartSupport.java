package de.teldatix.android.eyeguidecf;

import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;

import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.lang.reflect.Field;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;
import java.util.zip.ZipOutputStream;

import javax.imageio.ImageIO;

import app.content.AdManager;

/**
 * Helpers of group A's tests (start, content update, ads, intro, kiosk): content packs that the server stand-in
 * offers to the app's update check (the way a fair's configuration, pages, pictures and database changes reach the
 * app), ad pictures, and taps on links of the web pages.
 */
final class StartSupport {
    private StartSupport() {
    }

    /** The XOR key of PackManager.downloadPackage: packs that do not start with a zip header are decoded with it. */
    private static final byte[] PACK_KEY = "&]1|qkHJd|Lq_<V:!Xzr5>t8 q?SrTcy3uv&a@PG=}:|;p8<I30^R%vSv7jlkd!a"
            .getBytes(StandardCharsets.ISO_8859_1);

    /**
     * Paths written by offer and deleted by withdraw. The list is static, so it lasts until
     * withdraw runs.
     */
    private static final List<Path> offered = new ArrayList<>();

    /** The packs folder of the server stand-in that TestSupport runs in this JVM (which then offers no sample pack). */
    static Path packsFolder() {
        TestSupport.server(false);
        try {
            // TestSupport keeps the folder in the private static field "packs"; renaming that
            // field breaks this only at run time.
            Field field = TestSupport.class.getDeclaredField("packs");
            field.setAccessible(true);
            return (Path) field.get(null);
        } catch (ReflectiveOperationException e) {
            throw new AssertionError(e);
        }
    }

    /** A content pack: a zip of these files. */
    static byte[] pack(Map<String, byte[]> files) {
        // Entries are written in the map's order; files() gives a LinkedHashMap, so that is the
        // order of its arguments.
        try {
            ByteArrayOutputStream bytes = new ByteArrayOutputStream();
            try (ZipOutputStream zip = new ZipOutputStream(bytes)) {
                for (Map.Entry<String, byte[]> file : files.entrySet()) {
                    zip.putNextEntry(new ZipEntry(file.getKey()));
                    zip.write(file.getValue());
                    zip.closeEntry();
                }
            }
            return bytes.toByteArray();
        } catch (IOException e) {
            throw new AssertionError(e);
        }
    }

    /** The pack obfuscated as the content server sends it (PackManager.downloadPackage decodes it). */
    static byte[] obfuscated(byte[] pack) {
        byte[] out = new byte[pack.length];
        for (int i = 0; i < pack.length; i++) {
            // Each byte is XORed with the key byte at i modulo the key length and with 0xFF; the
            // key repeats along the pack, and applying this twice gives the input back.
            out[i] = (byte) (pack[i] ^ PACK_KEY[i % PACK_KEY.length] ^ 0xFF);
        }
        return out;
    }

    /** Lets the server stand-in offer a content pack (kind data, pics or web) of the given version. */
    static void offer(String kind, String version, byte[] pack) {
        try {
            // Named kind_version.zip, e.g. data_20280101000000.zip; a second offer of the same
            // kind and version overwrites the file.
            Path path = packsFolder().resolve(kind + "_" + version + ".zip");
            Files.write(path, pack);
            offered.add(path);
        } catch (IOException e) {
            throw new AssertionError(e);
        }
    }

    /** Takes back the packs offered by the tests and forgets the app's singletons that outlive a test in this JVM. */
    static void withdraw() {
        // Background work ends first, so no task is still reading a pack while it is deleted.
        TestSupport.finishBackgroundWork();
        try {
            for (Path path : offered) {
                Files.deleteIfExists(path);
            }
            // Cleared only after every delete succeeded; an IOException fails the test with the
            // list unchanged.
            offered.clear();
        } catch (IOException e) {
            throw new AssertionError(e);
        }
    }

    /** A file of the shipped data.zip (as build/content.py made it). */
    static String shipped(String name) {
        // The path is relative to the working directory, so data.zip must already be built under
        // target/assets.
        try (ZipFile zip = new ZipFile("target/assets/data.zip")) {
            try (InputStream in = zip.getInputStream(zip.getEntry(name))) {
                return new String(in.readAllBytes(), StandardCharsets.UTF_8);
            }
        } catch (IOException e) {
            throw new AssertionError(e);
        }
    }

    /** The shipped config.plist with these keys (plist XML) added to its top dictionary. */
    static byte[] configWith(String keys) {
        String config = shipped("config.plist");
        // The keys go before the last </dict>, which closes the top dictionary; nested
        // dictionaries close earlier.
        int end = config.lastIndexOf("</dict>");
        return (config.substring(0, end) + keys + "\n" + config.substring(end)).getBytes(StandardCharsets.UTF_8);
    }

    /**
     * Takes name and content pairs. Byte arrays go in as they are, anything else as the UTF-8 text
     * of toString. An odd count fails on the last name.
     */
    static Map<String, byte[]> files(Object... nameAndContent) {
        Map<String, byte[]> files = new LinkedHashMap<>();
        for (int i = 0; i < nameAndContent.length; i += 2) {
            Object content = nameAndContent[i + 1];
            files.put((String) nameAndContent[i],
                    content instanceof byte[] ? (byte[]) content : content.toString().getBytes(StandardCharsets.UTF_8));
        }
        return files;
    }

    /** A PNG of the given size (an ad picture). */
    static byte[] png(int width, int height) {
        try {
            ByteArrayOutputStream bytes = new ByteArrayOutputStream();
            // Only the size matters for an ad picture; ImageIO writes the buffer as PNG.
            ImageIO.write(new BufferedImage(width, height, BufferedImage.TYPE_INT_RGB), "png", bytes);
            return bytes.toByteArray();
        } catch (IOException e) {
            throw new AssertionError(e);
        }
    }

    /** Taps the tab with this label in the tab bar. */
    static void tapTab(android.app.Activity activity, String label) {
        // android.R.id.tabs is the TabWidget that the real TabHost fills (see RealTabHost).
        android.widget.TabWidget tabs = activity.findViewById(android.R.id.tabs);
        for (int i = 0; i < tabs.getTabCount(); i++) {
            View tab = tabs.getChildTabViewAt(i);
            // Matches a tab whose own TextView, or one below it, has exactly this text.
            if (hasText(tab, label)) {
                tab.performClick();
                // Idling runs the tab change before the method returns.
                shadowOf(Looper.getMainLooper()).idle();
                return;
            }
        }
        throw new AssertionError("no tab " + label);
    }

    private static boolean hasText(View view, String text) {
        if (view instanceof android.widget.TextView) {
            return text.contentEquals(((android.widget.TextView) view).getText());
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                if (hasText(((ViewGroup) view).getChildAt(i), text)) {
                    return true;
                }
            }
        }
        return false;
    }

    /** The first shown web view under the view. */
    static WebView webView(View view) {
        // Only shown web views count, so a hidden page under the same view is passed over.
        if (view instanceof WebView && view.isShown()) {
            return (WebView) view;
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                WebView found = webView(((ViewGroup) view).getChildAt(i));
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }

    /** Taps a link on the page that the web view shows: the page's WebViewClient decides where it goes. */
    @SuppressWarnings("deprecation")
    static void tap(WebView page, String url) {
        // As a real link tap does: when the client does not take the URL, the web view loads it.
        if (!shadowOf(page).getWebViewClient().shouldOverrideUrlLoading(page, url)) {
            page.loadUrl(url);
        }
        // Runs what the client posted to the main looper.
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** The answer of the server stand-in to a GET (e.g. /_state: what it keeps). */
    static String httpGet(String url) {
        try (InputStream in = new java.net.URL(url).openStream()) {
            return new String(in.readAllBytes(), StandardCharsets.UTF_8);
        } catch (IOException e) {
            throw new AssertionError(e);
        }
    }

    static String read(Path path) {
        try {
            return new String(Files.readAllBytes(path), StandardCharsets.UTF_8);
        } catch (IOException e) {
            throw new AssertionError(e);
        }
    }

    static Path path(File dir, String... names) {
        return Paths.get(dir.getPath(), names);
    }
}

package de.teldatix.android.eyeguidecf;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;

import java.util.Collections;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

import app.featureconfig.FeatureConfig;
import app.ui.TutorialOverlay;
import de.teldatix.android.eyeguidecf.activities.EgcfFragmentActivity;

/**
 * The intro (config.plist introUrl, here brought by a content pack) with its consent, interests and password,
 * and the one-time tab highlights (tabbarhighlight_&lt;tab&gt;.html in the web pack).
 */
@RunWith(RobolectricTestRunner.class)
public class StartIntroTest {

    @Before
    public void noPacks() {
        // Starts the test server without its sample pack, so only the packs this test offers reach
        // the update check.
        TestSupport.server(false);
    }

    @After
    public void withdrawPacks() {
        // Background work is finished before the offered packs are deleted, so an update check
        // still running does not read a pack while it is removed.
        StartSupport.withdraw();
    }

    /**
     * The pack's only file is the shipped config.plist with introUrl and any extra plist keys
     * added. Its version is above the shipped content's 20260101000000, so the start installs it.
     */
    private static void offerIntro(String extraKeys) {
        StartSupport.offer("data", "20280101000000", StartSupport.pack(StartSupport.files("config.plist",
                StartSupport.configWith("<key>introUrl</key><string>intro.html</string>" + extraKeys))));
    }

    /**
     * Looked up again on every call, because the shown page changes after taps such as the intro's
     * close link.
     */
    private static WebView page(ActivityController<EgcfFragmentActivity> main) {
        return StartSupport.webView(main.get().findViewById(R.id.content_fragment));
    }

    /**
     * Takes the last "topics" value of the server's /_state. The 10 skipped characters are the
     * searched prefix "topics":", so for ..."topics":"software"} the substring runs from after the
     * opening quote to the next quote and gives software. Returns null when no push registration
     * has sent topics.
     */
    private static String lastPushTopics() {
        String state = StartSupport.httpGet(TestSupport.SERVER + "/_state");
        int at = state.lastIndexOf("\"topics\":\"");
        return at < 0 ? null : state.substring(at + 10, state.indexOf('"', at + 10));
    }

    @Test
    public void theIntroTakesTheInterestsAndTheConsentBeforeTheStartTab() {
        offerIntro("");
        ActivityController<EgcfFragmentActivity> main = TestSupport.start(new Intent(Intent.ACTION_MAIN));
        String screen = TestSupport.describe(main.get());
        assertTrue(screen, page(main).getUrl().contains("intro.html"));
        // The tab labels appear one after the other in the screen description only when the tab
        // bar is shown.
        assertFalse("no tab bar during the intro", screen.contains("Catalogue\n  Search"));

        StartSupport.tap(page(main), "eyeguidecf://intro/checkbox?id=software&checked=true");
        StartSupport.tap(page(main), "eyeguidecf://intro/checkbox?id=hardware&checked=true");
        // Unchecking removes hardware again, so only software is left in the interests.
        StartSupport.tap(page(main), "eyeguidecf://intro/checkbox?id=hardware&checked=false");
        assertEquals(Collections.singleton("software"), FeatureConfig.getInterests());
        StartSupport.tap(page(main), "eyeguidecf://intro/close?action=accept");

        // The default is false, so this passes only if accepting wrote the analytics pref as true.
        assertTrue(EyeGuideCFApp.getInstance().getPrefs().getBoolean("googleAnalyticsEnabled", false));
        screen = TestSupport.describe(main.get());
        assertTrue(screen, screen.contains("ihome.html") && screen.contains("Catalogue\n  Search"));
        // The push registration runs in the background and must reach the server before /_state is
        // read.
        TestSupport.finishBackgroundWork();
        assertEquals("the push registration names the interests", "software", lastPushTopics());
        // After acceptance the intro is no longer needed, so a later start goes straight to the
        // tabs.
        assertFalse(FeatureConfig.needsIntro());
    }

    @Test
    public void aPasswordKeepsTheIntroUntilTheRightOneIsGiven() {
        offerIntro("<key>password</key><string>fair2027</string>");
        ActivityController<EgcfFragmentActivity> main = TestSupport.start(new Intent(Intent.ACTION_MAIN));

        StartSupport.tap(page(main), "eyeguidecf://intro/close?action=reject");
        // The default here is true, so rejecting must write false explicitly.
        assertFalse(EyeGuideCFApp.getInstance().getPrefs().getBoolean("googleAnalyticsEnabled", true));
        assertTrue("the consent alone does not pass the password", page(main).getUrl().contains("intro.html"));

        StartSupport.tap(page(main), "eyeguidecf://intro/close?action=login");
        // The login link asks the page for the typed password by evaluating getPassword(). The
        // test answers through the recorded callback with a JSON string, as a page would return
        // it.
        assertEquals("getPassword();", shadowOf(page(main)).getLastEvaluatedJavascript());
        shadowOf(page(main)).getLastEvaluatedJavascriptCallback().onReceiveValue("\"guess\"");
        // Runs the work that the callback posts, such as showing the error dialog for the wrong
        // password.
        shadowOf(Looper.getMainLooper()).idle();
        assertNotNull(ShadowDialog.getLatestDialog());
        assertTrue(page(main).getUrl().contains("intro.html"));

        StartSupport.tap(page(main), "eyeguidecf://intro/close?action=login");
        // The configured password, quoted as JSON, lets the intro close and the start tab open.
        shadowOf(page(main)).getLastEvaluatedJavascriptCallback().onReceiveValue("\"fair2027\"");
        shadowOf(Looper.getMainLooper()).idle();
        String screen = TestSupport.describe(main.get());
        assertTrue(screen, screen.contains("ihome.html"));
    }

    /**
     * Depth-first search of the view tree. It returns the first TutorialOverlay found, or null
     * when none is attached.
     */
    private static TutorialOverlay overlay(View view) {
        if (view instanceof TutorialOverlay) {
            return (TutorialOverlay) view;
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                TutorialOverlay found = overlay(((ViewGroup) view).getChildAt(i));
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }

    /**
     * A down event and an up event 50 ms later at (10, 10) make a tap. Idling then lets the
     * overlay's step change run before the next assertion.
     */
    private static void touch(View view) {
        long now = SystemClock.uptimeMillis();
        view.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, 10, 10, 0));
        view.dispatchTouchEvent(MotionEvent.obtain(now, now + 50, MotionEvent.ACTION_UP, 10, 10, 0));
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void theTabHighlightsShowOnceStepByStep() {
        // Two highlight pages, catalog and info, make two steps, shown in that order.
        StartSupport.offer("web", "20280101000000", StartSupport.pack(StartSupport.files(
                "en/tabbarhighlight_catalog.html", "<p>All exhibitors from A to Z</p>",
                "en/tabbarhighlight_info.html", "<p>Opening hours and directions</p>")));
        ActivityController<EgcfFragmentActivity> main = TestSupport.start(new Intent(Intent.ACTION_MAIN));

        TutorialOverlay overlay = overlay(main.get().getWindow().getDecorView());
        assertNotNull("the highlights show over the tabs", overlay);
        String screen = TestSupport.describe(main.get());
        assertTrue(screen, screen.contains("tabbarhighlight_catalog.html"));

        touch(overlay);
        screen = TestSupport.describe(main.get());
        assertTrue(screen, screen.contains("tabbarhighlight_info.html"));
        // Each step selects the tab it highlights.
        assertEquals("the step's tab is selected", "INFO", main.get().<android.widget.TabHost>findViewById(R.id.tabhost).getCurrentTabTag());

        touch(overlay);
        assertNull("the last step closes them", overlay(main.get().getWindow().getDecorView()));
        // Closing the last step returns the selection to CATALOG.
        assertEquals("CATALOG", main.get().<android.widget.TabHost>findViewById(R.id.tabhost).getCurrentTabTag());

        // A second main activity in the same app state stands for a later start. Idling lets any
        // overlay it would post get attached before the check.
        ActivityController<EgcfFragmentActivity> again = Robolectric.buildActivity(EgcfFragmentActivity.class,
                new Intent(Intent.ACTION_MAIN)).setup();
        shadowOf(Looper.getMainLooper()).idle();
        assertNull("they show once", overlay(again.get().getWindow().getDecorView()));
    }
}

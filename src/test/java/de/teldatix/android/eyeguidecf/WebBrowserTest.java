/*
 * Exercises the app's web pages under Robolectric. Pages are opened by deep link, their WebViews
 * are finished and tapped through `WebPages` helpers, and results are read from the WebView
 * shadow, the analytics tracker, toasts, dialogs, the server state and the intents the activity
 * starts. One test follows a quick link into the info and feedback pages and the privacy switch
 * for external content. The other taps each kind of outbound link and checks the intent that
 * leaves the app.
 */
package de.teldatix.android.eyeguidecf;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.ComponentName;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.Uri;
import android.webkit.WebView;

import java.nio.file.Files;
import java.nio.file.Paths;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowPackageManager;
import org.robolectric.shadows.ShadowToast;

import org.matomo.sdk.QueryParams;
import org.matomo.sdk.TrackMe;
import org.matomo.sdk.Tracker;

import app.featureconfig.FeatureConfig;
import app.util.AnalyticsTracker;
import app.web.WebFragment;
import app.web.WebPageFragment;
import de.teldatix.android.eyeguidecf.activities.EgcfFragmentActivity;

/**
 * Quick links, info pages and the in-app browser (WebPageFragment, WebFragment, InAppWebViewClient): the
 * feedback link, the external-content choice, and the links that leave the app.
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = WebPages.Scripts.class)
public class WebBrowserTest {

    /** What the analytics tracker (the Matomo stand-in) has tracked. */
    private static java.util.List<TrackMe> tracked() throws ReflectiveOperationException {
        // Reads the private `matomoTracker` field of the analytics singleton by reflection and
        // returns the `TrackMe` events its `Tracker` has recorded. It breaks if that field is
        // renamed or holds another type.
        java.lang.reflect.Field tracker = AnalyticsTracker.class.getDeclaredField("matomoTracker");
        tracker.setAccessible(true);
        return ((Tracker) tracker.get(AnalyticsTracker.getInstance())).getTracked();
    }

    @Test
    public void aQuickLinkIsCountedTheFeedbackIsSentAndExternalContentIsChosen() throws Exception {
        ActivityController<EgcfFragmentActivity> main = WebPages.start(false);
        // Analytics is switched on in the preferences before the tap, so the tap below gets
        // tracked.
        EyeGuideCFApp.getInstance().getPrefs().edit().putBoolean("googleAnalyticsEnabled", true).apply();
        TestSupport.open(main, "eyeguidecf://web/quicklinks.html?isIndex=1&title=Quick%20links");
        WebView quicklinks = WebPages.webView(WebPages.fragment(main, WebPageFragment.class));
        // Finishing the load is what injects the page scripts; `swaptiles` must be among them.
        WebPages.finish(quicklinks);
        assertTrue(WebPages.scripts(quicklinks).contains("javascript: swaptiles();"));
        WebPages.tap(quicklinks, "eyeguidecf://web/index.html?isIndex=1&title=Info");
        // The newest tracked event comes from the tap: category `quicklink_click`, with the link
        // as its action.
        TrackMe counted = tracked().get(tracked().size() - 1);
        assertEquals("quicklink_click", counted.get(QueryParams.EVENT_CATEGORY));
        assertEquals("eyeguidecf://web/index.html?isIndex=1&title=Info", counted.get(QueryParams.EVENT_ACTION));
        WebView info = WebPages.webView(WebPages.fragment(main, WebFragment.class));

        // the feedback page: the visitor's message goes to crashreport_url, a question only when confirmed
        WebPages.tap(info, "eyeguidecf://web/feedback.html?title=Feedback");
        WebView feedback = WebPages.webView(WebPages.fragment(main, WebFragment.class));
        WebPages.finish(feedback);
        // The app handles the feedback link itself (the tap returns true) by evaluating
        // `getFeedback` in the page. The test then answers the callback with the form data as a
        // JSON-quoted string, the way `evaluateJavascript` delivers a result.
        assertTrue(WebPages.tap(feedback, "eyeguidecf://feedback"));
        assertEquals("getFeedback();", shadowOf(feedback).getLastEvaluatedJavascript());
        shadowOf(feedback).getLastEvaluatedJavascriptCallback()
                .onReceiveValue(JSONObject.quote("{\"message\":\"Can I park at hall 3?\",\"topic\":\"Fair\"}"));
        // The dialog joins title and message with a newline; confirming sends the feedback despite
        // the warning.
        assertEquals("Your feedback\nPlease do not ask questions here. Add it anyway?", WebPages.dialog());
        WebPages.press(DialogInterface.BUTTON_POSITIVE);
        TestSupport.waitFor("the feedback sent", () -> "Thank you for your feedback.".equals(ShadowToast.getTextOfLatestToast()));
        // The feedback is the newest crash report on the server. Its subject adds the topic, and
        // its file holds the message text in UTF-8.
        JSONArray reports = WebPages.serverState().getJSONArray("crashReports");
        JSONObject sent = reports.getJSONObject(reports.length() - 1);
        assertEquals("Feedback: Fair", sent.getString("subject"));
        assertEquals("Can I park at hall 3?", new String(Files.readAllBytes(Paths.get(sent.getString("file"))), "UTF-8"));

        // the privacy page sets whether pages may show external content, which every page is then told
        TestSupport.open(main, "eyeguidecf://web/datenschutz.html?title=Privacy");
        WebView privacy = WebPages.webView(WebPages.fragment(main, WebFragment.class));
        // The switch is a link the app consumes. It sets the feature flag at once, and the next
        // finished load injects `externalContentAdd` with the new value.
        assertTrue(WebPages.tap(privacy, "eyeguidecf://externalContent/true"));
        assertTrue(FeatureConfig.isExternalContentEnabled());
        WebPages.finish(privacy);
        assertTrue(WebPages.scripts(privacy).contains("javascript: externalContentAdd(true);"));
        WebPages.tap(privacy, "eyeguidecf://externalContent/false");
        assertFalse(FeatureConfig.isExternalContentEnabled());
    }

    /** The activity that the app started last, and forget the ones before. */
    private static Intent started(ActivityController<EgcfFragmentActivity> main) {
        // Drains the shadow's queue of started intents and returns the last one, or null if there
        // is none.
        Intent last = null;
        for (Intent next; (next = shadowOf(main.get()).getNextStartedActivity()) != null; ) {
            last = next;
        }
        return last;
    }

    @Test
    public void outboundLinksLeaveTheAppTheWayTheirKindNeeds() {
        ShadowPackageManager packages = shadowOf(RuntimeEnvironment.getApplication().getPackageManager());
        ComponentName twitter = new ComponentName("com.twitter.android", "com.twitter.android.StartActivity");
        packages.addActivityIfNotPresent(twitter);
        IntentFilter launcher = new IntentFilter(Intent.ACTION_MAIN);
        launcher.addCategory(Intent.CATEGORY_LAUNCHER);
        packages.addIntentFilterForActivity(twitter, launcher);
        ActivityController<EgcfFragmentActivity> main = WebPages.start(false);
        TestSupport.open(main, "eyeguidecf://web/index.html?isIndex=1&title=Info");
        WebView info = WebPages.webView(WebPages.fragment(main, WebFragment.class));
        // The page URL is kept to build the link to a PDF beside the page.
        String page = shadowOf(info).getLastLoadedUrl();
        WebPages.finish(info);
        // Discards intents started while the page opened, so each later call sees only the intent
        // from the last tap.
        started(main);

        WebPages.tap(info, "tel:+49301234567");
        // `filterEquals` compares action, data, type, class and categories but not extras: a tel
        // link must become a plain VIEW intent.
        assertEquals(new Intent(Intent.ACTION_VIEW, Uri.parse("tel:+49301234567")).filterEquals(started(main)), true);
        WebPages.tap(info, "market://details?id=example.fair.parking");
        assertEquals("market://details?id=example.fair.parking", started(main).getDataString());
        // the app to open is not installed: its page in the store
        WebPages.tap(info, "eyeguidecf://launchapp?id=example.fair.parking");
        assertEquals("market://details?id=example.fair.parking", started(main).getDataString());

        WebPages.tap(info, "mailto:visitors@fair.example?subject=Question");
        // The mailto link first asks through a dialog. After confirming, the started intent wraps
        // in `EXTRA_INTENT` a SEND intent with the address and subject split out of the link.
        WebPages.press(DialogInterface.BUTTON_POSITIVE);
        Intent mail = started(main).getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND, mail.getAction());
        assertEquals("visitors@fair.example", mail.getStringArrayExtra(Intent.EXTRA_EMAIL)[0]);
        assertEquals("Question", mail.getStringExtra(Intent.EXTRA_SUBJECT));

        // A PDF beside the page opens with the PDF MIME type through a content URI that ends in
        // the file name.
        WebPages.tap(info, page.replace("index.html", "hallplan.pdf"));
        Intent pdf = started(main);
        assertEquals("application/pdf", pdf.getType());
        assertTrue(pdf.getDataString(), pdf.getDataString().startsWith("content://") && pdf.getDataString().endsWith("/hallplan.pdf"));

        WebPages.tap(info, "intent://tickets.fair.example/#Intent;scheme=https;package=example.fair.tickets;"
                + "S.browser_fallback_url=https%3A%2F%2Ftickets.fair.example%2F;end");
        // The `intent:` URI is parsed into an intent for the named package, with its host and path
        // turned into an https URL.
        Intent app = started(main);
        assertEquals("example.fair.tickets", app.getPackage());
        assertEquals("https://tickets.fair.example/", app.getDataString());

        // the Twitter app is installed: its links go there; the fair's website opens in the browser
        WebPages.tap(info, "https://twitter.com/fairexample");
        // The package registered at the start has a launcher filter; this link must start a VIEW
        // intent with the URL unchanged.
        assertEquals("https://twitter.com/fairexample", started(main).getDataString());
        // `openurl` decodes its `url` parameter and opens that address.
        WebPages.tap(info, "eyeguidecf://openurl?url=https%3A%2F%2Fwww.fair.example%2F");
        assertEquals("https://www.fair.example/", started(main).getDataString());

        // a link with credential placeholders asks for them, and opens with what the visitor entered
        WebPages.tap(info, "https://library.fair.example/login?user=$(USERNAME)&pass=$(PASSWORD)");
        android.app.Dialog login = org.robolectric.shadows.ShadowDialog.getLatestDialog();
        ((android.widget.EditText) login.findViewById(R.id.password_userInput)).setText("ann");
        ((android.widget.EditText) login.findViewById(R.id.password_passwordInput)).setText("s3cret&x");
        WebPages.press(DialogInterface.BUTTON_POSITIVE);
        assertEquals("https://library.fair.example/login?user=ann&pass=s3cret%26x", started(main).getDataString());
    }
}

/*
 * Robolectric tests of the app's ads: rotating banners on the Info tab, a splash picture opened by
 * a link, and an interstitial with a delayed close button. Each test offers packs through
 * StartSupport before the start, and the packs are withdrawn after each test. Pictures are made in
 * the test at the given pixel sizes. nextStarted() finds the activity that the app asked to start,
 * and the test then builds that activity itself and drives its timers by idling the main looper.
 */
package de.teldatix.android.eyeguidecf;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.view.View;

import java.time.Duration;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import de.teldatix.android.eyeguidecf.activities.EgcfFragmentActivity;
import de.teldatix.android.eyeguidecf.activities.InterstitialActivity;
import de.teldatix.android.eyeguidecf.activities.SplashActivity;
import de.teldatix.android.eyeguidecf.views.BannerView;

/**
 * Banners, splash screens and interstitials. Their pictures come in the ads folder of a pics pack (AdManager); the
 * banners of the Info tab are in the shipped config.plist, the interstitials come with a pack.
 */
@RunWith(RobolectricTestRunner.class)
public class StartAdsTest {

    @Before
    public void freshAdManager() {
        TestSupport.server(false);
    }

    @After
    public void withdrawPacks() {
        // Withdrawn after each test, so the next test starts without these packs.
        StartSupport.withdraw();
    }

    /**
     * Takes started intents from the application's queue until one names this class; all those
     * before it are used up. When the queue runs empty it fails the test.
     */
    private static Intent nextStarted(Class<? extends Activity> type) {
        Intent next;
        while ((next = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity()) != null) {
            if (next.getComponent() != null && next.getComponent().getClassName().equals(type.getName())) {
                return next;
            }
        }
        throw new AssertionError("no " + type.getSimpleName() + " started");
    }

    @Test
    public void theInfoTabShowsRotatingBannersThatOpenTheirDestination() {
        // Two banner pictures, fair and partner, at 1080 by 160, offered as a pics pack before the
        // start.
        StartSupport.offer("pics", "20280101000000", StartSupport.pack(StartSupport.files(
                "ads/banner_fair_1080_a.png", StartSupport.png(1080, 160),
                "ads/banner_partner_1080_a.png", StartSupport.png(1080, 160))));
        ActivityController<EgcfFragmentActivity> main = TestSupport.start(new Intent(Intent.ACTION_MAIN));
        BannerView banner = main.get().findViewById(R.id.bottom_banner);
        // The start tab shows no banner; it only appears on the Info tab.
        assertEquals("no banner on the start tab", View.GONE, banner.getVisibility());

        StartSupport.tapTab(main.get(), "Info");
        assertEquals(View.VISIBLE, banner.getVisibility());
        int first = banner.getCurrentIndex();
        // Eleven seconds cover exactly one rotation step.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(11)); // bannerRotationTime 10
        // With two banners the next index wraps: from 0 it goes to 1, from 1 to 0.
        assertEquals("the banners rotate", (first + 1) % 2, banner.getCurrentIndex());

        // the shown banner opens its own destination: "fair" the exhibitor list, "partner" the partner's web page
        String destination = banner.getCurrentIndex() == 0 ? "Exhibitors" : "https://partner.example/";
        banner.performClick();
        shadowOf(Looper.getMainLooper()).idle();
        String screen = TestSupport.describe(main.get());
        assertTrue(screen, screen.contains(destination));
    }

    @Test
    public void aLinkWithASplashIdShowsTheSplashPictureThatClosesItself() {
        StartSupport.offer("pics", "20280101000000", StartSupport.pack(StartSupport.files(
                "ads/splash_fair_1080_a.png", StartSupport.png(1080, 1920))));
        ActivityController<EgcfFragmentActivity> main = TestSupport.start(new Intent(Intent.ACTION_MAIN));

        // The splashId parameter makes the link start SplashActivity with that id.
        TestSupport.open(main, "eyeguidecf://" + EyeGuideCFApp.getInstance().titleFeedback + "?controllerType=INFO&splashId=fair");

        Intent splashIntent = nextStarted(SplashActivity.class);
        assertEquals("fair", splashIntent.getStringExtra("id"));
        // The splash activity is built from the requested intent, because Robolectric does not
        // start it on its own.
        ActivityController<SplashActivity> splash = Robolectric.buildActivity(SplashActivity.class, splashIntent).setup();
        android.widget.ImageView image = splash.get().findViewById(R.id.imageView);
        assertNotNull("the splash picture is shown", image.getDrawable());
        assertTrue(!splash.get().isFinishing());
        // Five seconds on the main looper cover the splash's display time, after which it finishes
        // itself.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(5));
        assertTrue("it closes after its display time", splash.get().isFinishing());
        assertEquals(Activity.RESULT_OK, shadowOf(splash.get()).getResultCode());
        assertEquals(7, shadowOf(splash.get()).getResultIntent().getIntExtra("status", 0));
    }

    @Test
    public void anInterstitialWithALinkOpensItsDestinationAndShowsItsCloseButtonLate() {
        // The data pack replaces config.plist with one interstitial, its link, a 3 second
        // close-button delay and a close-button location of 90.
        StartSupport.offer("data", "20280101000000", StartSupport.pack(StartSupport.files("config.plist", StartSupport.configWith(
                "<key>interstitialList</key><array><string>promo</string></array>"
                + "<key>interstitialDestinations</key><array><string>eyeguidecf://"
                + "companies?title=Exhibitors</string></array>"
                + "<key>interstitialCloseButtonDelay</key><integer>3</integer>"
                + "<key>interstitialCloseButtonLocation</key><integer>90</integer>"))));
        StartSupport.offer("pics", "20280101000000", StartSupport.pack(StartSupport.files(
                "ads/interstitial_promo_1080_a.png", StartSupport.png(1080, 1920))));
        ActivityController<EgcfFragmentActivity> main = TestSupport.start(new Intent(Intent.ACTION_MAIN));

        Intent request = nextStarted(InterstitialActivity.class);
        assertEquals("promo", request.getStringExtra("id"));
        // Built from the requested intent, so it receives the id that was just asserted.
        ActivityController<InterstitialActivity> ad = Robolectric.buildActivity(InterstitialActivity.class, request).setup();
        View close = ad.get().findViewById(R.id.closeView);
        assertEquals(View.GONE, close.getVisibility());
        // Three seconds match the configured close-button delay.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(3));
        assertEquals("the close button shows after its delay", View.VISIBLE, close.getVisibility());

        // Tapping the picture finishes the interstitial with a result that holds its link.
        ad.get().findViewById(R.id.imageView).performClick();
        assertTrue(ad.get().isFinishing());
        // The two controllers are not linked, so the interstitial's result is passed to the main
        // activity by hand.
        shadowOf(main.get()).receiveResult(request, shadowOf(ad.get()).getResultCode(), shadowOf(ad.get()).getResultIntent());
        // Pausing and resuming lets the main activity act on the result and open the exhibitor
        // list.
        main.pause().resume();
        shadowOf(Looper.getMainLooper()).idle();
        String screen = TestSupport.describe(main.get());
        assertTrue(screen, screen.contains("Exhibitors"));
    }
}

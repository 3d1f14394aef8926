/*
 * Tests the voucher page end to end. The page is reached from the quick links; a request link
 * fetches a voucher from the service, which the page shows through an injected `addBarcode` call
 * and the app keeps in a preference. A later request shows the service's error while the kept
 * voucher stays. A request still running when the visitor leaves must not break the app.
 */
package de.teldatix.android.eyeguidecf;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.webkit.WebView;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowPausedAsyncTask;

import app.web.VoucherFragment;
import app.web.WebPageFragment;
import de.teldatix.android.eyeguidecf.activities.EgcfFragmentActivity;

/** The voucher page (voucher.html, VoucherFragment, PathResolver and the voucher_url service). */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = WebPages.Scripts.class)
public class WebVoucherTest {

    /**
     * Opens the quick links, taps through to the voucher page and finishes its load, so the
     * returned WebView already has its start scripts; each call builds a new page.
     */
    private static WebView openVoucherPage(ActivityController<EgcfFragmentActivity> main) {
        TestSupport.open(main, "eyeguidecf://web/quicklinks.html?isIndex=1&title=Quick%20links");
        WebView quicklinks = WebPages.webView(WebPages.fragment(main, WebPageFragment.class));
        WebPages.tap(quicklinks, "eyeguidecf://web/voucher.html?isIndex=1&title=Voucher");
        WebView page = WebPages.webView(WebPages.fragment(main, VoucherFragment.class));
        WebPages.finish(page);
        return page;
    }

    @Test
    public void theVisitorGetsAVoucherThatStaysOnThePageAndSeesWhyThereIsNoneLeft() throws Exception {
        ActivityController<EgcfFragmentActivity> main = WebPages.start(false);
        WebView page = openVoucherPage(main);
        // A fresh page shows no barcode before the first request.
        assertFalse(WebPages.scripts(page).contains("addBarcode"));

        WebPages.tap(page, "eyeguidecf://voucher/request");
        TestSupport.waitFor("the voucher", () -> WebPages.scripts(page).contains("addBarcode("));
        assertTrue(WebPages.scripts(page).contains("addBarcode('VOUCHER-0001');"));
        assertEquals("VOUCHER-0001", EyeGuideCFApp.getInstance().getStringPref("voucher"));

        // the page shows the stored voucher when it is opened again, without asking the service
        WebView again = openVoucherPage(main);
        TestSupport.waitFor("the stored voucher", () -> WebPages.scripts(again).contains("addBarcode("));
        assertTrue(WebPages.scripts(again).contains("addBarcode('VOUCHER-0001');"));
        JSONObject visitor = WebPages.serverState().getJSONObject("visitor");
        // The service was asked only once: reopening the page used the stored preference.
        assertEquals(1, visitor.getJSONArray("vouchers").length());

        // the service has none left: its message is shown, the stored voucher stays
        WebPages.post(TestSupport.SERVER + "/_vouchers?left=0");
        WebPages.tap(again, "eyeguidecf://voucher/request");
        TestSupport.waitFor("the error", () -> WebPages.scripts(again).contains("showError("));
        assertEquals("Error\nAll vouchers are given away.", WebPages.dialog());
        assertTrue(WebPages.scripts(again).contains("showError('All vouchers are given away.');"));
        assertEquals("VOUCHER-0001", EyeGuideCFApp.getInstance().getStringPref("voucher"));

        // the visitor leaves the page before the service answers, and the answer is an error: the app goes on
        EyeGuideCFApp.getInstance().getUrlConfig().load("<plist><dict><key>voucher_url</key><string>"
                + TestSupport.SERVER + "/no-voucher-service</string></dict></plist>", false);
        List<Runnable> held = new ArrayList<>();
        // Background tasks are collected instead of run, so the answer can arrive only after the
        // back press; afterwards the executor is reset and the held tasks run.
        ShadowPausedAsyncTask.overrideExecutor(held::add);
        WebPages.tap(again, "eyeguidecf://voucher/request");
        MatchmakingSupport.back(main);
        ShadowPausedAsyncTask.overrideExecutor(null);
        held.forEach(Runnable::run);
        TestSupport.finishBackgroundWork();
        // The page left behind must still be attached, so the late error did not tear down the
        // screen.
        assertFalse(WebPages.fragment(main, WebPageFragment.class).isDetached());
    }
}

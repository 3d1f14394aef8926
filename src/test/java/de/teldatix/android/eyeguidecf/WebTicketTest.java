package de.teldatix.android.eyeguidecf;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.webkit.WebView;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.json.JSONArray;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowActivity;

import app.ticket.TicketStore;
import app.web.FavoritesFragment;
import app.web.OAuthWebFragment;
import de.teldatix.android.eyeguidecf.activities.EgcfFragmentActivity;

/** The ticket wallet of the favourites page (favorites.html, FavoritesFragment, TicketStore). */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = WebPages.Scripts.class)
public class WebTicketTest {

    /**
     * Matches the app's setTicket call when its first argument is empty: group 1 is the header,
     * group 2 a Base64 PNG of the QR code, group 3 the shown code text and group 4 a number.
     */
    private static final Pattern SET_TICKET = Pattern.compile("setTicket\\('','([^']*)','([^']*)','([^']*)',(\\d+)\\);");

    /**
     * Opens the page through its link and finishes it, so the client's onPageFinished runs and the
     * page's scripts are in place before any tap.
     */
    private static WebView openFavourites(ActivityController<EgcfFragmentActivity> main) {
        TestSupport.open(main, "eyeguidecf://web/favorites.html?isIndex=1&title=Favourites");
        WebView page = WebPages.webView(WebPages.fragment(main, FavoritesFragment.class));
        WebPages.finish(page);
        return page;
    }

    @Test
    public void theTicketShopLoginPutsTheVisitorsTicketIntoTheWallet() throws Exception {
        // The same start as WebPages.start(false), but no ANDROID_ID is put on the device.
        TestSupport.server(false);
        ActivityController<EgcfFragmentActivity> main = TestSupport.start(new Intent(Intent.ACTION_MAIN));
        WebView favourites = openFavourites(main);
        // Only the scripts after this length count, so output from the start's background work
        // cannot satisfy the check.
        int shown = WebPages.scripts(favourites).length();
        WebPages.tap(favourites, "eyeguidecf://ticket/show");
        // (the page's counts may come in between: the start's background work)
        assertTrue(WebPages.scripts(favourites).substring(shown).contains("showTicketHint();"));

        // the ticket shop's login page, as the web view loads it; the visitor signs in
        WebPages.tap(favourites, "eyeguidecf://ticket/login?type=mm_openid");
        WebView login = WebPages.webView(WebPages.fragment(main, OAuthWebFragment.class));
        // Robolectric's web view loads nothing, so the login page is fetched by HTTP GET from the
        // URL the app asked it to load.
        String loginPage = WebPages.get(shadowOf(login).getLastLoadedUrl());
        Matcher signIn = Pattern.compile("id=\"signin\" href=\"([^\"]*)\"").matcher(loginPage);
        assertTrue(loginPage, signIn.find());
        // The href is HTML-escaped; "&amp;" becomes "&" so the app's client sees the real query,
        // and true means the app took the link.
        assertTrue(WebPages.tap(login, signIn.group(1).replace("&amp;", "&")));

        // back on the favourites page, which fetched the ticket of the login and shows it
        TestSupport.waitFor("the ticket", TicketStore::hasStoredTickets);
        // Looked up again because fragment returns the newest FavoritesFragment, the one shown
        // after the login, which is finished so its scripts run.
        WebView wallet = WebPages.webView(WebPages.fragment(main, FavoritesFragment.class));
        WebPages.finish(wallet);
        TestSupport.waitFor("the ticket on the page", () -> WebPages.scripts(wallet).contains("toggleTicket();"));
        Matcher ticket = SET_TICKET.matcher(WebPages.scripts(wallet));
        assertTrue(WebPages.scripts(wallet), ticket.find());
        assertEquals("Day ticket 9 June 2027", ticket.group(1));
        // For example, a shown text "2027 0609 X" gives the code "X", which the QR must encode as
        // "EGCF-TICKET-X" and the server must have recorded as the first ticket request.
        String code = ticket.group(3).replace("2027 0609 ", "");
        assertEquals("EGCF-TICKET-" + code, WebPages.decodeQr(android.util.Base64.decode(ticket.group(2), 0)));
        assertEquals(code, WebPages.serverState().getJSONObject("visitor").getJSONArray("ticketRequests")
                .getJSONObject(0).getString("code"));
        assertEquals("Ann", storedTickets().getJSONObject(0).getString("firstName"));

        // the visitor removes it again
        WebPages.tap(wallet, "eyeguidecf://ticket/delete?id=0");
        // Confirms the removal dialog.
        WebPages.press(DialogInterface.BUTTON_POSITIVE);
        assertFalse(TicketStore.hasStoredTickets());
        assertTrue(WebPages.scripts(wallet).contains("toggleTicket();"));
    }

    /** The visitor picks a file in the document picker that the import link opens. */
    private static void pickFile(ActivityController<EgcfFragmentActivity> main, String name, String content) throws Exception {
        ShadowActivity activity = shadowOf(main.get());
        // Takes the picker intent the import tap started; each call therefore needs its own import
        // tap first.
        ShadowActivity.IntentForResult picker = activity.getNextStartedActivityForResult();
        assertEquals(Intent.ACTION_OPEN_DOCUMENT, picker.intent.getAction());
        File file = new File(main.get().getCacheDir(), name);
        Files.write(file.toPath(), content.getBytes(StandardCharsets.UTF_8));
        activity.receiveResult(picker.intent, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(file)));
    }

    @Test
    public void importsATicketFileAndRejectsAFileWithoutTickets() throws Exception {
        TestSupport.server(false);
        ActivityController<EgcfFragmentActivity> main = TestSupport.start(new Intent(Intent.ACTION_MAIN));
        WebView favourites = openFavourites(main);

        WebPages.tap(favourites, "eyeguidecf://ticket/import");
        pickFile(main, "tickets.json", "[{\"ticketHeader\":\"Day ticket\",\"qrcodeValue\":\"DAY-1\"},"
                + "{\"ticketHeader\":\"Day ticket\",\"qrcodeValue\":\"DAY-2\"}]");
        // Both conditions are needed: the count is read from the stored preference, which is only
        // parsed once a ticket is stored.
        TestSupport.waitFor("two tickets in the wallet", () -> TicketStore.hasStoredTickets() && storedTickets().length() == 2);
        // a press ticket is added to the two, and only once when its file is imported again
        for (int i = 0; i < 2; i++) {
            int shown = WebPages.scripts(favourites).length();
            WebPages.tap(favourites, "eyeguidecf://ticket/import");
            pickFile(main, "ticket.json", "{\"ticketHeader\":\"Press pass\",\"firstName\":\"Bo\",\"qrcodeValue\":\"PRESS-7\","
                    + "\"barcodeDisplayString\":\"7\"}");
            TestSupport.waitFor("the imported ticket on the page", () -> WebPages.scripts(favourites).substring(shown).contains("showTicket();")
                    && WebPages.scripts(favourites).substring(shown).contains("setTicket('','Press pass',"));
            // Still three after the second round: the repeated file adds nothing.
            assertEquals(3, storedTickets().length());
            assertEquals("PRESS-7", storedTickets().getJSONObject(2).getString("qrcodeValue"));
        }

        WebPages.tap(favourites, "eyeguidecf://ticket/import");
        pickFile(main, "notes.json", "[]");
        // The import runs in the background, so the test waits for the error dialog to appear.
        TestSupport.waitFor("the error", () -> !WebPages.dialog().isEmpty());
        assertEquals("Error\nno tickets in notes.json", WebPages.dialog());
        assertEquals(3, storedTickets().length());
    }

    /**
     * Parses the stored wallet; a JSON error becomes an AssertionError, so the method also fits
     * inside waitFor lambdas.
     */
    private static JSONArray storedTickets() {
        try {
            return new JSONArray(EyeGuideCFApp.getInstance().getKeyedStringPref("tickets"));
        } catch (org.json.JSONException e) {
            throw new AssertionError(e);
        }
    }
}

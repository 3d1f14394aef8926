package de.teldatix.android.eyeguidecf;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.net.Uri;
import android.webkit.WebView;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowToast;

import app.company.Company;
import app.oauth.SyncManager;
import app.web.FavoritesFragment;
import app.web.OAuthLoginFragment;
import app.web.OAuthWebFragment;
import app.web.RedirectFragment;
import de.teldatix.android.eyeguidecf.activities.EgcfFragmentActivity;

/**
 * The OAuth login pages. The favourites sync login (OAuthLoginFragment: code, token, sync with the token), the
 * ticket shop login (OAuthWebFragment, back to the page that asked with the callback: OAuthCallbackFragment) and the
 * redirect page (RedirectFragment). The login page is the server stand-in's; the test follows its links.
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = WebPages.Scripts.class)
public class WebLoginTest {

    /** The href of a link of the login page that the web view loaded (id signin or cancel). */
    private static String link(WebView loginView, String id) {
        // The web view holds no content, so the page is fetched again from the address it last
        // loaded.
        String page = WebPages.get(shadowOf(loginView).getLastLoadedUrl());
        Matcher m = Pattern.compile("id=\"" + id + "\" href=\"([^\"]*)\"").matcher(page);
        assertTrue(page, m.find());
        // The page's HTML escapes & in hrefs as &amp;; it is unescaped so the query parameters
        // separate again.
        return m.group(1).replace("&amp;", "&");
    }

    @Test
    public void theSyncLoginExchangesTheCodeForATokenAndSyncsTheFavouritesWithIt() throws Exception {
        ActivityController<EgcfFragmentActivity> main = WebPages.start(true);
        // A favourite set before the login gives the sync something to upload; it is checked under
        // Exhibitors below.
        SyncManager.getInstance().setState("F1", Company.class, "Acme Software GmbH");
        TestSupport.open(main, "eyeguidecf://web/favorites.html?isIndex=1&title=Favourites");
        WebView favourites = WebPages.webView(WebPages.fragment(main, FavoritesFragment.class));
        WebPages.finish(favourites);
        WebPages.tap(favourites, "eyeguidecf://favsync?title=Sync");

        WebView login = WebPages.webView(WebPages.fragment(main, OAuthLoginFragment.class));
        assertTrue(WebPages.tap(login, link(login, "signin")));
        // The code-for-token exchange and the sync run in the background; their end shows as this
        // toast.
        TestSupport.waitFor("the login to end", () -> "Login successful.".equals(ShadowToast.getTextOfLatestToast()));
        // The server keeps the synced favourites under "login:" plus the account's name.
        JSONObject account = WebPages.serverState().getJSONObject("sync").getJSONObject("login:ann.visitor@example.com");
        assertTrue(account.toString(), account.getJSONObject("Exhibitors").has("F1"));
    }

    @Test
    public void aLoginAnswerMustCarryTheStateAndItsErrorIsShown() throws Exception {
        ActivityController<EgcfFragmentActivity> main = WebPages.start(false);
        TestSupport.open(main, "eyeguidecf://web/favorites.html?isIndex=1&title=Favourites");
        WebView favourites = WebPages.webView(WebPages.fragment(main, FavoritesFragment.class));
        WebPages.finish(favourites);
        // The count before the login, so the check below proves that no ticket request was made.
        int ticketRequests = WebPages.serverState().getJSONObject("visitor").getJSONArray("ticketRequests").length();
        WebPages.tap(favourites, "eyeguidecf://ticket/login?type=mm_openid");
        OAuthWebFragment loginPage = WebPages.fragment(main, OAuthWebFragment.class);
        WebView login = WebPages.webView(loginPage);

        // an answer with another state is not taken: the login page stays
        String signIn = link(login, "signin");
        // Only the state is swapped for one the app did not send. The app still takes the link
        // (true) but must not end the login.
        assertTrue(WebPages.tap(login, signIn.replaceFirst("state=[0-9a-f]+", "state=0000")));
        // Identity, not equality: the same fragment is still on top, so no new page was opened.
        assertTrue(WebPages.fragment(main, OAuthWebFragment.class) == loginPage);

        // the visitor cancels: the page that asked shows the login's error and fetches no ticket
        WebPages.tap(login, link(login, "cancel"));
        // Asserts that the favourites page is on top again after the cancel.
        WebPages.fragment(main, FavoritesFragment.class);
        TestSupport.waitFor("the error", () -> !WebPages.dialog().isEmpty());
        // dialog() joins the title and the message with a newline; the message quotes the error
        // text of the login.
        assertEquals("Error\nThe ticket could not be read.\n\n \"The visitor cancelled the login.\"", WebPages.dialog());
        assertEquals(ticketRequests, WebPages.serverState().getJSONObject("visitor").getJSONArray("ticketRequests").length());

        // a page opened to come back: the redirect page returns when it reaches its own address
        String page = TestSupport.SERVER + "/vote?lecture=V1";
        // Both addresses are encoded so that their own ? and & stay inside the url and return
        // values.
        TestSupport.open(main, "eyeguidecf://redirect?url=" + Uri.encode(page) + "&return="
                + Uri.encode("eyeguidecf://web/favorites.html?isIndex=1&title=Favourites"));
        WebView redirect = WebPages.webView(WebPages.fragment(main, RedirectFragment.class));
        assertEquals(page, shadowOf(redirect).getLastLoadedUrl());
        // A different address of the same server is not taken: it loads in the redirect's web
        // view.
        assertFalse(WebPages.tap(redirect, TestSupport.SERVER + "/rss"));
        // The page's own address with one more parameter counts as reached. The full URL goes back
        // to the return page as its callback parameter.
        assertTrue(WebPages.tap(redirect, page + "&voted=1"));
        assertEquals(page + "&voted=1", WebPages.fragment(main, FavoritesFragment.class).getUri().getQueryParameter("callback"));
    }
}

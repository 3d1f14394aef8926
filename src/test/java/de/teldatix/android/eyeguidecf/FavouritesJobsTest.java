package de.teldatix.android.eyeguidecf;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.database.Cursor;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.ListView;
import android.widget.RadioGroup;
import android.widget.TabWidget;
import android.widget.TextView;

import androidx.appcompat.widget.Toolbar;

import java.util.ArrayList;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

import app.db.Database;
import de.teldatix.android.eyeguidecf.activities.EgcfFragmentActivity;

/** Group D: favourites and their lists, the "my fair" hub, notes, export, sync, contacts from badges, books by ISBN. */
@RunWith(RobolectricTestRunner.class)
public class FavouritesJobsTest {

    /**
     * The program's singletons outlive a test in this JVM (a device starts a new process): SyncManager's cache of the
     * favourite states would carry the states of the last test over.
     */
    @Before
    public void newProcess() throws ReflectiveOperationException {
        java.lang.reflect.Field instance = app.oauth.SyncManager.class.getDeclaredField("instance");
        instance.setAccessible(true);
        instance.set(null, null);
    }

    /** Job 17 and 18: a flag tapped in the exhibitor list is a favourite on its list, on the hub page and on the tab. */
    @Test
    public void favouritesMarkedInTheListShowOnTheirListTheHubAndTheTabBadge() {
        ActivityController<EgcfFragmentActivity> main = TestSupport.startWithContent();
        TestSupport.open(main, "eyeguidecf://companies?title=Exhibitors");
        tapFlag(main, "Bolt Devices Ltd");
        assertEquals("F2:4", rows("SELECT ENTITY_ID || ':' || STATE FROM FAVOURITE_DB.FAVOURITES WHERE ENTITY_TYPE = 'company'"));
        assertEquals("1", badge(main, "Favourites"));

        tab(main, "Favourites").performClick();
        idle();
        WebView hub = pageFinished(main);
        assertTrue(shadowOf(hub).getLastEvaluatedJavascript(),
                shadowOf(hub).getLastEvaluatedJavascript().contains("setFavCount('company','1','1')"));

        click(main, hub, "eyeguidecf://favorites?type=companies&title=Exhibitors");
        assertEquals(List.of("Bolt Devices Ltd"), titles(main));

        // the next tap marks it done: still listed, no longer counted on the tab
        tapFlag(main, "Bolt Devices Ltd");
        assertEquals("F2:8", rows("SELECT ENTITY_ID || ':' || STATE FROM FAVOURITE_DB.FAVOURITES WHERE ENTITY_TYPE = 'company'"));
        assertEquals("", badge(main, "Favourites"));

        // a page of the in-app browser is kept as a bookmark and listed with the bookmarks
        TestSupport.open(main, "eyeguidecf://web/datenschutz.html?title=Privacy");
        menu(main, R.id.action_bookmark);
        TestSupport.open(main, "eyeguidecf://favorites?type=bookmarks&title=Bookmarks");
        assertEquals(List.of("Privacy"), titles(main));
    }

    /** Job 17: with the manual order chosen in the settings, the favourites are dragged into a new order, which is kept. */
    @Test
    public void favouritesAreReorderedByHand() {
        ActivityController<EgcfFragmentActivity> main = TestSupport.startWithContent();
        TestSupport.open(main, "eyeguidecf://companies?title=Exhibitors");
        tapFlag(main, "Acme Software GmbH");
        tapFlag(main, "Bolt Devices Ltd");
        tapFlag(main, "Cirrus Consulting AG");
        TestSupport.open(main, "eyeguidecf://favorites?type=companies&title=Exhibitors");
        titles(main);
        menu(main, 2131296450); // the list's settings
        RadioGroup order = (RadioGroup) ((ViewGroup) main.get().findViewById(R.id.companyGroup)).getChildAt(1);
        order.findViewWithTag("2").performClick(); // manual
        idle();

        TestSupport.open(main, "eyeguidecf://favorites?type=companies&title=Exhibitors");
        assertEquals(List.of("Acme Software GmbH", "Bolt Devices Ltd", "Cirrus Consulting AG"), titles(main));
        menu(main, R.id.menu_search_quicksearch);
        ListView list = main.get().findViewById(R.id.search_content_list);
        drag(list, row(list, "Cirrus Consulting AG"), row(list, "Acme Software GmbH"));
        menu(main, R.id.menu_search_quicksearch);
        assertEquals("F3,F1,F2", rows("SELECT ENTITY_ID FROM FAVOURITE_DB.FAVOURITES ORDER BY S_ORDER"));

        TestSupport.open(main, "eyeguidecf://favorites?type=companies&title=Exhibitors");
        assertEquals(List.of("Cirrus Consulting AG", "Acme Software GmbH", "Bolt Devices Ltd"), titles(main));
    }

    // ------------------------------------------------------------------------------------------------------------
    // the screen

    static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** The titles of the rows the list shows (its entries that are not section headers), once it has loaded. */
    static List<String> titles(ActivityController<EgcfFragmentActivity> main) {
        ListView list = main.get().findViewById(R.id.search_content_list);
        TestSupport.waitFor("the list", () -> list.getAdapter() != null);
        List<String> titles = new ArrayList<>();
        for (int i = 0; list.getAdapter() != null && i < list.getAdapter().getCount(); i++) {
            Object item = list.getAdapter().getItem(i);
            if (!(item instanceof app.model.LocalItem)) {
                titles.add(((app.model.Item) item).getTitle());
            }
        }
        return titles;
    }

    /** The list row that shows the title. */
    static View row(ListView list, String title) {
        TestSupport.waitFor("the rows", () -> list.getChildCount() > 0);
        for (int i = 0; i < list.getChildCount(); i++) {
            if (texts(list.getChildAt(i)).contains(title)) {
                return list.getChildAt(i);
            }
        }
        throw new AssertionError("no row " + title);
    }

    static String texts(View view) {
        if (view instanceof TextView) {
            return ((TextView) view).getText().toString();
        }
        StringBuilder out = new StringBuilder();
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                out.append(texts(((ViewGroup) view).getChildAt(i))).append('\n');
            }
        }
        return out.toString();
    }

    /** Taps the flag of the row with the title in the list that is shown. */
    static void tapFlag(ActivityController<EgcfFragmentActivity> main, String title) {
        titles(main);
        row(main.get().findViewById(R.id.search_content_list), title)
                .findViewById(R.id.static_ui_element_listitem_mode_image).performClick();
        idle();
    }

    /** Drags a row by its handle and lets it go over another row. */
    static void drag(ListView list, View row, View target) {
        View handle = row.findViewById(R.id.static_ui_element_listitem_mode_image);
        float x = row.getLeft() + handle.getLeft() + handle.getWidth() / 2f;
        float y = row.getTop() + handle.getTop() + handle.getHeight() / 2f;
        float targetY = target.getTop() + target.getHeight() / 2f;
        long t = SystemClock.uptimeMillis();
        list.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, x, y, 0));
        list.dispatchTouchEvent(MotionEvent.obtain(t, t + 100, MotionEvent.ACTION_MOVE, x, targetY, 0));
        list.dispatchTouchEvent(MotionEvent.obtain(t, t + 200, MotionEvent.ACTION_UP, x, targetY, 0));
        idle();
    }

    /** Chooses the item of the toolbar's menu. */
    static void menu(ActivityController<EgcfFragmentActivity> main, int itemId) {
        Toolbar toolbar = main.get().findViewById(R.id.main_toolbar);
        assertTrue("no menu item " + itemId, toolbar.getMenu().findItem(itemId) != null && toolbar.getMenu().findItem(itemId).isVisible());
        toolbar.getMenu().performIdentifierAction(itemId, 0);
        idle();
    }

    static View tab(ActivityController<EgcfFragmentActivity> main, String label) {
        TabWidget tabs = main.get().findViewById(android.R.id.tabs);
        for (int i = 0; i < tabs.getChildCount(); i++) {
            TextView text = tabs.getChildAt(i).findViewById(R.id.tab_text);
            if (label.contentEquals(text.getText())) {
                return tabs.getChildAt(i);
            }
        }
        throw new AssertionError("no tab " + label);
    }

    /** The number the tab's badge shows, "" when it shows none. */
    static String badge(ActivityController<EgcfFragmentActivity> main, String label) {
        idle();
        TextView badge = tab(main, label).findViewById(R.id.tab_badge);
        return badge.getVisibility() == View.VISIBLE ? badge.getText().toString() : "";
    }

    /** The web view of the main pane, once its page has loaded: Robolectric loads nothing, so the test says it has. */
    static WebView pageFinished(ActivityController<EgcfFragmentActivity> main) {
        WebView[] web = new WebView[1];
        TestSupport.waitFor("the page", () -> (web[0] = webView(main.get().findViewById(R.id.content_fragment))) != null
                && shadowOf(web[0]).getLastLoadedUrl() != null);
        shadowOf(web[0]).getWebViewClient().onPageFinished(web[0], shadowOf(web[0]).getLastLoadedUrl());
        TestSupport.waitFor("the page's script", () -> shadowOf(web[0]).getLastEvaluatedJavascript() != null);
        return web[0];
    }

    /** Follows a link of the page as the web view does when it is tapped. */
    static void click(ActivityController<EgcfFragmentActivity> main, WebView web, String link) {
        shadowOf(web).getWebViewClient().shouldOverrideUrlLoading(web, link);
        idle();
    }

    static WebView webView(View view) {
        if (view instanceof WebView) {
            return (WebView) view;
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                WebView web = webView(((ViewGroup) view).getChildAt(i));
                if (web != null) {
                    return web;
                }
            }
        }
        return null;
    }

    // ------------------------------------------------------------------------------------------------------------
    // what is stored

    /** The first column of the rows, comma-separated. */
    static String rows(String sql) {
        StringBuilder out = new StringBuilder();
        try (Cursor cursor = Database.getInstance().rawQuery(sql, null)) {
            while (cursor.moveToNext()) {
                out.append(out.length() > 0 ? "," : "").append(cursor.getString(0));
            }
        }
        return out.toString();
    }
}

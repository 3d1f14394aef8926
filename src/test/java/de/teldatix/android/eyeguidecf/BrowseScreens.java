/*
 * Static helpers that drive the running activity the way a visitor would in the browse tests.
 * find() walks the view tree depth-first and returns the first shown view of a type, and the link,
 * tab and list actions all build on it. Every action ends with TestSupport.settle(), so the next
 * lookup sees the screen the action led to. list() waits until a shown list has rows, and rows()
 * and tap() both start from it. Failures are reported through JUnit assertions, and their messages
 * carry what was found.
 */
package de.teldatix.android.eyeguidecf;

import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.net.Uri;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.robolectric.android.controller.ActivityController;

import de.teldatix.android.eyeguidecf.activities.EgcfFragmentActivity;

/** What the browse tests do as a visitor: follow a link of a tab's page, read the rows of the list shown, tap a row. */
final class BrowseScreens {
    /**
     * No instances; every member is static.
     */
    private BrowseScreens() {
    }

    /** Clicks the link with this text on the page the shown web view has loaded (the CATALOG tab's ihome.html). */
    static void clickLink(ActivityController<EgcfFragmentActivity> main, String text) {
        WebView web = find(main.get().getWindow().getDecorView(), WebView.class);
        assertNotNull("no web page shown", web);
        // The HTML is read from disk at the path of the last loaded URL, so only pages loaded from
        // files can be searched; an unreadable path ends the test through the AssertionError
        // below.
        String page = shadowOf(web).getLastLoadedUrl();
        String html;
        try {
            html = new String(Files.readAllBytes(Paths.get(Uri.parse(page).getPath())), StandardCharsets.UTF_8);
        } catch (java.io.IOException e) {
            throw new AssertionError(e);
        }
        // The anchor must be written exactly as <a href="..."> followed by the link text and then
        // '<'; Pattern.quote keeps the text literal. Example: for text "Fairs", <a
        // href="x.html?a=1&amp;b=2">Fairs</a> matches, with group 1 = x.html?a=1&amp;b=2.
        Matcher link = Pattern.compile("<a href=\"([^\"]+)\">" + Pattern.quote(text) + "[<]").matcher(html);
        assertTrue("no link " + text + " on " + page, link.find());
        // The href comes from the HTML source, so the entity is undone: x.html?a=1&amp;b=2 becomes
        // x.html?a=1&b=2.
        String href = link.group(1).replace("&amp;", "&");
        // Hands the link to the app's WebViewClient as a tap would; the assertion requires the
        // client to take the link over (true) instead of letting the web view load it.
        assertTrue(shadowOf(web).getWebViewClient().shouldOverrideUrlLoading(web, href));
        TestSupport.settle();
    }

    /** Taps the tab of this type (HomeEntry.EntryType: CATALOG, SEARCH, QRSCANNER...) in the tab bar. */
    static void tab(ActivityController<EgcfFragmentActivity> main, String type) {
        android.widget.TabWidget tabs = main.get().findViewById(android.R.id.tabs);
        for (int i = 0; i < tabs.getTabCount(); i++) {
            View tab = tabs.getChildTabViewAt(i);
            // Tags are compared as strings, so a tab with a null tag reads "null" and matches no
            // type.
            if (type.equals(String.valueOf(tab.getTag()))) {
                tab.performClick();
                TestSupport.settle();
                return;
            }
        }
        fail("no tab " + type);
    }

    /** The list shown in the content pane, once it has rows. */
    static ListView list(ActivityController<EgcfFragmentActivity> main) {
        // A one-element array lets the lambda hand out the list it found, because captured locals
        // must be effectively final.
        ListView[] shown = new ListView[1];
        TestSupport.waitFor("a list with rows", () -> {
            shown[0] = find(main.get().getWindow().getDecorView(), ListView.class);
            // A list whose adapter is missing or empty keeps the wait going.
            return shown[0] != null && shown[0].getAdapter() != null && shown[0].getAdapter().getCount() > 0;
        });
        return shown[0];
    }

    /** The rows of the list shown: the texts of each row joined with " | ". */
    static List<String> rows(ActivityController<EgcfFragmentActivity> main) {
        ListView list = list(main);
        ListAdapter adapter = list.getAdapter();
        List<String> rows = new ArrayList<>();
        for (int i = 0; i < adapter.getCount(); i++) {
            // Passing a null convertView builds a fresh row view for each position, so every row
            // is read, not only those laid out on screen.
            rows.add(texts(adapter.getView(i, null, list)));
        }
        return rows;
    }

    /** Taps the first row whose texts contain this text. */
    static void tap(ActivityController<EgcfFragmentActivity> main, String text) {
        ListView list = list(main);
        ListAdapter adapter = list.getAdapter();
        for (int i = 0; i < adapter.getCount(); i++) {
            View row = adapter.getView(i, null, list);
            if (texts(row).contains(text)) {
                // Sends the freshly built row, its position and its adapter id to the list's item
                // click listener.
                list.performItemClick(row, i, adapter.getItemId(i));
                TestSupport.settle();
                return;
            }
        }
        // The message lists every row, so a missing text shows what was there instead.
        fail("no row " + text + " in " + rows(main));
    }

    /** The fragment shown in the pane of this type, with the link it was opened with. */
    static <T extends Fragment> T shown(ActivityController<EgcfFragmentActivity> main, Class<T> type) {
        for (Fragment fragment : main.get().getSupportFragmentManager().getFragments()) {
            // Among several fragments of the type, only a resumed one counts; the first in
            // getFragments() order wins.
            if (type.isInstance(fragment) && fragment.isResumed()) {
                return type.cast(fragment);
            }
        }
        fail(type.getSimpleName() + " not shown: " + main.get().getSupportFragmentManager().getFragments());
        // Never reached, since fail throws; the return satisfies the compiler.
        return null;
    }

    static Uri uriOf(Fragment fragment) {
        // The fragment's link is its "uri" argument, parsed so tests can read its query
        // parameters.
        return Uri.parse(fragment.getArguments().getString("uri"));
    }

    /**
     * Joins the visible texts of the view and its descendants in depth-first order: children with
     * texts "A" and "  B " give "A | B".
     */
    static String texts(View view) {
        StringBuilder out = new StringBuilder();
        collect(view, out);
        return out.toString();
    }

    private static void collect(View view, StringBuilder out) {
        // Uses the view's own visibility rather than isShown, because rows built by getView are
        // not attached to a window, and isShown would return false for them; a hidden view drops
        // its whole subtree.
        if (view.getVisibility() != View.VISIBLE) {
            return;
        }
        if (view instanceof TextView) {
            CharSequence text = ((TextView) view).getText();
            // Blank texts are skipped so they add no empty " | " entries.
            if (text != null && text.toString().trim().length() > 0) {
                out.append(out.length() > 0 ? " | " : "").append(text.toString().trim());
            }
        } else if (view instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++) {
                collect(group.getChildAt(i), out);
            }
        }
    }

    static <T extends View> T find(View view, Class<T> type) {
        // isShown requires the view and all its ancestors to be visible, so lists or web views in
        // hidden panes are never returned.
        if (!view.isShown()) {
            return null;
        }
        // A view of the type is returned without searching inside it.
        if (type.isInstance(view)) {
            return type.cast(view);
        }
        if (view instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++) {
                T found = find(group.getChildAt(i), type);
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }
}

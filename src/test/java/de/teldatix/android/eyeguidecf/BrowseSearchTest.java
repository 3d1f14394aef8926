/*
 * Two tests of search, each starting from the content loaded by TestSupport.startWithContent. The
 * first types a prefix into the search tab's field and waits for the suggested words. It then taps
 * one word, checks the term that the result page carries and the hits grouped by kind, and follows
 * one hit to its exhibitor. The second opens a search link that has no hits and checks the message
 * shown. It then types a new term into the result page's own field to search again.
 */
package de.teldatix.android.eyeguidecf;

import static de.teldatix.android.eyeguidecf.BrowseScreens.rows;
import static de.teldatix.android.eyeguidecf.TestSupport.settle;
import static de.teldatix.android.eyeguidecf.BrowseScreens.shown;
import static de.teldatix.android.eyeguidecf.BrowseScreens.tab;
import static de.teldatix.android.eyeguidecf.BrowseScreens.tap;
import static de.teldatix.android.eyeguidecf.BrowseScreens.uriOf;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.TextView;

import java.util.Arrays;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

import app.company2.CompanyDetailFragment;
import app.search.SearchFragment;
import app.search.SearchResultFragment;
import de.teldatix.android.eyeguidecf.activities.EgcfFragmentActivity;

/** The search tab offers words of the word list, a word lists the hits of every kind, a hit opens its entry. */
@RunWith(RobolectricTestRunner.class)
public class BrowseSearchTest {

    @Test
    public void searchTabOffersWordsAndListsTheHitsByKind() {
        ActivityController<EgcfFragmentActivity> main = TestSupport.startWithContent();
        tab(main, "SEARCH");
        EditText field = shown(main, SearchFragment.class).getView().findViewById(R.id.search_field);
        // Setting the text is enough to ask for suggestions; no key is pressed.
        field.setText("er");
        TestSupport.waitFor("the words", () -> {
            // settle() runs inside the wait because the suggestions arrive after background work.
            settle();
            return BrowseScreens.find(main.get().getWindow().getDecorView(), android.widget.ListView.class).getCount() > 0;
        });
        // An exact, ordered comparison, so an extra or reordered suggestion fails the test.
        assertEquals(Arrays.asList("ERP (5)", "Erfurt"), rows(main));

        tap(main, "ERP");
        SearchResultFragment results = shown(main, SearchResultFragment.class);
        // The tapped word becomes the searchStr parameter of the result page's link.
        assertEquals("ERP", uriOf(results).getQueryParameter("searchStr"));
        List<String> hits = rows(main);
        // containsAll checks that each kind's header and its hit are present without fixing their
        // order or excluding other rows.
        assertTrue(hits.toString(), hits.containsAll(Arrays.asList("Exhibitors (1)", "Acme Software GmbH",
                "Products (1)", "Acme ERP", "Lectures (1)", "ERP in practice", "Press releases (1)", "Acme launches ERP 2027")));
        tap(main, "Acme Software GmbH");
        // Tapping the exhibitor hit opens its detail page with id F1 in the link.
        assertEquals("F1", uriOf(shown(main, CompanyDetailFragment.class)).getQueryParameter("id"));
    }

    @Test
    public void aSearchWithoutHitsSaysSo() {
        ActivityController<EgcfFragmentActivity> main = TestSupport.startWithContent();
        // Opens the result page straight from its link instead of through the field.
        TestSupport.open(main, "eyeguidecf://search?searchStr=zeppelin");
        TextView empty = shown(main, SearchResultFragment.class).getView().findViewById(R.id.search_empty);
        TestSupport.waitFor("the search", () -> {
            settle();
            // The empty view becomes shown only once the search has finished.
            return empty.isShown();
        });
        assertEquals("Nothing found for \"zeppelin\".", empty.getText().toString());

        // a new term typed in the result's field searches again
        EditText field = shown(main, SearchResultFragment.class).getView().findViewById(R.id.search_field);
        field.setText("cloud");
        // IME_ACTION_SEARCH acts as the keyboard's search key would.
        field.onEditorAction(EditorInfo.IME_ACTION_SEARCH);
        settle();
        // The result page that is now resumed carries the new term.
        assertEquals("cloud", uriOf(shown(main, SearchResultFragment.class)).getQueryParameter("searchStr"));
        assertTrue(rows(main).toString(), rows(main).contains("Cirrus Consulting AG"));
    }
}

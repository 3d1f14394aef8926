/*
 * Checks the exhibitor list in its alphabetical and hall orders, and the filtered lists. The
 * filters cover a category (filter=T1), a stand (atStand=S2) and the licence group chain. Every
 * check reads the visible rows through BrowseScreens.rows, where cells are joined by " | ". A tap
 * must open CompanyDetailFragment with the exhibitor's id.
 */
package de.teldatix.android.eyeguidecf;

import static de.teldatix.android.eyeguidecf.BrowseScreens.clickLink;
import static de.teldatix.android.eyeguidecf.BrowseScreens.rows;
import static de.teldatix.android.eyeguidecf.TestSupport.settle;
import static de.teldatix.android.eyeguidecf.BrowseScreens.shown;
import static de.teldatix.android.eyeguidecf.BrowseScreens.tap;
import static de.teldatix.android.eyeguidecf.BrowseScreens.uriOf;
import static org.junit.Assert.assertEquals;

import androidx.appcompat.widget.Toolbar;

import java.util.Arrays;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

import app.company2.CompanyDetailFragment;
import de.teldatix.android.eyeguidecf.activities.EgcfFragmentActivity;

/** The exhibitor lists (A-Z, by hall, by category, by licence group); a tap opens the exhibitor. */
@RunWith(RobolectricTestRunner.class)
public class BrowseExhibitorsTest {

    @Test
    public void catalogueListsTheExhibitorsSortedThenByHallAndATapOpensTheExhibitor() {
        ActivityController<EgcfFragmentActivity> main = TestSupport.startWithContent();
        // The second cell of each row is hall and stand, as "1 / A10".
        clickLink(main, "Exhibitors");
        // S_ORDER_NUMERICS_FIRST: by sort key (the pack's are the upper-case names), under its first letter
        assertEquals(Arrays.asList("A", "Acme Software GmbH | 1 / A10", "B", "Bolt Devices Ltd | 1 / B20",
                "C", "Cirrus Consulting AG | 2 / C05"), rows(main));

        // the list's sort button switches to hall and stand
        Toolbar toolbar = main.get().findViewById(R.id.main_toolbar);
        // Fires the toolbar's sort item as a tap would, without opening the menu.
        toolbar.getMenu().performIdentifierAction(R.id.menu_search_content_list_update, 0);
        // settle() lets the list rebuild before its rows are read.
        settle();
        // After the switch the headers are hall numbers. The rows within hall 1 keep their stand
        // order, A10 before B20.
        assertEquals(Arrays.asList("1", "Acme Software GmbH | 1 / A10", "Bolt Devices Ltd | 1 / B20",
                "2", "Cirrus Consulting AG | 2 / C05"), rows(main));

        tap(main, "Cirrus Consulting AG");
        // F3 is the third exhibitor's id.
        assertEquals("F3", uriOf(shown(main, CompanyDetailFragment.class)).getQueryParameter("id"));
    }

    @Test
    public void listsTheExhibitorsOfACategoryAStandAndALicenceGroup() {
        ActivityController<EgcfFragmentActivity> main = TestSupport.startWithContent();
        // Only the exhibitors linked to category T1 remain, still under their initials.
        TestSupport.open(main, "eyeguidecf://companies?filter=T1");
        assertEquals(Arrays.asList("A", "Acme Software GmbH | 1 / A10", "C", "Cirrus Consulting AG | 2 / C05"), rows(main));

        TestSupport.open(main, "eyeguidecf://companies?atStand=S2");
        // Only this stand list adds the "Show on map" and "Route" cells to the row.
        assertEquals(Arrays.asList("B", "Bolt Devices Ltd | 1 / B20 | Show on map | Route"), rows(main));

        BrowseScreens.tab(main, "CATALOG");
        clickLink(main, "Licences");
        // The group row's second cell is its programme.
        assertEquals(Arrays.asList("#", "Certified partners | Partner programme"), rows(main));
        tap(main, "Certified partners");
        // A tap on the licence group lists only its member exhibitors.
        assertEquals(Arrays.asList("B", "Bolt Devices Ltd | 1 / B20"), rows(main));
        tap(main, "Bolt Devices Ltd");
        assertEquals("F2", uriOf(shown(main, CompanyDetailFragment.class)).getQueryParameter("id"));
    }
}

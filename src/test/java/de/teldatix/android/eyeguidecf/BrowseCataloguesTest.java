/*
 * Walks the catalogue tab through the jobs, vehicles and brands lists, then opens the speakers of
 * theme T1. It checks each list's rows and that a tap opens the right detail screen by id.
 * rows(main) returns section headers as single strings and rows with their cells joined by " | ".
 * shown() finds the visible fragment of the given class.
 */
package de.teldatix.android.eyeguidecf;

import static de.teldatix.android.eyeguidecf.BrowseScreens.clickLink;
import static de.teldatix.android.eyeguidecf.BrowseScreens.rows;
import static de.teldatix.android.eyeguidecf.BrowseScreens.shown;
import static de.teldatix.android.eyeguidecf.BrowseScreens.tab;
import static de.teldatix.android.eyeguidecf.BrowseScreens.tap;
import static de.teldatix.android.eyeguidecf.BrowseScreens.uriOf;
import static org.junit.Assert.assertEquals;

import java.util.Arrays;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

import app.company2.BrandDetailFragment;
import app.company2.ExhibitorFragment;
import app.company2.PersonDetailFragment;
import app.company2.PlaceDetailFragment;
import de.teldatix.android.eyeguidecf.activities.EgcfFragmentActivity;

/** The secondary catalogues (jobs, vehicles, brands, speakers by role); a tap opens the entry. */
@RunWith(RobolectricTestRunner.class)
public class BrowseCataloguesTest {

    @Test
    public void catalogueListsJobsVehiclesBrandsAndSpeakersAndATapOpensTheEntry() {
        ActivityController<EgcfFragmentActivity> main = TestSupport.startWithContent();
        // Opens the jobs list from the catalogue page.
        clickLink(main, "Jobs");
        // the initial of the job stands in for its picture
        assertEquals(Arrays.asList("#", "J | Java developer | Acme Software GmbH"), rows(main));
        tap(main, "Java developer");
        // The detail fragment's URI carries the entry's id as its "id" query parameter.
        assertEquals("J1", uriOf(shown(main, PlaceDetailFragment.class)).getQueryParameter("id"));

        // Returning to the catalogue tab before each link brings back the page that holds the next
        // link.
        tab(main, "CATALOG");
        clickLink(main, "Vehicles");
        // Only the first cell is compared, skipping the header at index 0.
        assertEquals("Bolt Van", rows(main).get(1).split(" \\| ")[0]);
        tap(main, "Bolt Van");
        assertEquals("VE1", uriOf(shown(main, ExhibitorFragment.class)).getQueryParameter("id"));

        tab(main, "CATALOG");
        clickLink(main, "Brands");
        // The "#" header groups the entries that are not filed under a letter.
        assertEquals(Arrays.asList("#", "Bolt"), rows(main));
        tap(main, "Bolt");
        assertEquals("M1", uriOf(shown(main, BrandDetailFragment.class)).getQueryParameter("id"));

        // the speakers of the lectures (role "speaker"), by surname
        TestSupport.open(main, "eyeguidecf://themes?id=T1&role=speaker&title=Speakers");
        // The rows are grouped under the initial of the surname, so the headers E and S each hold
        // one speaker. The second cell joins position and company with " - ".
        assertEquals(Arrays.asList("E", "Anna Example | CEO - Acme Software GmbH", "S",
                "Ben Sample | Consultant - Cirrus Consulting AG"), rows(main));
        tap(main, "Ben Sample");
        // PE2 is the second speaker's person id.
        assertEquals("PE2", uriOf(shown(main, PersonDetailFragment.class)).getQueryParameter("id"));
    }
}

/*
 * Checks the product lists reached three ways: all products from the catalogue, one exhibitor's
 * products (companyId) and one theme's products (themeproducts). It also checks that a theme
 * without exhibitors opened through the themes link lists products too. Each product row holds
 * name and subtitle, and a tap opens ExhibitorFragment with the product id.
 */
package de.teldatix.android.eyeguidecf;

import static de.teldatix.android.eyeguidecf.BrowseScreens.clickLink;
import static de.teldatix.android.eyeguidecf.BrowseScreens.rows;
import static de.teldatix.android.eyeguidecf.BrowseScreens.shown;
import static de.teldatix.android.eyeguidecf.BrowseScreens.tap;
import static de.teldatix.android.eyeguidecf.BrowseScreens.uriOf;
import static org.junit.Assert.assertEquals;

import java.util.Arrays;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

import app.company2.ExhibitorFragment;
import app.db.Database;
import de.teldatix.android.eyeguidecf.activities.EgcfFragmentActivity;

/** The product lists (all, of an exhibitor, of a theme); a tap opens the product. */
@RunWith(RobolectricTestRunner.class)
public class BrowseProductsTest {

    @Test
    public void catalogueListsTheProductsAndATapOpensTheProduct() {
        ActivityController<EgcfFragmentActivity> main = TestSupport.startWithContent();
        clickLink(main, "Products");
        // All three products sit under the single "#" header, in the order the list returns them.
        assertEquals(Arrays.asList("#", "Acme ERP | Resource planning", "Bolt Tab 10 | Rugged tablet", "Bolt Scan X | Innovation"),
                rows(main));
        tap(main, "Bolt Tab 10");
        // Product detail screens reuse ExhibitorFragment, so the id read is P2.
        assertEquals("P2", uriOf(shown(main, ExhibitorFragment.class)).getQueryParameter("id"));

        // The companyId parameter narrows the list to exhibitor F1's products.
        TestSupport.open(main, "eyeguidecf://products?companyId=F1&title=Acme");
        assertEquals(Arrays.asList("#", "Acme ERP | Resource planning"), rows(main));

        // The themeproducts route lists the products of theme T2 directly.
        TestSupport.open(main, "eyeguidecf://themeproducts?id=T2&title=Hardware");
        assertEquals(Arrays.asList("#", "Bolt Tab 10 | Rugged tablet"), rows(main));
        tap(main, "Bolt Tab 10");
        assertEquals("P2", uriOf(shown(main, ExhibitorFragment.class)).getQueryParameter("id"));
    }

    @Test
    public void aThemeOfOnlyProductsListsItsProducts() {
        ActivityController<EgcfFragmentActivity> main = TestSupport.startWithContent();
        // Clearing HAT_FIRMEN marks theme T2 as having no exhibitors. The generic themes link must
        // then fall back to its products.
        Database.getInstance().exec("UPDATE THEMEN SET HAT_FIRMEN = 0 WHERE ID = 'T2'");
        TestSupport.open(main, "eyeguidecf://themes?id=T2&title=Hardware");
        // The expected rows are the same as the themeproducts list of T2 above.
        assertEquals(Arrays.asList("#", "Bolt Tab 10 | Rugged tablet"), rows(main));
    }
}

package de.teldatix.android.eyeguidecf;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.widget.LinearLayout;

import java.util.Arrays;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;

import app.company.Company;
import app.oauth.NavigationManager;
import app.oauth.SyncManager;
import de.teldatix.android.eyeguidecf.activities.EgcfFragmentActivity;

/** The round trip from an entrance past the favourite exhibitors' stands. */
@RunWith(RobolectricTestRunner.class)
public class MapRoundTripTest {
    @Test
    public void theRoundTripFromTheEntranceVisitsTheNearestFavouriteFirstAndReturns() {
        ActivityController<EgcfFragmentActivity> main = MapHelper.start();
        // These two companies are stored with state 4 ahead of opening the favourites list of
        // companies.
        SyncManager.getInstance().storeState("F1", Company.class, "Acme Software GmbH", 4);
        SyncManager.getInstance().storeState("F3", Company.class, "Cirrus Consulting AG", 4);
        // a second entrance in the north, beside A10: its nearest stand is not the southernmost one (C05)
        app.db.Database.getInstance().exec("INSERT INTO KNOTEN (ID, ORIGIN_MAP_ID, TYPE, NAME, X, Y, ORIGIN_X, ORIGIN_Y) "
                + "VALUES ('NNG', 'FAIR', 96, 'North gate', 150, 20, 150, 20)");
        // The gate is joined to N1 only, so every route from it starts and ends through N1, as the
        // expected steps show.
        app.db.Database.getInstance().exec("INSERT INTO KANTEN (KNOTEN_1_ID, KNOTEN_2_ID) VALUES ('NNG', 'N1')");
        TestSupport.open(main, "eyeguidecf://favorites?type=companies");

        LinearLayout buttons = main.get().findViewById(R.id.listButtonContainer);
        DetailEventTest.findText(buttons, android.widget.Button.class, "Round trip").performClick();
        MapHelper.idle();
        AlertDialog entrances = (AlertDialog) ShadowAlertDialog.getLatestAlertDialog();
        // The added gate is expected at position 1 of the entrance list that the round trip
        // offers.
        assertEquals("North gate", entrances.getListView().getAdapter().getItem(1).toString());
        shadowOf(entrances).clickOnItem(1);
        // The round trip is computed after the click returns, so the test polls until alternatives
        // exist.
        TestSupport.waitFor("the round trip", () -> NavigationManager.getInstance().getAlternatives() != null);
        MapHelper.idle();

        // A10 lies nearer to the north gate than C05
        assertEquals(Arrays.asList("North gate", "N1", "dijkstraManualId.Node.E1", "N1", "N3", "dijkstraManualId.Node.E3",
                "N3", "N1", "North gate"), MapHelper.routeSteps());
        assertEquals("FAIR", MapHelper.mapView(main.get()).getCurrentMapId());
        // There are nine line items for the nine steps listed above; in the chooser test, four
        // steps give four items.
        assertEquals(9, MapHelper.mapView(main.get()).getNavLineItems().size());
    }
}

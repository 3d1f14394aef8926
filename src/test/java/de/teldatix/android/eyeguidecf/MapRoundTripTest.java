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

/** Job 29: the round trip from an entrance past the favourite exhibitors' stands. */
@RunWith(RobolectricTestRunner.class)
public class MapRoundTripTest {
    @Test
    public void theRoundTripFromTheEntranceVisitsTheNearestFavouriteFirstAndReturns() {
        ActivityController<EgcfFragmentActivity> main = MapHelper.start();
        SyncManager.getInstance().storeState("F1", Company.class, "Acme Software GmbH", 4);
        SyncManager.getInstance().storeState("F3", Company.class, "Cirrus Consulting AG", 4);
        TestSupport.open(main, "eyeguidecf://favorites?type=companies");

        LinearLayout buttons = main.get().findViewById(R.id.listButtonContainer);
        buttons.getChildAt(buttons.getChildCount() - 1).performClick();
        MapHelper.idle();
        AlertDialog entrances = (AlertDialog) ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("Main entrance", entrances.getListView().getAdapter().getItem(0).toString());
        shadowOf(entrances).clickOnItem(0);
        TestSupport.waitFor("the round trip", () -> NavigationManager.getInstance().getAlternatives() != null);
        MapHelper.idle();

        // C05 lies nearer to the entrance than A10
        assertEquals(Arrays.asList("Main entrance", "N4", "N3", "dijkstraManualId.Node.E3", "N3", "N1",
                "dijkstraManualId.Node.E1", "N1", "N3", "N4", "Main entrance"), MapHelper.routeSteps());
        assertEquals("FAIR", MapHelper.mapView(main.get()).getCurrentMapId());
        assertEquals(11, MapHelper.mapView(main.get()).getNavLineItems().size());
    }
}

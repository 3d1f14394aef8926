package de.teldatix.android.eyeguidecf;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.net.Uri;
import android.widget.Button;
import android.widget.ListView;

import java.util.Arrays;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

import app.db.Database;
import app.oauth.NavigationManager;
import de.teldatix.android.eyeguidecf.activities.EgcfFragmentActivity;
import de.teldatix.android.eyeguidemap.lib.graphic.TouchImageView;

/** The indoor route from where the visitor is (a location QR code) to an exhibitor's stand. */
@RunWith(RobolectricTestRunner.class)
public class MapRouteTest {
    @Test
    public void theRouteButtonLeadsFromTheScannedLocationToTheExhibitorsStand() {
        ActivityController<EgcfFragmentActivity> main = MapHelper.start();
        main.newIntent(new Intent(Intent.ACTION_VIEW, Uri.parse(TestSupport.SERVER + "/qr/stand?standId=S3")));
        MapHelper.idle();
        NavigationManager navigation = NavigationManager.getInstance();
        assertEquals("2 / C05", navigation.getCurrentPoint().getTitle());

        TestSupport.open(main, "eyeguidecf://companies?id=F1");
        MapHelper.click(main.get(), R.id.showOnMapButton);
        TestSupport.waitFor("the route", navigation::hasRoute);
        MapHelper.idle();

        assertEquals(Arrays.asList("dijkstraManualId.Node.E3", "Central square", "West aisle", "dijkstraManualId.Node.E1"),
                MapHelper.routeSteps());
        assertEquals("Acme Software GmbH", navigation.getDestination().getTitle());
        double meters = navigation.getPathDistance();
        assertTrue("route length " + meters, meters > 300 && meters < 450);
        TouchImageView map = MapHelper.mapView(main.get());
        assertEquals(4, map.getNavLineItems().size());
    }

    @Test
    public void theRouteButtonOfAStandWithoutAMapElementKeepsTheList() {
        ActivityController<EgcfFragmentActivity> main = MapHelper.start();
        Database.getInstance().exec("DELETE FROM STAENDE_KARTENELEMENTE_REL WHERE STAND_ID = 'S2'");
        TestSupport.open(main, "eyeguidecf://companies?atStand=S2");
        ListView list = BrowseScreens.list(main);
        DetailEventTest.findText(list.getAdapter().getView(1, null, list), Button.class, "Route").performClick();
        MapHelper.idle();
        assertNull(NavigationManager.getInstance().getDestination());
        assertEquals(Arrays.asList("B", "Bolt Devices Ltd | 1 / B20 | Show on map | Route"), BrowseScreens.rows(main));
    }
}

package de.teldatix.android.eyeguidecf;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.webkit.WebView;

import java.util.Arrays;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowWebView;

import app.company.Company;
import app.oauth.NavigationManager;
import app.oauth.SyncManager;
import de.teldatix.android.eyeguidecf.activities.EgcfFragmentActivity;

/** The time-aware route planner page asks the route planner server and shows the route on the map. */
@RunWith(RobolectricTestRunner.class)
public class MapRoutePlannerTest {
    @Test
    public void thePlannedRouteOfTheFavouritesFromTheServerOpensOnTheMap() throws Exception {
        ActivityController<EgcfFragmentActivity> main = MapHelper.start();
        SyncManager.getInstance().storeState("F1", Company.class, "Acme Software GmbH", 4);
        SyncManager.getInstance().storeState("F3", Company.class, "Cirrus Consulting AG", 4);
        int requestsBefore = MapHelper.serverState().getJSONArray("routeRequests").length();
        TestSupport.open(main, "eyeguidecf://web/route_planner.html?isIndex=1&title=Route%20planner");
        WebView web = MapHelper.webView(main.get().getWindow().getDecorView());
        ShadowWebView page = shadowOf(web);
        // Robolectric loads no page: the load is finished here, and the page's links are followed as a tap does
        page.getWebViewClient().onPageFinished(web, page.getLastLoadedUrl());
        page.getWebViewClient().shouldOverrideUrlLoading(web, "eyeguidecf://route_planner/start");
        MapHelper.idle();
        // the settings the page's getRouteSettings() returns (the page's defaults)
        assertEquals("getRouteSettings();", page.getLastEvaluatedJavascript());
        page.getLastEvaluatedJavascriptCallback().onReceiveValue(
                "\"{\\\"startDate\\\":\\\"2027-06-09T09:00\\\",\\\"duration\\\":\\\"15\\\",\\\"useproducts\\\":false}\"");
        TestSupport.waitFor("the planned route", () -> EyeGuideCFApp.getInstance().getStringPref("route_planner_data") != null);
        TestSupport.waitFor("the route on the page", () -> !"getRouteSettings();".equals(page.getLastEvaluatedJavascript()));

        JSONArray requests = MapHelper.serverState().getJSONArray("routeRequests");
        assertEquals(requestsBefore + 1, requests.length());
        JSONObject request = requests.getJSONObject(requests.length() - 1);
        assertEquals("EN", request.getJSONObject("start").getString("locationId"));
        assertEquals(2, request.getJSONArray("destinations").length());
        assertEquals("15", request.getJSONObject("durationMin").getString("DEFAULT"));

        page.getWebViewClient().shouldOverrideUrlLoading(web, "eyeguidecf://route_planner/show");
        TestSupport.waitFor("the route on the map", () -> MapHelper.mapView(main.get()) != null);
        // the stops in the order the server planned them: A10 (F1), then C05 (F3)
        assertEquals(Arrays.asList("NEN", "N4", "N3", "N1", "dijkstraManualId.Node.E1", "N1", "N3", "dijkstraManualId.Node.E3"),
                MapHelper.routeSteps());
        assertTrue(NavigationManager.getInstance().hasRoute());
        assertEquals(8, MapHelper.mapView(main.get()).getNavLineItems().size());
    }
}

package de.teldatix.android.eyeguidecf;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.wifi.WifiConfiguration;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;

import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.ShadowWifiInfo;

import de.teldatix.android.eyeguidecf.activities.EgcfFragmentActivity;

/** A Wi-Fi link configures the fair's network with its key, joins it and opens its welcome page. */
@RunWith(RobolectricTestRunner.class)
public class MapWifiTest {
    @Test
    public void theWifiLinkAddsTheNetworkJoinsItAndOpensTheWelcomePage() {
        Application application = RuntimeEnvironment.getApplication();
        ActivityController<EgcfFragmentActivity> main = MapHelper.start();
        WifiManager wifi = (WifiManager) application.getSystemService(Context.WIFI_SERVICE);
        // the system joins the network that the app enables (id 0, the first it adds); Robolectric's Wi-Fi joins
        // none: the joined network is set up front
        WifiInfo joined = ShadowWifiInfo.newInstance();
        shadowOf(joined).setNetworkId(0);
        shadowOf(wifi).setConnectionInfo(joined);
        shadowOf((ConnectivityManager) application.getSystemService(Context.CONNECTIVITY_SERVICE)).setNetworkInfo(
                ConnectivityManager.TYPE_WIFI, ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED,
                        ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.CONNECTED));

        String welcome = TestSupport.SERVER + "/wifi/welcome";
        TestSupport.open(main, "eyeguidecf://guest:fair2027@themecompanies/FairWiFi?url=" + welcome);
        TestSupport.waitFor("the Wi-Fi to be joined", () -> ShadowToast.getTextOfLatestToast() != null);

        List<WifiConfiguration> networks = wifi.getConfiguredNetworks();
        assertEquals(1, networks.size());
        assertEquals("\"FairWiFi\"", networks.get(0).SSID);
        assertEquals("\"fair2027\"", networks.get(0).preSharedKey);
        assertEquals(application.getString(R.string.MSG_WIFI_CONNECTED), ShadowToast.getTextOfLatestToast());
        Intent page = shadowOf(application).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, page.getAction());
        assertEquals(welcome, page.getDataString());
    }
}

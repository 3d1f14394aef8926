package de.teldatix.android.eyeguidecf;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.bluetooth.BluetoothAdapter;
import android.content.Context;
import android.content.pm.PackageManager;
import android.location.Location;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.altbeacon.beacon.BeaconManager;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import app.beacon.BeaconScanner;
import app.featureconfig.FeatureConfig;
import app.oauth.NavigationManager;

/**
 * The beacon scanning that the settings switched on runs with the rules of
 * beacon.plist; the beacons of a scan cycle (handed in through the altbeacon stand-in) notify, unlock their hall and
 * place the visitor on the map.
 */
@RunWith(RobolectricTestRunner.class)
public class MapBeaconTest {
    private static final String FAIR_UUID = "f7826da64fa24e988024bc5b71e0893e";

    /** An iBeacon advertisement (manufacturer data 4c00 0215, uuid, major, minor, power at 1 m -59 dBm). */
    private static byte[] advertisement(int major, int minor) {
        byte[] ad = new byte[27];
        // 0x1a is 26, the number of bytes that follow it in the 27-byte array: 5 more header
        // bytes, 16 uuid bytes, 2 major, 2 minor and 1 power byte.
        byte[] head = {0x1a, (byte) 0xff, 0x4c, 0x00, 0x02, 0x15};
        System.arraycopy(head, 0, ad, 0, head.length);
        for (int i = 0; i < 16; i++) {
            // Each pair of hex digits of the uuid becomes one byte at 6..21, in the order written;
            // for example "ab" becomes 0xab.
            ad[6 + i] = (byte) Integer.parseInt(FAIR_UUID.substring(2 * i, 2 * i + 2), 16);
        }
        // Major and minor are written high byte first into 16 bits, so major 1 gives 0x00 0x01;
        // values above 65535 lose their high bits.
        ad[22] = (byte) (major >> 8);
        ad[23] = (byte) major;
        ad[24] = (byte) (minor >> 8);
        ad[25] = (byte) minor;
        // The signed power is stored in two's complement, so -59 becomes 0xc5.
        ad[26] = (byte) -59;
        return ad;
    }

    private static List<String> notifications(Application application) {
        List<String> texts = new ArrayList<>();
        NotificationManager manager = (NotificationManager) application.getSystemService(Context.NOTIFICATION_SERVICE);
        for (Notification n : shadowOf(manager).getAllNotifications()) {
            texts.add(n.extras.getCharSequence(Notification.EXTRA_TITLE) + ": " + n.extras.getCharSequence(Notification.EXTRA_TEXT));
        }
        // The list is sorted in natural order, so the comparison does not depend on the order the
        // notifications were posted in.
        texts.sort(null);
        return texts;
    }

    @Test
    public void aScanCycleNotifiesOnceUnlocksTheHallAndLocatesTheVisitor() {
        Application application = RuntimeEnvironment.getApplication();
        shadowOf(application.getPackageManager()).setSystemFeature(PackageManager.FEATURE_BLUETOOTH_LE, true);
        shadowOf(BluetoothAdapter.getDefaultAdapter()).setEnabled(true);
        shadowOf(application).grantPermissions("android.permission.ACCESS_FINE_LOCATION",
                "android.permission.ACCESS_BACKGROUND_LOCATION", "android.permission.BLUETOOTH_SCAN",
                "android.permission.BLUETOOTH_CONNECT", "android.permission.POST_NOTIFICATIONS");
        FeatureConfig.setBleServiceEnabled(true);
        MapHelper.start();
        MapHelper.idle();
        assertTrue(BeaconScanner.isRunning());

        BeaconManager manager = BeaconManager.getInstanceForApplication(application);
        // At -60 dBm, minor 2 has the strongest signal of the three, so the position is expected
        // near that beacon.
        List<org.altbeacon.beacon.Beacon> cycle = Arrays.asList(manager.parseScanData(advertisement(1, 1), -80),
                manager.parseScanData(advertisement(1, 2), -60), manager.parseScanData(advertisement(1, 3), -75));
        manager.reportBeacons(cycle);
        // The position is set only after the report has been handled, so the test polls for it
        // instead of checking at once.
        TestSupport.waitFor("the position from the beacons", () -> NavigationManager.getInstance().getGpsPoint() != null);

        List<String> expected = Arrays.asList("Bolt Devices at B20: Try the rugged tablets two steps from here.",
                "EyeGuide CF: You unlocked 1 new product in hall 1.");
        assertEquals(expected, notifications(application));
        assertTrue(EyeGuideCFApp.getInstance().getBooleanPref("hall_clearance_1", false));
        // the strongest beacon B2 (minor 2) stands at the east aisle
        Location here = NavigationManager.getInstance().getGpsPoint().getLocation();
        Location b2 = new Location("BEACONS");
        b2.setLatitude(52.323535);
        b2.setLongitude(9.805859);
        // A 50 m tolerance around beacon B2.
        assertTrue("located " + here, here.distanceTo(b2) < 50);

        // the rule notifies once, the hall is unlocked already
        manager.reportBeacons(cycle);
        MapHelper.idle();
        // The list still equals the first result, so the second report of the same cycle posted
        // nothing new.
        assertEquals(expected, notifications(application));
    }
}

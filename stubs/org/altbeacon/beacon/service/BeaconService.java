// Stand-in for the beacon library's org.altbeacon.beacon.service.BeaconService (part of the beacon stand-in, see
// BeaconManager): the scanning service the app starts; there is no Bluetooth to scan here, so it only runs.
package org.altbeacon.beacon.service;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

public class BeaconService extends Service {
    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }
}

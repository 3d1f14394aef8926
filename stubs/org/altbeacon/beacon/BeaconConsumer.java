// Stand-in for the beacon library's org.altbeacon.beacon.BeaconConsumer (part of the beacon stand-in, see BeaconManager):
// what binds to the BeaconManager and is told when its beacon service is connected.
package org.altbeacon.beacon;

import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;

public interface BeaconConsumer {
    void onBeaconServiceConnect();

    Context getApplicationContext();

    void unbindService(ServiceConnection connection);

    boolean bindService(Intent intent, ServiceConnection connection, int mode);
}

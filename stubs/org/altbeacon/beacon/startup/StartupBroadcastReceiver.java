// Stand-in for the beacon library's org.altbeacon.beacon.startup.StartupBroadcastReceiver (part of the beacon stand-in, see
// BeaconManager): the receiver that wakes the scanning up (boot, power, alarms); it counts the wakeups that
// app/featureconfig/AppLog reports (a patched library had the counter).
package org.altbeacon.beacon.startup;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

public class StartupBroadcastReceiver extends BroadcastReceiver {
    public static int wakeupCounter = 0;

    @Override
    public void onReceive(Context context, Intent intent) {
        wakeupCounter++;
    }
}

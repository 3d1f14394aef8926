// Stand-in for the beacon library's org.altbeacon.beacon.logging.LogManager (part of the beacon stand-in, see
// BeaconManager): hands log lines to the Logger set, or to android.util.Log while none is set.
package org.altbeacon.beacon.logging;

import android.util.Log;

public final class LogManager {
    private static Logger logger;

    private LogManager() {
    }

    public static void setLogger(Logger newLogger) {
        logger = newLogger;
    }

    public static void e(String tag, String message, Object... args) {
        Logger current = logger;
        if (current != null) {
            current.e(tag, message, args);
        } else {
            Log.e(tag, args.length > 0 ? String.format(message, args) : message);
        }
    }
}

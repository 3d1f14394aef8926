/*
 * Checks at run time whether the Bluetooth connect permission is missing and, if so, hands the
 * request to PermissionHelper.
 */
package app.bluetooth;

import android.Manifest;
import android.content.pm.PackageManager;
import android.os.Build;

import androidx.appcompat.app.AppCompatActivity;
import androidx.core.content.ContextCompat;

import app.util.PermissionHelper;

/**
 * Asks for the Bluetooth permissions (Android 12 and later) when they are missing.
 */
public abstract class BluetoothCheck {

    public static void checkPermissions(AppCompatActivity activity) {
        // BLUETOOTH_CONNECT is a runtime permission only from API level S on, so older versions
        // request nothing. Only the connect permission decides whether the helper is called.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S
                && ContextCompat.checkSelfPermission(activity, Manifest.permission.BLUETOOTH_CONNECT) != PackageManager.PERMISSION_GRANTED) {
            PermissionHelper.requestBluetoothPermissions(activity);
        }
    }
}

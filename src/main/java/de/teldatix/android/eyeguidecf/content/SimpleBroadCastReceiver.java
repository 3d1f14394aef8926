/*
 * Handles the app's broadcasts. These include system events such as boot, shutdown, locale, time
 * zone and Bluetooth changes, and the app's own actions to start or stop the beacon service,
 * answer calls and show scheduled notifications. scheduleNotification sets an exact wake-up alarm
 * whose broadcast returns here with showNotificationAction and the notification as an extra, and
 * onReceive then posts it. onReceive picks one branch by the intent's action, and unknown or
 * missing actions do nothing.
 */
package de.teldatix.android.eyeguidecf.content;

import app.util.PermissionHelper;
import app.util.ReceiverBridge;
import app.util.AppUtils;

import android.app.AlarmManager;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.bluetooth.BluetoothAdapter;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.os.Handler;
import android.os.SystemClock;

import de.teldatix.android.eyeguidecf.EyeGuideCFApp;

import java.util.concurrent.TimeUnit;

import app.content.PackInfo;
import app.featureconfig.AppLog;
import app.featureconfig.FeatureConfig;

public final class SimpleBroadCastReceiver extends BroadcastReceiver {

  /**
   * These strings are the intent actions matched in onReceive, so senders must set the same
   * values.
   */
  public static String startBeaconAction = "START_BEACON_SERVICE";
  public static String stopBeaconAction = "STOP_BEACON_SERVICE";
  public static String showNotificationAction = "SHOW_NOTIFICATION_SERVICE";

  public static String callAcceptAction = "CALL_ACCEPT";
  public static String callRejectAction = "CALL_REJECT";

  /**
   * Extra key under which the Notification travels from the alarm intent to onReceive.
   */
  private static String notificationExtra = "notification";

  public static void scheduleNotification(Notification notification, int secondsFromNow) {
    // The request code is read from preferences, incremented and stored back, so each scheduled
    // notification gets its own PendingIntent instead of replacing an earlier one. The first call
    // uses 1.
    int notificationCode = EyeGuideCFApp.getInstance().getIntPref("notification_last_used_code", 0);
    notificationCode++;

    Intent notificationIntent =
        new Intent(EyeGuideCFApp.getInstance().getApplicationContext(), SimpleBroadCastReceiver.class);
    notificationIntent.putExtra(notificationExtra, notification);
    notificationIntent.setAction(showNotificationAction);

    // One-shot, so the pending broadcast fires only once. The immutable flag is added on API 23
    // and later.
    int pendingFlags = PendingIntent.FLAG_ONE_SHOT;
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
      pendingFlags |= PendingIntent.FLAG_IMMUTABLE;
    }
    PendingIntent notificationPendingIntent =
        PendingIntent.getBroadcast(
          EyeGuideCFApp.getInstance().getApplicationContext(),
            notificationCode,
            notificationIntent,
            pendingFlags);
    EyeGuideCFApp.getInstance().setIntPref("notification_last_used_code", notificationCode);

    AlarmManager alarmManager = (AlarmManager)EyeGuideCFApp.getInstance().getSystemService(Context.ALARM_SERVICE);
    // Measured on the elapsed-realtime clock, so wall-clock changes do not shift it. For example,
    // 30 seconds gives now plus 30000 ms.
    long triggerTime = SystemClock.elapsedRealtime() + secondsFromNow * 1000;
    try {
      AppUtils.scheduleExactAlarm(alarmManager, AlarmManager.ELAPSED_REALTIME_WAKEUP, triggerTime,
          notificationPendingIntent);
    } catch (SecurityException e) {
      // If exact alarms are refused, the error is logged and the notification is not scheduled.
      AppLog.logUnknownThrowable(e);
    }
  }

  @Override
  public void onReceive(final Context context, final Intent intent) {

    String action = intent != null ? intent.getAction() : null;
    if (Intent.ACTION_BOOT_COMPLETED.equals(action)) {
      AppLog.logInfo("-- EGCF Boot init --");

      // After the wait the receiver re-runs itself with the same context and intent, and keeps
      // retrying each minute until storage is available.
      if (EyeGuideCFApp.getInstance().getExternalFilesDir(null) == null) {
        // app data not accessible, wait for 1 minute and try again
        new Handler().postDelayed(new Runnable() {
          @Override
          public void run() {
            onReceive(context, intent);
          }
        }, TimeUnit.MINUTES.toMillis(1));
      } else {
        // Boot init passes no listener, so nothing follows the content store's initialization.
        EyeGuideCFApp.getInstance().getContentStore().initialize(null);
      }
    } else if (Intent.ACTION_SHUTDOWN.equals(action)) {
      AppLog.logWarning("-- ACTION_SHUTDOWN received --");
    } else if ("android.intent.action.QUICKBOOT_POWEROFF".equals(action)) {
      AppLog.logWarning("-- QUICKBOOT_POWEROFF received --");
    } else if (Intent.ACTION_LOCALE_CHANGED.equals(action)) {
      AppLog.logInfo("-- locale changed, exiting --");
      // The process ends immediately, and the code after this branch never runs.
      System.exit(0); // force close
    } else if (Intent.ACTION_TIMEZONE_CHANGED.equals(action)) {
      AppLog.logInfo("-- timezone changed, exiting --");
      System.exit(0); // force close
    } else if (callAcceptAction.equals(action)) {
      AppLog.logInfo("call accepted");
      // Accepted calls go to the bridge's onReceive, and rejected calls go to its handleIntent.
      ReceiverBridge.onReceive(context, intent);
    } else if (callRejectAction.equals(action)) {
      AppLog.logInfo("call rejected");
      ReceiverBridge.handleIntent(context, intent);
    } else if (startBeaconAction.equals(action)) {
      // The beacon service starts only after the content store initializes successfully. Progress
      // and errors are ignored.
      EyeGuideCFApp.getInstance().getContentStore()
          .initialize(new ContentListener.CompletionListener() {
            @Override
            public void onSuccess() {
              EyeGuideCFApp.getInstance().startBeaconService();
            }

            @Override
            public void onProgress(PackInfo packInfo, ContentListener.SyncStage stage,
                int step, int maxSteps) {
            }

            @Override
            public void onCompletionError(Throwable t) {
            }

            @Override
            public boolean isSilent() {
              return false;
            }
          });
    } else if (stopBeaconAction.equals(action)) {
      EyeGuideCFApp.getInstance().stopBeaconService();
    } else if (showNotificationAction.equals(action)) {
      // Without notification permission the notification is dropped and only a warning is logged.
      if (PermissionHelper.hasNotificationPermission(EyeGuideCFApp.getInstance().getApplicationContext())) {
        NotificationManager nm;
        nm = (NotificationManager)EyeGuideCFApp.getInstance().getSystemService(Context.NOTIFICATION_SERVICE);
        Notification notification = intent.getParcelableExtra(notificationExtra);
        // The ID is the hash of a fresh object, so successive notifications usually get different
        // IDs and do not replace one another.
        nm.notify(new Object().hashCode(), notification);
      } else {
        AppLog.logWarning("SimpleBroadCastReceiver - missing permission POST_NOTIFICATIONS");
      }
    } else if (BluetoothAdapter.ACTION_STATE_CHANGED.equals(action)) {
      // A missing state defaults to -1, which never equals STATE_ON.
      final int state = intent.getIntExtra(BluetoothAdapter.EXTRA_STATE, -1);
      // Beacons start only when Bluetooth turns on, the BLE feature is enabled and the device
      // supports Bluetooth LE.
      if (state == BluetoothAdapter.STATE_ON && FeatureConfig.isBleServiceEnabled()) {
        if (EyeGuideCFApp.getInstance().hasBluetoothLe()) {
          EyeGuideCFApp.getInstance().startBeaconService();
        }
      }
    }
  }

}

/*
 * Static helpers that check and request Android runtime permissions for fragments and activities.
 * Most fragment request methods first check whether the permission is held; if it is, they call
 * onPermissionGranted directly, otherwise a rationale dialog may appear and the system request is
 * made only after the user confirms. Denials chosen in the app's own dialogs are delivered by
 * calling the activity's onRequestPermissionsResult with PERMISSION_DENIED, so callers handle real
 * and in-app answers in one handler. Some requests store their time in a preference, which
 * clearStaleTimestamp and isTimestampExpired later compare against an interval.
 */
package app.util;

import static android.Manifest.permission.ACCESS_COARSE_LOCATION;
import static android.Manifest.permission.ACCESS_FINE_LOCATION;
import static app.util.PermissionBase.*;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Build;
import android.provider.Settings;

import androidx.appcompat.app.AppCompatActivity;
import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;
import androidx.fragment.app.Fragment;

import app.dialog.MessageDialog;
import app.featureconfig.AppLog;
import app.web.PermissionFragment;

import de.teldatix.android.eyeguidecf.EyeGuideCFApp;
import de.teldatix.android.eyeguidecf.R;

import java.util.concurrent.TimeUnit;

public abstract class PermissionHelper
{
  /**
   * One day in milliseconds; the next constants are aliases of it, so DAY, SYNC and REFRESH all
   * equal 86,400,000 ms and changing a base value moves every alias derived from it.
   */
  public static final long ONE_DAY_MILLIS = TimeUnit.DAYS.toMillis(1);
  public static final long DAY_INTERVAL_MILLIS = ONE_DAY_MILLIS;
  public static final long SYNC_INTERVAL_MILLIS = DAY_INTERVAL_MILLIS;
  public static final long REFRESH_INTERVAL_MILLIS = SYNC_INTERVAL_MILLIS;
  /**
   * Twelve hours is 43,200,000 ms and three hours 10,800,000 ms; PRIMARY and SECONDARY both
   * resolve to the twelve-hour value.
   */
  public static final long HALF_DAY_MILLIS = TimeUnit.HOURS.toMillis(12);
  public static final long THREE_HOURS_MILLIS = TimeUnit.HOURS.toMillis(3);
  public static final long PRIMARY_INTERVAL_MILLIS = HALF_DAY_MILLIS;
  public static final long SECONDARY_INTERVAL_MILLIS = PRIMARY_INTERVAL_MILLIS;
  
  /**
   * Opens the app details settings screen
   */
  private static void openAppSettings(final Fragment fragment, DialogInterface dialogInterface, int i)
  {
    // A fragment that is not attached has no context, so nothing opens in that case; the dialog
    // parameters are unused and only match the button listener signature.
    if (fragment.getContext() != null)
    {
      final String packageName = fragment.getContext().getPackageName();
      // The package: URI makes the system open this app's details page in settings, where the user
      // can change its permissions by hand.
      final Intent intent = new Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS, Uri.fromParts("package", packageName, null));
      
      fragment.startActivity(intent);
    }
  }
  
  /**
   * Removes the stored timestamp if it is older than the given interval.
   * 
   * @param pref the preference holding the timestamp
   * @param interval the interval in milliseconds
   * @return true if the timestamp was removed
   */
  public static boolean clearStaleTimestamp(String pref, long interval)
  {
    boolean ret = false;
    EyeGuideCFApp app = de.teldatix.android.eyeguidecf.EyeGuideCFApp.getInstance();
    String str = app.getStringPref(pref);
    if(str != null)
    {
      long now = System.currentTimeMillis();
      // The stored value is expected to be the decimal string written by
      // recordPermissionRequestTime; any other text makes parseLong throw NumberFormatException.
      long time = Long.parseLong(str);
      // The comparison is strict: with time 1,000 and interval 500, now 1,500 removes nothing
      // while now 1,501 removes the preference. A missing preference returns false.
      if(time + interval < now)
      {
        app.removePref(pref);
        ret = true;
      }
    }
    return ret;
  }
  
  /**
   * Reports whether the stored request time is older than interval without removing it; unlike
   * clearStaleTimestamp, a missing preference counts as expired, so a never-recorded request reads
   * as due.
   */
  public static boolean isTimestampExpired(String pref, long interval)
  {
    boolean ret = false;
    EyeGuideCFApp app = de.teldatix.android.eyeguidecf.EyeGuideCFApp.getInstance();
    String str = app.getStringPref(pref);
    if(str != null)
    {
      long now = System.currentTimeMillis();
      long time = Long.parseLong(str);
      // Example: a stored 0 checked with ONE_DAY_MILLIS is expired once now exceeds 86,400,000.
      if(time + interval < now)
      {
        ret = true;
      }
    }
    else
    {
      ret = true;
    }
    return ret;
  }
  
  /**
   * Stores the current wall-clock time as a decimal string, overwriting any earlier value under
   * the same key.
   */
  public static void recordPermissionRequestTime(String pref)
  {
    long now = System.currentTimeMillis();
    EyeGuideCFApp app = de.teldatix.android.eyeguidecf.EyeGuideCFApp.getInstance();
    app.setStringPref(pref, Long.toString(now));
  }
  
  public static String getLocationPermission()
  {
    // From Android 10 the fine permission is returned, before that the coarse one;
    // hasLocationPermission still requires both.
    if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q)
    {
      return ACCESS_FINE_LOCATION;
    }
    else
    {
      return ACCESS_COARSE_LOCATION;
    }
  }

  /**
   * Request permissions to read and write the calendar, showing a rationale first if needed.
   * @param permissionFragment the requesting fragment
   * @param code the request code of the permission request
   * @param rationaleResId the resource id for the rationale message to show
   */
  public static void requestCalendarPermissions(final PermissionFragment permissionFragment, int code, int rationaleResId)
  {
    // Both permissions are requested together whenever either is missing; only when both are held
    // is onPermissionGranted called synchronously, with no system dialog.
    if(!hasReadCalendar(permissionFragment.getContext()) ||
       !hasWriteCalendar(permissionFragment.getContext()))
    {
      // if calendar permissions are not yet granted
      // permission must be requested
      final boolean showPermissionRationale =
              permissionFragment.shouldShowRequestPermissionRationale(READ_CALENDAR) && (rationaleResId != -1);
      // The rationale check looks at READ_CALENDAR only, and passing -1 as rationaleResId
      // suppresses the dialog so the request goes straight to the system.
      if (showPermissionRationale)
      {
        final MessageDialog dialog = new MessageDialog();
        dialog.setMessageResId(rationaleResId);
        // Only confirming triggers the request here; any other way the dialog ends leads to no
        // request from this method.
        dialog.setListener(new MessageDialog.MessageListener()
        {

          @Override
          public void onConfirmed()
          {
            permissionFragment.requestPermissions(new String[]{READ_CALENDAR, WRITE_CALENDAR}, code);
          }
        });
        dialog.show(permissionFragment.getFragmentManager(), "");
      }
      else
      {
        permissionFragment.requestPermissions(new String[]{READ_CALENDAR, WRITE_CALENDAR}, code);
      }
    }
    else
    {
      permissionFragment.onPermissionGranted(code);
    }
  }

  /**
   * Request permissions to read and write the contacts, showing a rationale first if needed.
   * @param permissionFragment the requesting fragment
   * @param code the request code of the permission request
   * @param rationaleResId the resource id for the rationale message to show
   */
  public static void requestContactsPermissions(final PermissionFragment permissionFragment, int code, int rationaleResId)
  {
    // Same flow as the calendar request: the rationale depends on READ_CONTACTS alone, and the
    // immediate grant needs both read and write.
    if(!hasReadContacts(permissionFragment.getContext()) ||
       !hasWriteContacts(permissionFragment.getContext()))
    {
      // if contacts permissions are not yet granted
      // permission must be requested
      final boolean showPermissionRationale =
              permissionFragment.shouldShowRequestPermissionRationale(READ_CONTACTS) && (rationaleResId != -1);
      if (showPermissionRationale)
      {
        final MessageDialog dialog = new MessageDialog();
        dialog.setMessageResId(rationaleResId);
        dialog.setListener(new MessageDialog.MessageListener()
        {

          @Override
          public void onConfirmed()
          {
            permissionFragment.requestPermissions(new String[]{READ_CONTACTS, WRITE_CONTACTS}, code);
          }
        });
        dialog.show(permissionFragment.getFragmentManager(), "");
      }
      else
      {
        permissionFragment.requestPermissions(new String[]{READ_CONTACTS, WRITE_CONTACTS}, code);
      }
    }
    else
    {
      permissionFragment.onPermissionGranted(code);
    }
  }

  static public boolean hasReadCalendar(final Context ctx)
  {
    return ContextCompat.checkSelfPermission(ctx, READ_CALENDAR) == PackageManager.PERMISSION_GRANTED;
  }

  static public boolean hasWriteCalendar(final Context ctx)
  {
    return ContextCompat.checkSelfPermission(ctx, WRITE_CALENDAR) == PackageManager.PERMISSION_GRANTED;
  }
  
  static public boolean hasReadContacts(final Context ctx)
  {
    return ContextCompat.checkSelfPermission(ctx, READ_CONTACTS) == PackageManager.PERMISSION_GRANTED;
  }
  
  static public boolean hasWriteContacts(final Context ctx)
  {
    return ContextCompat.checkSelfPermission(ctx, WRITE_CONTACTS) == PackageManager.PERMISSION_GRANTED;
  }
  
  /**
   * Requires both fine and coarse location; a null context returns false rather than throwing.
   */
  public static boolean hasLocationPermission(Context context)
  {
    if(context != null)
    {
      return ContextCompat.checkSelfPermission(context, ACCESS_FINE_LOCATION) ==
               PackageManager.PERMISSION_GRANTED &&
             ContextCompat.checkSelfPermission(context, ACCESS_COARSE_LOCATION) ==
               PackageManager.PERMISSION_GRANTED;
    }
    else
    {
      return false;
    }
  }
  
  /**
   * Before Android 13 notifications need no runtime grant, so true is returned without a check.
   */
  public static boolean hasNotificationPermission(final Context context)
  {
    if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU)
    {
      final int permissionCheck = ContextCompat.checkSelfPermission(context, POST_NOTIFICATIONS);
      return permissionCheck == PackageManager.PERMISSION_GRANTED;
    }
    else
    {
      return true;
    }
  }
  
  /**
   * Request permissions to record audio, showing a rationale first if needed.
   * @param permissionFragment the requesting fragment
   * @param rationaleResId the resource ID for the rationale message to show
   */
  static public void requestAudioPermissions(final PermissionFragment permissionFragment, int rationaleResId)
  {
    // Code 9 is fixed here, so callers receive audio results under 9 rather than a code they pass
    // in.
    final int code = 9;
    // Only RECORD_AUDIO is checked, but MODIFY_AUDIO_SETTINGS is requested alongside it.
    if(ContextCompat.checkSelfPermission(permissionFragment.getContext(), RECORD_AUDIO) != PackageManager.PERMISSION_GRANTED)
    {
      // if record audio permission is not yet granted
      // permission must be requested
      final boolean showPermissionRationale =
              permissionFragment.shouldShowRequestPermissionRationale(RECORD_AUDIO) && (rationaleResId != -1);
      if (showPermissionRationale)
      {
        final MessageDialog dialog = new MessageDialog();
        dialog.setMessageResId(rationaleResId);
        dialog.setListener(new MessageDialog.MessageListener()
        {

          @Override
          public void onConfirmed()
          {
            permissionFragment.requestPermissions(new String[]{RECORD_AUDIO, MODIFY_AUDIO_SETTINGS}, code);
          }
        });
        dialog.show(permissionFragment.getFragmentManager(), "");
      }
      else
      {
        permissionFragment.requestPermissions(new String[]{RECORD_AUDIO, MODIFY_AUDIO_SETTINGS}, code);
      }
    }
    else
    {
      permissionFragment.onPermissionGranted(code);
    }
  }

  /**
   * Request permission to read data from shared storage.
   * @param permissionFragment the requesting fragment
   * @param rationaleResId the resource ID for the rationale message to show
   */
  static public void requestStoragePermission(final PermissionFragment permissionFragment, int rationaleResId)
  {
    // Fixed code 8 identifies results of this storage read request.
    final int code = 8;
    if(ContextCompat.checkSelfPermission(permissionFragment.getContext(), READ_EXTERNAL_STORAGE) !=
            PackageManager.PERMISSION_GRANTED)
    {
      // if storage permission is not yet granted
      // permission must be requested
      final boolean showPermissionRationale =
              permissionFragment.shouldShowRequestPermissionRationale(READ_EXTERNAL_STORAGE) &&
              (rationaleResId != -1);
      if (showPermissionRationale)
      {
        final MessageDialog dialog = new MessageDialog();
        dialog.setMessageResId(rationaleResId);
        dialog.setListener(new MessageDialog.MessageListener()
        {

          @Override
          public void onConfirmed()
          {
            permissionFragment.requestPermissions(new String[]{READ_EXTERNAL_STORAGE}, code);
          }
        });
        dialog.show(permissionFragment.getFragmentManager(), "");
      }
      else
      {
        permissionFragment.requestPermissions(new String[]{READ_EXTERNAL_STORAGE}, code);
      }
    }
    else
    {
      permissionFragment.onPermissionGranted(code);
    }
  }

  /**
   * Request permission to write data to shared storage.
   * On Android 11 and newer the permission is treated as granted.
   * @param permissionFragment the requesting fragment
   * @param rationaleResId the resource ID for the rationale message to show
   */
  static public void requestWriteStoragePermission(final PermissionFragment permissionFragment,int rationaleResId)
  {
    // Code 7 is shared with requestWriteStorageActivityPermission, so a result handler cannot tell
    // the two apart by code.
    final int code = 7;
    // From Android 11 the permission check is skipped and the else branch reports the grant at
    // once without asking the system.
    if(Build.VERSION.SDK_INT < Build.VERSION_CODES.R &&
       ContextCompat.checkSelfPermission(permissionFragment.getContext(), WRITE_EXTERNAL_STORAGE) !=
                PackageManager.PERMISSION_GRANTED)
    {
      // if storage permission is not yet granted
      // permission must be requested
      final boolean showPermissionRationale =
              permissionFragment.shouldShowRequestPermissionRationale(WRITE_EXTERNAL_STORAGE) &&
              (rationaleResId != -1);
      if (showPermissionRationale)
      {
          final MessageDialog dialog = new MessageDialog();
          dialog.setMessageResId(rationaleResId);
          dialog.setListener(new MessageDialog.MessageListener()
          {

              @Override
              public void onConfirmed()
              {
                  permissionFragment.requestPermissions(new String[]{WRITE_EXTERNAL_STORAGE}, code);
              }
          });
          dialog.show(permissionFragment.getFragmentManager(), "");
      }
      else
      {
          permissionFragment.requestPermissions(new String[]{WRITE_EXTERNAL_STORAGE}, code);
      }
    }
    else
    {
      permissionFragment.onPermissionGranted(code);
    }
  }
  
  /**
   * Activity variant with a fixed rationale message; it checks neither the SDK level nor whether
   * the permission is already held, so it always goes through the rationale or a system request.
   */
  static public void requestWriteStorageActivityPermission(final AppCompatActivity activity)
  {
    final int code = 7;
    final boolean showPermissionRationale =
            ActivityCompat.shouldShowRequestPermissionRationale(activity, WRITE_EXTERNAL_STORAGE);
    if (showPermissionRationale)
    {
      final MessageDialog dialog = new MessageDialog();
      dialog.setMessageResId(R.string.msg_storage_permission_write);
      dialog.setListener(new MessageDialog.MessageListener()
      {

        @Override
        public void onConfirmed()
        {
          ActivityCompat.requestPermissions(activity, new String[]{WRITE_EXTERNAL_STORAGE}, code);
        }
      });
      dialog.show(activity.getSupportFragmentManager(), "");
    }
    else
    {
      ActivityCompat.requestPermissions(activity, new String[]{WRITE_EXTERNAL_STORAGE}, code);
    }
  }

  public static void requestBackgroundLocation(AppCompatActivity activity)
  {
    // The time is recorded before any dialog, so it is stored even if the user later cancels.
    recordPermissionRequestTime(BACKGROUND_PERMISSION_REQUEST);
    // From Android 11 the decision moves to requestBackgroundLocationWithRationale, which makes no
    // system request unless its dialog is confirmed.
    if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.R)
    {
      // Android 11 and newer: explain the settings option before requesting
      requestBackgroundLocationDefault(activity);
    }
    else
    {
      final boolean showPermissionRationale =
              ActivityCompat.shouldShowRequestPermissionRationale(activity, ACCESS_BACKGROUND_LOCATION);
      if (showPermissionRationale)
      {
        final MessageDialog dialog = new MessageDialog();
        dialog.setMessageResId(R.string.msg_background_permission_rationale);
        dialog.setListener(new MessageDialog.MessageListener()
        {
          @Override
          public void onConfirmed()
          {
            requestBackgroundLocationNow(activity);
          }
        });
        dialog.show(activity.getSupportFragmentManager(), "");
      }
      else
      {
        // Before Android 11 the system is asked directly when no rationale is due.
        ActivityCompat.requestPermissions(activity, new String[]{ACCESS_BACKGROUND_LOCATION}, BACKGROUND_LOCATION_RESULT);
      }
    }
  }
  
  /**
   * Called only from the rationale dialog on the pre-Android-11 path.
   */
  private static void requestBackgroundLocationNow(final AppCompatActivity activity)
  {
    ActivityCompat.requestPermissions(activity, new String[]{ACCESS_BACKGROUND_LOCATION}, BACKGROUND_LOCATION_RESULT);
  }
  
  public static void requestBackgroundLocationDefault(AppCompatActivity activity)
  {
    // background location has to be granted with the "allow all the time" option
    requestBackgroundLocationWithRationale(activity, BACKGROUND_LOCATION_RESULT);
  }
  
  /**
   * Request permission to access the location in the background after explaining
   * which option has to be chosen.
   * @param activity the requesting activity
   * @param requestCode the request code reported if no rationale is shown
   */
  public static void requestBackgroundLocationWithRationale(AppCompatActivity activity, final int requestCode)
  {
    // getBackgroundPermissionOptionLabel supplies the system's own label for the always-allow
    // choice, formatted into the message so it matches the wording the user will see.
    final boolean showPermissionRationale =
            ActivityCompat.shouldShowRequestPermissionRationale(activity, ACCESS_BACKGROUND_LOCATION);
    if (showPermissionRationale)
    {
      AlertDialog.Builder builder =
              new AlertDialog.Builder(activity);
      // Not cancellable and ignoring outside touches, the dialog ends only through one of its two
      // buttons, so each path yields either a request or a denial.
      builder.setCancelable(false)
              .setTitle(R.string.background_location_dialog_title)
              .setMessage(activity.getString(R.string.msg_request_background_location_detailed, activity.getPackageManager().getBackgroundPermissionOptionLabel()))
              .setPositiveButton(R.string.ok_button_text,
                      (d,i)->requestBackgroundLocationFromDialog(activity, d, i))
              .setNegativeButton(R.string.cancel,
                      (d, i)->denyBackgroundLocation(activity, d, i));
      Dialog dialog = builder.create();
      dialog.setCanceledOnTouchOutside(false);
      dialog.show();
    }
    else
    {
      // no rationale provided
      activity.onRequestPermissionsResult(requestCode, new String[]{ACCESS_BACKGROUND_LOCATION}, new int[]{PackageManager.PERMISSION_DENIED});
    }
  }
  
  private static void requestBackgroundLocationFromDialog(AppCompatActivity activity, DialogInterface d, int i)
  {
    ActivityCompat.requestPermissions(activity, new String[]{ACCESS_BACKGROUND_LOCATION}, BACKGROUND_LOCATION_RESULT);
  }
  
  /**
   * Tell the activity that background location access was denied
   * @param activity the activity that requested the permission
   * @param d the dialog that was used
   * @param i the button id
   * @see AppCompatActivity
   */
  private static void denyBackgroundLocation(AppCompatActivity activity, DialogInterface d, int i)
  {
    // The synthetic result uses BACKGROUND_LOCATION_RESULT so it reaches the same handler as a
    // real system answer.
    activity.onRequestPermissionsResult(BACKGROUND_LOCATION_RESULT, new String[]{ACCESS_BACKGROUND_LOCATION}, new int[]{PackageManager.PERMISSION_DENIED});
  }
  
  /**
   * Listener that does nothing, so the cancel button only closes the dialog.
   */
  private static void onDialogDismissed(DialogInterface dialog, int which)
  {
    // Do nothing
  }
  
  public static void requestCameraPermission(PermissionFragment permissionFragment, int rationaleResId)
  {
    // Uses the camera code 3 shared from PermissionBase.
    final int code = ACTION_PERMISSION_CAMERA;
    // Same check, rationale and immediate-grant flow as the storage and audio requests.
    if(ContextCompat.checkSelfPermission(permissionFragment.getContext(), CAMERA) !=
            PackageManager.PERMISSION_GRANTED)
    {
      // if camera permission is not yet granted
      // permission must be requested
      final boolean showPermissionRationale =
              permissionFragment.shouldShowRequestPermissionRationale(CAMERA) &&
              (rationaleResId != -1);
      if (showPermissionRationale)
      {
        final MessageDialog dialog = new MessageDialog();
        dialog.setMessageResId(rationaleResId);
        dialog.setListener(new MessageDialog.MessageListener()
        {

          @Override
          public void onConfirmed()
          {
            permissionFragment.requestPermissions(new String[]{CAMERA}, code);
          }
        });
        dialog.show(permissionFragment.getFragmentManager(), "");
      }
      else
      {
        permissionFragment.requestPermissions(new String[]{CAMERA}, code);
      }
    }
    else
    {
      permissionFragment.onPermissionGranted(code);
    }
  }
  
  public static void requestBluetoothPermissions(AppCompatActivity activity)
  {
    // The time is stored before asking, so a later isTimestampExpired check on
    // BLUETOOTH_PERMISSION_REQUEST can throttle repeat prompts.
    recordPermissionRequestTime(BLUETOOTH_PERMISSION_REQUEST);
    // Either permission needing a rationale is enough to show the explanation; both permissions
    // are always requested together.
    final boolean showPermissionRationale =
            ActivityCompat.shouldShowRequestPermissionRationale(activity, BLUETOOTH_SCAN) || ActivityCompat.shouldShowRequestPermissionRationale(activity, BLUETOOTH_CONNECT);
    if (!showPermissionRationale)
    {
      ActivityCompat.requestPermissions(activity, new String[]{BLUETOOTH_SCAN, BLUETOOTH_CONNECT}, BLUETOOTH_PERMISSION_RESULT);
    }
    else
    {
      AlertDialog.Builder builder =
              new AlertDialog.Builder(activity);
      builder.setCancelable(false)
              .setTitle(R.string.bluetooth_permission_required)
              .setMessage(activity.getString(R.string.msg_bluetooth_permission_required))
              .setPositiveButton(R.string.ok_button_text,
                      (d,i)->requestBluetoothFromDialog(activity, d, i))
              .setNegativeButton(R.string.cancel,
                      (d, i)->denyBluetooth(activity, d, i));
      Dialog dialog = builder.create();
      dialog.setCanceledOnTouchOutside(false);
      dialog.show();
    }
  }
  
  private static void requestBluetoothFromDialog(AppCompatActivity activity, DialogInterface d, int i)
  {
    ActivityCompat.requestPermissions(activity, new String[]{BLUETOOTH_SCAN, BLUETOOTH_CONNECT}, BLUETOOTH_PERMISSION_RESULT);
  }
  
  private static void denyBluetooth(AppCompatActivity activity, DialogInterface d, int i)
  {
    // Cancelling reports a denial through the activity's own result method under
    // BLUETOOTH_PERMISSION_RESULT.
    activity.onRequestPermissionsResult(BLUETOOTH_PERMISSION_RESULT, new String[]{BLUETOOTH_SCAN, BLUETOOTH_CONNECT}, new int[]{PackageManager.PERMISSION_DENIED});
  }
  
  /**
   * Unlike the location and Bluetooth requests, this records no request time and has no SDK check;
   * hasNotificationPermission is where versions before Android 13 count as granted.
   */
  public static void requestNotificationPermission(AppCompatActivity activity)
  {
    if(ActivityCompat.shouldShowRequestPermissionRationale(activity, POST_NOTIFICATIONS))
    {
      AlertDialog.Builder builder =
              new AlertDialog.Builder(activity);
      builder.setCancelable(false)
              .setTitle(R.string.activity_title_settings)
              .setMessage(R.string.notification_permission)
              .setPositiveButton(R.string.ok_button_text,
                      (dialog,which)->requestNotificationFromDialog(activity, dialog, which))
              .setNegativeButton(R.string.cancel,
                      (dialog, which)->denyNotification(activity, dialog, which));
      Dialog dialog = builder.create();
      dialog.setCanceledOnTouchOutside(false);
      dialog.show();
    }
    else
    {
      ActivityCompat.requestPermissions(activity, new String[]{POST_NOTIFICATIONS}, NOTIFICATION_PERMISSION_RESULT);
    }
  }
  
  private static void requestNotificationFromDialog(AppCompatActivity activity, DialogInterface d, int i)
  {
    ActivityCompat.requestPermissions(activity, new String[]{POST_NOTIFICATIONS}, NOTIFICATION_PERMISSION_RESULT);
  }
  
  private static void denyNotification(AppCompatActivity activity, DialogInterface d, int i)
  {
    // Cancel produces a synthetic denial under NOTIFICATION_PERMISSION_RESULT.
    activity.onRequestPermissionsResult(NOTIFICATION_PERMISSION_RESULT, new String[]{POST_NOTIFICATIONS}, new int[]{PackageManager.PERMISSION_DENIED});
  }
  
  /**
   * Requests one permission for a fragment under the caller's code; the time is always recorded
   * under LOCATION_PERMISSION_REQUEST_TIME, whatever permission is passed.
   */
  public static void requestFragmentPermission(PermissionFragment fragment, String permission, int code, boolean handleBrokenBackgroundPermissionGrant)
  {
    recordPermissionRequestTime(LOCATION_PERMISSION_REQUEST_TIME);
    String[] permissionArray;
    // Only on Android 10, and only when the flag is set, is background location added to the same
    // request; on other versions only the given permission is requested.
    if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q &&
       Build.VERSION.SDK_INT < Build.VERSION_CODES.R &&
      handleBrokenBackgroundPermissionGrant)
    {
      // on Android 10 the background location is requested along with it
      permissionArray = new String[]{permission, ACCESS_BACKGROUND_LOCATION};
    }
    else
    {
      permissionArray = new String[]{permission};
    }
    // The rationale depends only on the main permission, and the message shown is always the
    // location rationale.
    final boolean showPermissionRationale = fragment.shouldShowRequestPermissionRationale(permission);
    if (showPermissionRationale)
    {
      // should show rationale
      MessageDialog dialog = new MessageDialog();
      dialog.setMessageResId(R.string.msg_location_permission_rationale);
      dialog.setListener(new MessageDialog.MessageListener()
      {
        @Override
        public void onConfirmed()
        {
          AppLog.logInfo("requesting permission " + permission + " with code " + code + " after rationale");
          fragment.requestPermissions(permissionArray, code);
        }
      });
      // fragment.getActivity() must be non-null here, so the fragment has to be attached when the
      // rationale is shown.
      dialog.show(fragment.getActivity().getSupportFragmentManager(), "");
    }
    else
    {
      // permission can be requested directly
  
      AppLog.logInfo("requesting permission " + permission + " with code " + code);
      
      fragment.requestPermissions(permissionArray, code);
    }
  }
  
  
  /**
   * Always passes true, so on Android 10 background location is bundled with the request.
   */
  public static void requestActivityPermission(AppCompatActivity activity, String permission, int code)
  {
    requestActivityPermissionCompat(activity, permission, code, true);
  }
  
  /**
   * Activity twin of requestFragmentPermission with the same version rule, timestamp and rationale
   * message.
   */
  public static void requestActivityPermissionCompat(AppCompatActivity activity, String permission, int code, boolean handleBrokenBackgroundPermissionGrant)
  {
    recordPermissionRequestTime(LOCATION_PERMISSION_REQUEST_TIME);
    String[] permissionArray;
    if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q &&
       Build.VERSION.SDK_INT < Build.VERSION_CODES.R &&
      handleBrokenBackgroundPermissionGrant)
    {
      // on Android 10 the background location is requested along with it
      permissionArray = new String[]{permission, ACCESS_BACKGROUND_LOCATION};
    }
    else
    {
      permissionArray = new String[]{permission};
    }
    final boolean showPermissionRationale = ActivityCompat.shouldShowRequestPermissionRationale(activity, permission);
    if (showPermissionRationale)
    {
      // should show rationale
      MessageDialog dialog = new MessageDialog();
      dialog.setMessageResId(R.string.msg_location_permission_rationale);
      dialog.setListener(new MessageDialog.MessageListener()
      {
        @Override
        public void onConfirmed()
        {
          AppLog.logInfo("requesting permission " + permission + " with code " + code + " after rationale");
          ActivityCompat.requestPermissions(activity, permissionArray, code);
        }
      });
      dialog.show(activity.getSupportFragmentManager(), "");
    }
    else
    {
      // permission can be requested directly
  
      AppLog.logInfo("requesting permission " + permission + " with code " + code);
      
      ActivityCompat.requestPermissions(activity, permissionArray, code);
    }
  }
  
  /**
   * Shows a dialog that cannot be cancelled, whose positive button opens this app's settings page
   * via openAppSettings and whose negative button only closes it; resourceId supplies the message.
   */
  public static void showOpenSettingsDialog(Fragment fragment, int resourceId)
  {
    // requireContext throws if the fragment is not attached, unlike the null check inside
    // openAppSettings.
    final AlertDialog.Builder builder = new AlertDialog.Builder(fragment.requireContext());
    builder.setTitle(R.string.title_permission_denied)
            .setMessage(resourceId)
            .setCancelable(false)
            .setNegativeButton(android.R.string.cancel, PermissionHelper::onDialogDismissed)
            .setPositiveButton(R.string.action_approve_permission,
                    (dialog, which)->
                        openAppSettings(fragment, dialog, which));
    final Dialog dialog = builder.create();
    dialog.setCancelable(false);
    dialog.setCanceledOnTouchOutside(false);
    dialog.show();
  }
}

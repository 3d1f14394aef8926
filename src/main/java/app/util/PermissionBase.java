/*
 * Shared constants for permission handling: permission name strings, preference keys under which
 * PermissionHelper stores when a request was made, and request codes sent with permission requests
 * and matched again in onRequestPermissionsResult.
 */
package app.util;

public abstract class PermissionBase
{
  // values of android.Manifest.permission
  public static final String BLUETOOTH_SCAN = "android.permission.BLUETOOTH_SCAN";
  static public final String BLUETOOTH_CONNECT = "android.permission.BLUETOOTH_CONNECT";
  static public final String READ_CALENDAR = "android.permission.READ_CALENDAR";
  static public final String WRITE_CALENDAR = "android.permission.WRITE_CALENDAR";
  static public final String READ_CONTACTS = "android.permission.READ_CONTACTS";
  static public final String WRITE_CONTACTS = "android.permission.WRITE_CONTACTS";
  static public final String RECORD_AUDIO = "android.permission.RECORD_AUDIO";
  static public final String MODIFY_AUDIO_SETTINGS = "android.permission.MODIFY_AUDIO_SETTINGS";
  static public final String READ_EXTERNAL_STORAGE = "android.permission.READ_EXTERNAL_STORAGE";
  static public final String WRITE_EXTERNAL_STORAGE = "android.permission.WRITE_EXTERNAL_STORAGE";
  static public final String POST_NOTIFICATIONS = "android.permission.POST_NOTIFICATIONS";
  static public final String CAMERA = "android.permission.CAMERA";
  static public final String ACCESS_BACKGROUND_LOCATION = "android.permission.ACCESS_BACKGROUND_LOCATION";
  /**
   * These three keys name preferences that hold a request time as a decimal millisecond string,
   * written by recordPermissionRequestTime and read by the timestamp checks.
   */
  public static final String LOCATION_PERMISSION_REQUEST_TIME = "locationPermissionRequestTime";
  public static final String BACKGROUND_PERMISSION_REQUEST = "locationBackgroundPermissionRequestTime";
  public static final String BLUETOOTH_PERMISSION_REQUEST = "bluetoothPermissionRequestTime";
  /**
   * Request codes; keep them distinct from each other and from the fixed codes 7, 8 and 9 inside
   * PermissionHelper so results stay distinguishable.
   */
  public static final int BLUETOOTH_PERMISSION_RESULT = 10;
  public static final int NOTIFICATION_PERMISSION_RESULT = 11;
  public static final int BACKGROUND_LOCATION_RESULT = 6;
  public static final int ACTION_PERMISSION_CAMERA = 3;
}

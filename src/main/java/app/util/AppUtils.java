package app.util;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.res.ColorStateList;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.PorterDuff;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.text.SpannableString;
import android.text.TextUtils;
import android.text.style.ForegroundColorSpan;
import android.util.Log;
import android.util.Patterns;
import android.view.MenuItem;
import android.view.ViewTreeObserver;
import android.widget.Button;
import android.widget.Toast;

import androidx.core.widget.NestedScrollView;

import de.teldatix.android.eyeguidecf.EyeGuideCFApp;
import de.teldatix.android.eyeguidecf.FileStorage;
import de.teldatix.android.eyeguidecf.R;

import app.agenda.Lecture;
import app.db.DatabaseHolder;
import app.exhibit.Exhibitable;
import app.featureconfig.AppLog;
import app.featureconfig.FeatureConfig;
import app.model.FlaggedEntity;
import app.oauth.SyncManager;

import java.io.BufferedWriter;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.io.InputStream;
import java.io.UnsupportedEncodingException;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.text.DateFormat;
import java.text.DecimalFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.Locale;
import java.util.Random;
import java.util.TimeZone;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.json.JSONObject;

/**
 * helper functions
 */
public abstract class AppUtils {

  /**
   * Shared by parseDateTime and formatDateTime in the device zone. The zone-specific methods copy
   * only its pattern.
   */
  private static final SimpleDateFormat dateTimeFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm", Locale.ROOT);
	private static final SimpleDateFormat rfc822DateFormat = new SimpleDateFormat("EEE, dd MMM yyyy HH:mm:ss ZZZ", Locale.ENGLISH);
  
	/**
	 * The pattern has no separator between date and time. For example, 25 Jan 2016 14:35:33 UTC is
	 * "2016-01-2514:35:33". parseIsoDate strips "T" and "Z" to match it.
	 */
	private static final DateFormat utcIsoFormat = createUtcIsoFormat();

	/**
	 * interprets the wall-clock time of the given date in the event's timezone
	 */
	public static Date toUtcTime(Date localTime) {
		// Formats in the device zone at minute precision, then reads the same wall-clock text in
		// the event zone. Seconds and milliseconds are dropped. On failure the input is returned
		// unchanged.
		String dateStr = AppUtils.formatDateTime(localTime);

		try {
			return AppUtils.parseDateInZone(dateStr, FeatureConfig.getEventTimeZone());
		}
		catch(Exception ex) {
			AppLog.logUnknownThrowable(ex);
		}
		return localTime;
	}

  /**
   * tries to find the given file in the background directory
   */
  public static File findFile(String filename) {
    FileStorage.INSTANCE.ensureDirectories();
    File file = FileStorage.INSTANCE.getBackgroundFile(filename);
    if((file!=null) && file.exists()) {
      return file;
    }
    return null;
  }
  /**
   * tries to find a scaled version of the given file in the background directory
   */
  public static File findScaledFile(String filename, int maxWidth) {
    // Two sizes exist: suffix 320 below maxWidth 320, otherwise 640. Example: "bg.png" with
    // maxWidth 480 looks for "bg_640.png". The name needs a dot, and only the first two
    // dot-separated parts are kept.
    int width = 320;
    String[] names = filename.split("\\.");
    if(maxWidth>=320) width = 640;
    filename = names[0] + "_" + width + "." + names[1];
    
    File file = FileStorage.INSTANCE.getBackgroundFile(filename);
    if((file!=null) && file.exists()) {
      return file;
    }
    return null;
  }


  /**
   * tries to find a localized version of the given file in the background directory
   */
  public static File findLocalizedFile(String filename, boolean scaled) {

    // Lookup order is device language, then English, then the unlocalized name. The first entry of
    // the first non-empty listing wins. Without scaled, only the unlocalized name is tried.
    if (scaled) {
      File[] results = FileStorage.INSTANCE.listBackgroundFiles(filename + "_" + FileStorage.INSTANCE.getLanguageCode());
      if ((results != null) && (results.length > 0)) {
        return results[0];
      }
      results = FileStorage.INSTANCE.listBackgroundFiles(filename + "_en"); //default localized image
      if ((results != null) && (results.length > 0)) {
        return results[0];
      }
    }

    File[] results = FileStorage.INSTANCE.listBackgroundFiles(filename); //original image without localization
    if((results != null) && (results.length>0)) {
      return results[0];
    }
    return null;
  }


	public static Bitmap decodeCachedBitmap(File downloadFile, BitmapFactory.Options options) {
		if(options==null) options = new BitmapFactory.Options();
		
    // These flags are written into the caller's options object, even when the file is null.
    options.inInputShareable = true;
    options.inPurgeable = true;
    options.inDither = false;
    options.inScaled = false;
		
		if(downloadFile == null) return null;

		// Bitmaps are cached under the absolute path. A miss decodes from disk and stores the
		// result under the same key.
		Bitmap bitmap = EyeGuideCFApp.getInstance().getCachedBitmap(downloadFile.getAbsolutePath());
	
		if(bitmap == null) {
			AppLog.logInfo("Getting bitmap from Cache failed");
			bitmap = BitmapFactory.decodeFile(downloadFile.getAbsolutePath(), options);

			EyeGuideCFApp.getInstance().cacheBitmap(downloadFile.getAbsolutePath(), bitmap);
		}
		
		return bitmap;
	}	
	
	/**
	 * Expects decimal strings for red, green, blue and an optional alpha. Fewer than three entries
	 * give 0. Example: {"255","0","0"} gives 0xFFFF0000. Non-numeric entries throw
	 * NumberFormatException.
	 */
	public static int parseArgbColor(String[] color) {
		int result = 0;
		
		if(color == null) return 0;
				
		if (color.length >= 3) {
			int red = Integer.parseInt(color[0]);
			int green = Integer.parseInt(color[1]);
			int blue = Integer.parseInt(color[2]);
			int alpha = 255;
			if(color.length > 3) {
				alpha = Integer.parseInt(color[3]);
			}
			result = Color.argb(alpha, red, green, blue);
		}

		return result;
	}

	/**
	 * returns the field by index (case-insensitive)
	 */
	public static synchronized int getColumnIndexIgnoreCase(Cursor cursor, final String columnName) {
		int columnIndex = -1;

		// Needs at least one row: an empty cursor gives -1 even when the column exists. Case
		// conversion here uses the default locale.
		if ((cursor != null) && (cursor.getCount() >= 1)) {
			if ((columnName != null) && !TextUtils.isEmpty(columnName)) {
				columnIndex = cursor.getColumnIndex(columnName);
				if (columnIndex > -1)
					return columnIndex;

				columnIndex = cursor.getColumnIndex(columnName.toUpperCase());
				if (columnIndex > -1)
					return columnIndex;
				
				columnIndex = cursor.getColumnIndex(columnName.toLowerCase());
				if (columnIndex > -1)
					return columnIndex;
			}
		}
		return columnIndex;
	}

	/**
	 * returns the default date separator for the current language
	 * @return the first non-word character of the default pattern, "." if there is none
	 */
	public static String getDefaultDateSeparator() {
		String result = ".";
		SimpleDateFormat df = new SimpleDateFormat();
		String format = df.toPattern();
		// First non-word character of the default pattern, e.g. "." in "dd.MM.yy HH:mm" or "/" in
		// "M/d/yy h:mm a".
		Pattern p = Pattern.compile("[^\\w]");
		Matcher m = p.matcher(format);

		if(m.find()) {
			String separator = m.group(0);
			if(!TextUtils.isEmpty(separator)) {
				result = separator;
			}
		}

		return result;
	}

	public static String getDateSeparator(Locale locale) {
		String result = ".";
		DateFormat format1 = DateFormat.getDateInstance(DateFormat.SHORT, locale);
		// Formats today in SHORT style and takes the first non-word character, e.g. "/" from
		// "1/25/16".
		String dateStr = format1.format(new Date());

		Pattern p = Pattern.compile("[^\\w]");
		Matcher m = p.matcher(dateStr);
		
		if(m.find()) {
			String separator = m.group(0);
			if(!TextUtils.isEmpty(separator)) {
				result = separator;
			}
		}
		
		return result;
	}
	

  public static Double getDoubleColumn(Cursor cursor, String fieldName) {
	  int index = cursor.getColumnIndex(fieldName);
	  if(index > -1) {
		 return cursor.getDouble(index);
	  }
	  // Double.MAX_VALUE marks a missing column. The cursor must be non-null and positioned on a
	  // row.
	  return Double.MAX_VALUE;
  }


	public static int getMenuIconResId(FlaggedEntity entity, int state) {
		int result = 0;
		
		// Bit 2 set, or a zero state, selects the add icon. Otherwise bit 4 takes precedence over
		// bit 8, and a state with neither returns 0 (no icon). Example: state 12 gives the star.
		if(((state & 2) == 0) && (state != 0)) {
			if((state & 4) != 0) {
				result = R.drawable.ic_star;
			}
			else if((state & 8) != 0) {
				if(entity instanceof Lecture) {
					result = R.drawable.ic_star;
					// For lectures with bit 8, the alarm icon replaces the star only while talk
					// reminders are enabled.
					if(SyncManager.getInstance().isTalkRemindersEnabled()) {
						result = R.drawable.ic_alarm_on;
					}
				}
				else {
					result = R.drawable.ic_bucket;
				}
			}
		}
		else {
			result = R.drawable.ic_plus;
		}
	
		return result;
	}

	public static int getListIconResId(Exhibitable entity, int state) {
		int result = 0;
		
		if(((state & 2) == 0) && (state != 0)) {
			if((state & 4) != 0) {
				result = R.drawable.ic_star;
			}
			else if((state & 8) != 0) {
				result = R.drawable.ic_bucket;
			}
		}
		else {
			result = R.drawable.ic_plus;
		}
	
		return result;
	}

	public static int getStatusIconResId(int state) {
		int result = 0;
		
		// Only bit 4 maps to an icon here. Other non-zero states without bit 2 return 0.
		if(((state & 2) == 0) && (state != 0)) {
		        
			if((state & 4) != 0) {
				result = R.drawable.ic_overlay_favorite_32dp;
			}
		}
		else {
			result = R.drawable.ic_my_tours_cross;
		}
	
		return result;
	}

	/**
	 * Each step divides by 1024, and the unit stops at GBytes: "1536" gives "1.50 KBytes".
	 * Non-numeric input throws before the try below.
	 */
	public static String formatSizeString(String filesize) {
		float field = Float.parseFloat(filesize);
		String unit = "Bytes";
		if(field >= 1024.0) {
			field = field / 1024;
			unit = "KBytes";
		}
		if(field >= 1024.0) {
			field = field / 1024;
			unit = "MBytes";
		}
		if(field >= 1024.0) {
			field = field / 1024;
			unit = "GBytes";
		}
		
		// "####.00" prints values below 1 without a leading zero, e.g. 0.5 gives ".50". Separators
		// follow the default locale.
		DecimalFormat format = new DecimalFormat("####.00");
		format.setMinimumFractionDigits(2);
		String formatted = "";
		try {
			formatted = format.format(field);
		}
		catch(Exception ignore) {
			//ignore
		}
		formatted += " " + unit;

		return formatted;
	}
	
	/**
	 * Pairs the n-th pipe value of str1 with the n-th of str2, using the app's hall-stand
	 * separator, and joins the pairs with ", ". An empty str1 gives "" even when str2 has values.
	 */
	public static String joinPipeSeparated(String str1, String str2) {

    if (TextUtils.isEmpty(str1))
      return "";
    if (TextUtils.isEmpty(str2))
      return str1;

    String separator = ", ";
    StringBuilder result = new StringBuilder();

    // split drops trailing empty strings, so "S1|" gives one element, and later entries of str1
    // get no second value. Extra entries in str2 are ignored.
    String[] values1 = str1.split("\\|");
    String[] values2 = str2.split("\\|");

    int index = 0;
    for (String val1 : values1) {
      result.append(val1);
      if (values2.length > index) {
        String val2 = values2[index];
        if (!TextUtils.isEmpty(val2)) {
          result.append(EyeGuideCFApp.getInstance().hallStandSeparator);
          result.append(val2);
        }
      }
      result.append(separator);
      index++;
    }
    // Removes the ", " appended after the last pair.
    result.delete(result.length() - separator.length(), result.length());
    return result.toString().trim();
  }

		/**
		 * parses the string and returns the integer value or the given default value if it can't be parsed 
		 */
		public static int parseIntOrDefault(final String value, int defaultValue) {
			try {
				// Null, empty, non-numeric or out-of-range text gives the default. Spaces are not
				// trimmed, so " 5" also gives the default.
				if((value != null) && !value.isEmpty()) {
					return Integer.valueOf(value);
				}
			}
			catch(Exception ex) {
				//ignore
			}
			return defaultValue;
		}

	/**
	 * returns the content or -1 if no column or no value was found
	 * 
	 * @param cursor the database cursor
	 * @param fieldName
	 * @return the integer value of the column or -1
	 */
	public static Integer getIntegerColumn(Cursor cursor, String fieldName) {
		// A missing column, empty text or "null" give -1, which cannot be told apart from a stored
		// -1. Non-numeric text throws NumberFormatException.
		String value = getStringColumn(cursor, fieldName);
		if(!TextUtils.isEmpty(value)) {
			return Integer.valueOf(value);
		}
		return -1;
	}

	/**
	 * Formats the given date time in UTC in ISO format
	 * @param date the date time
	 * @return the iso date time string like: 2016-01-22 14:35:33
	 */
	public static String formatUtcDateTime(Date date) {
		DateFormat fmt = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.ROOT);
		fmt.setTimeZone(TimeZone.getTimeZone("UTC"));
		return fmt.format(date);
	}

  public static String formatLongDateTime(Date date, boolean extendedInfo) {
    DateFormat fullDateFormat = getLongDateFormat();
    String result = fullDateFormat.format(date);
    if (extendedInfo) {
      result += " " + getTimeFormat().format(date);
    }
    return result;
  }

	/**
	 * returns the major version before the app's current major version
	 * (only for apps having a versionname like x.x)
	 */
	public static String getPreviousMajorVersion() {
		String result = "0";
		
		// getAppVersionName returns only the part before the first dot, so "5.2" gives "5" and
		// this returns "4". A non-numeric part is logged and "0" is returned.
		String majorVersionStr = getAppVersionName();
		try {
			int majorVersion = Integer.parseInt(majorVersionStr);
			majorVersion--;
			result = Integer.toString(majorVersion);
			
		}
		catch(Exception ex) {
			AppLog.logUnknownThrowable(ex);
		}
		
		return result;
	}

	/**
	 * returns the string value of the field (case-insensitive field name)
	 */
	public static synchronized String getStringColumn(Cursor cursor, final String stringColumn) {
		String result = "";
		if ((cursor != null) && (cursor.getCount() >= 1)) {
			// A cursor that has not been moved yet is placed on its first row, which changes the
			// caller's cursor position.
			if(cursor.getPosition() == -1) {
				cursor.moveToFirst();
			}
			
			int columnIndex = cursor.getColumnIndex(stringColumn);
			if(columnIndex > -1) {
				result = cursor.getString(columnIndex);
			}
			else {
				// English casing keeps the conversion independent of the device language, e.g. the
				// Turkish mapping of "i".
				Locale locale = Locale.ENGLISH;
				columnIndex = cursor.getColumnIndex(stringColumn.toUpperCase(locale));
				if(columnIndex > -1) {
					result = cursor.getString(columnIndex);
				}
				else {
					columnIndex = cursor.getColumnIndex(stringColumn.toLowerCase(locale));
					if(columnIndex > -1) {
						result = cursor.getString(columnIndex);
					}
					else {
						AppLog.logInfo("WARNING: unknown field: " + stringColumn);
					}
				}
			}
		}
	
		// SQL NULL and the literal text "null" in any case both come back as "". A null or empty
		// cursor also yields "".
		if(result == null) return "";
		
		if(!TextUtils.isEmpty(result) && result.equalsIgnoreCase("null")) return "";
		
		return result;
	}
	

	public static int getThemeResId(int state) {
		int result = 0;
		
		if(((state & 2) == 0) && (state != 0)) {
			if((state & 4) != 0) {
				result = R.string.state_favorite;
			}
		}
		else {
			result = R.string.state_add;
		}
	
		return result;
	}

  public static DateFormat getLocaleDateFormat() {
    DateFormat result = null;
    String language = java.util.Locale.getDefault().getLanguage();
    if("zh".equals(language)) {
      //force the long format for zh
      result = android.text.format.DateFormat.getLongDateFormat(EyeGuideCFApp.getInstance().getApplicationContext());
    }
    else {
      result = android.text.format.DateFormat.getDateFormat(EyeGuideCFApp.getInstance().getApplicationContext());
    }

    return result;
  }

  private static DateFormat getLongDateFormat() {
    return android.text.format.DateFormat.getLongDateFormat(EyeGuideCFApp.getInstance().getApplicationContext());
  }

  private static DateFormat getTimeFormat() {
    return android.text.format.DateFormat.getTimeFormat(EyeGuideCFApp.getInstance().getApplicationContext());
  }

	/**
	 * returns the default time separator for the current language
	 * @return the separator in front of the minutes, ":" if it can't be found
	 */
	public static String getTimeSeparator() {
		String result = ":";
		
		Calendar calendar = Calendar.getInstance();
    // Minute 33 cannot be confused with the hour digits 00 or 12, so the character just before
    // "33" is the separator. "0:33" and "12:33 AM" both yield ":".
    calendar.set(1900, 0, 1, 0, 33, 0);
		
		DateFormat format = android.text.format.DateFormat.getTimeFormat(EyeGuideCFApp.getInstance().getApplicationContext());
		String timeFormat24Hour = format.format(calendar.getTime());
		
		int index = timeFormat24Hour.indexOf("33");
		// Index 0 means nothing precedes the minutes, so the default ":" is kept.
		if(index >= 1) {
			String separatorStr = timeFormat24Hour.substring(index-1, index);
			if(!TextUtils.isEmpty(separatorStr)) {
				result = separatorStr;
			}
		}
		
		return result;
	}

  /**
   * returns a formatted date and time for now
   */
  public static String formatNow() {
    Date now = new Date();
    return formatCompactDateTime(now);
  }

  /**
   * checks whether there is an external files dir to store files to, shows a toast if not
   */
  public static boolean isConnectedOrWarn() {

		// Only the presence of an external files dir is checked. Without one, a long toast is
		// shown.
		if(FileStorage.hasExternalFilesDir()) return true;

		int duration = Toast.LENGTH_LONG;
		Toast toast = Toast.makeText(EyeGuideCFApp.getInstance().getApplicationContext(), R.string.missing_sd_card, duration);
		toast.show();

    return false;
  }

  /**
   * returns a formatted date string with date and time value like yyyyMMddHHmmss
   */
  public static String formatCompactDateTime(Date date) {
    SimpleDateFormat dateFormat = new SimpleDateFormat("yyyyMMddHHmmss", Locale.ROOT);
    String result = dateFormat.format(date);

    return result;
  }

  /**
   * returns a Date object which is the given hours, minutes and seconds later than the given date.
   *
   * @param date    a date to be extended
   * @param hours   number of hours to be added
   * @param minutes a number of minutes to be added
   * @param seconds a number of seconds to be added
   * @return a new Date object which is the given hours, minutes and seconds later than the given date.
   */
  public static Date addDuration(Date date, int hours, int minutes, int seconds) {
    Calendar calendar = Calendar.getInstance();
    calendar.setTime(date);

    // Zero amounts are skipped and negative amounts move the date backwards. Fields are added in
    // the device zone.
    if (hours != 0)
      calendar.add(Calendar.HOUR, hours);
    if (minutes != 0)
      calendar.add(Calendar.MINUTE, minutes);
    if (seconds != 0)
      calendar.add(Calendar.SECOND, seconds);

    return calendar.getTime();
  }

	/**
	 * Formats now which uses the formatUtcDateTime(Date date) method
	 * @return date as formatted string
	 */
	public static String formatUtcNow() {
		Date now = new Date();
		return formatUtcDateTime(now);
	}

	/**
	 * Schedules an alarm safely on Android 12+ (API 31+)
	 * by falling back to inexact delivery if exact alarm permission is missing.
	 *
	 * @param alarmManager The AlarmManager instance
	 * @param triggerType  The trigger type (e.g. AlarmManager.RTC_WAKEUP)
	 * @param triggerTime  The trigger time in millis
	 * @param pendingIntent The PendingIntent to launch when alarm fires
	 */
	public static void scheduleExactAlarm(
			AlarmManager alarmManager,
			int triggerType,
			long triggerTime,
			PendingIntent pendingIntent) {

		// setExactAndAllowWhileIdle exists from API 23 and also fires during Doze. Below that,
		// setExact is used.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
			if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
				// Android 12+ → check exact alarm permission
				if (alarmManager.canScheduleExactAlarms()) {
					alarmManager.setExactAndAllowWhileIdle(triggerType, triggerTime, pendingIntent);
				} else {
					// Fallback → inexact
					alarmManager.set(triggerType, triggerTime, pendingIntent);
				}
			} else {
				// Android 6 - 11 → exact allowed normally
				alarmManager.setExactAndAllowWhileIdle(triggerType, triggerTime, pendingIntent);
			}
		} else {
			// Android 5 and lower
			alarmManager.setExact(triggerType, triggerTime, pendingIntent);
		}
	}

	/**
   * returns a date range string separated by " - ", including the dates
   */
  public static String formatDateRange(Date startDate, Date endDate) {
    return formatDateRangeIncludingDate(startDate, endDate, true);
  }
	
	private static String toHexString(byte[] bytes) {
	  // Two lowercase hex digits per byte, high nibble first, so a SHA-256 digest becomes 64
	  // characters.
	  char[] hexChars = new char[bytes.length * 2];
	  for (int j = 0; j < bytes.length; j++) {
	    // Masking avoids sign extension: byte -1 becomes 255 and prints "ff" instead of producing
	    // a negative index.
	    int v = bytes[j] & 0xFF;
	    hexChars[j * 2] = hexDigits[v >>> 4];
	    hexChars[j * 2 + 1] = hexDigits[v & 0x0F];
	  }
	  return new String(hexChars);
	}

	protected static final char[] hexDigits = "0123456789abcdef".toCharArray();


	/**
   * returns a date range string, optionally including the dates
   */
  public static String formatDateRangeIncludingDate(Date startDate, Date endDate, boolean includeWeekday) {
    String[] startDateString = formatDateAndTimeParts(startDate);
    String[] endDateString = formatDateAndTimeParts(endDate);

    String result = buildDateRangeText(startDateString, endDateString, includeWeekday);

    return result;
  }

	/**
	 * returns the sha256 hash for the input in hex format.
	 * @param input
	 * @return sha256 hash in hex format
	 */
	public static String sha256Hex(String input) {
		try {
			// SHA-256 and UTF-8 are required on every Java platform, so the catch is not expected
			// to run. A null input throws NullPointerException.
			MessageDigest digest = MessageDigest.getInstance("SHA-256");
			
			byte[] buf = input.getBytes("UTF-8");
	    digest.update(buf, 0, buf.length);
	    byte[] result = digest.digest();
	    
	    return toHexString(result);
		} catch (NoSuchAlgorithmException | UnsupportedEncodingException e) {
			throw new RuntimeException("Cannot calculate hash");
		}
	}

  /**
   * Expects each array as [date, time], as built by formatDateAndTimeParts.
   */
  private static String buildDateRangeText(String[] startDate, String[] endDate, boolean includeDate) {
    String result;
		Context context = EyeGuideCFApp.getInstance();
		final String ALL_DAY = context.getString(R.string.all_day);
		final String AT = context.getString(R.string.at);
    // All-day detection works on the formatted time text. It needs a start at midnight and an end
    // at midnight or 23:59, in 24-hour or English 12-hour form. Other renderings fall through to
    // the time-range branches.
    if ((startDate[1].endsWith("00:00") || startDate[1].endsWith("12:00 AM"))
    && (endDate[1].endsWith("00:00") || endDate[1].endsWith("12:00 AM") || endDate[1].endsWith("23:59") || endDate[1].endsWith("11:59 PM"))) {
      if (includeDate) {
        result = startDate[0];

				// With all-day times, the same date gives "<date> <all day text>" and different
				// dates give "<start date> - <end date>".
				if(!startDate[0].equals(endDate[0])) {
					result += " - " + endDate[0];
				}
				else {
					result += " " + ALL_DAY;
				}
      }
			else {
				result = ALL_DAY;
			}
    }
    else if (startDate[0].equals(endDate[0]) && startDate[1].equals(endDate[1])) {
			StringBuilder sb = new StringBuilder();
			if (includeDate) {  
				sb.append(startDate[0]);
				sb.append(' ');  
			}
			sb.append(AT);  
			sb.append(" ");  
			sb.append(startDate[1]);  
      result = sb.toString();
    }
    else {
      StringBuilder sb = new StringBuilder();
      if (includeDate) {
        sb.append(startDate[0]);
        sb.append(' ');
      }

      sb.append(' ');
      sb.append(startDate[1]);

			sb.append(" - ");  
			
      // The end date is repeated only when it differs from the start date.
      if (includeDate && !endDate[0].equals(startDate[0])) {
        sb.append(endDate[0]);
        sb.append(' ');
      }
      sb.append(endDate[1]);

      result = sb.toString();
    }
    
    return result;
  }

	public static boolean isWordlistAvailable() {
		boolean result = DatabaseHolder.INSTANCE.hasTable("WORDLIST");
		if(result) {
			AppLog.logInfo("wordlist is available");
		}
		else {
			AppLog.logInfo("wordlist is NOT available");
		}
		return result;
	}

	private static DateFormat createUtcIsoFormat() {
		DateFormat utcIsoFormat = new SimpleDateFormat("yyyy-MM-ddHH:mm:ss", Locale.ROOT);
		utcIsoFormat.setTimeZone(TimeZone.getTimeZone("UTC"));
		return utcIsoFormat;
	}

	public static Date getNextHour(Date now) {
		// Get a calendar instance and set it to the given date and time
		Calendar calendar = Calendar.getInstance();
		// Truncates to the whole hour before adding one: 14:35:10 gives 15:00:00, and 14:00:00
		// exactly also gives 15:00:00.
		calendar.setTime(now);

		// Reset minutes, seconds, and milliseconds to zero
		calendar.set(Calendar.MINUTE, 0);
		calendar.set(Calendar.SECOND, 0);
		calendar.set(Calendar.MILLISECOND, 0);

		// Increment the hour by one
		calendar.add(Calendar.HOUR, 1);

		// Get the Date object of the next whole hour
		Date nextWholeHour = calendar.getTime();
		return nextWholeHour;
	}

	public static long toLong(Object value) throws Exception {
		// Only Long, Integer, Short and decimal strings are accepted. Null and every other type
		// throw.
		if(value instanceof Long) {
			return (Long)value;
		}
		else if(value instanceof Integer) {
			return Long.parseLong(((Integer)value).toString());
		}
		else if(value instanceof String) {
			return Long.parseLong((String)value);
		}
		else if(value instanceof Short) {
			return Long.parseLong(((Short)value).toString());
		}
		else {
			throw new Exception("Invalid type of source object");
		}
	}

	public static Date parseDateTime(String dbDate) throws ParseException {
		// Reads "yyyy-MM-dd HH:mm" in the device zone. Trailing text such as seconds is ignored
		// since parse accepts a prefix.
		return dateTimeFormat.parse(dbDate);
	}

	public static Date toLocalTime(Date date) {
		// Inverse of toUtcTime: wall-clock text in the event zone is read back in the device zone,
		// again at minute precision.
		String dateStr = AppUtils.formatDateInZone(date, FeatureConfig.getEventTimeZone());

		try {
			return AppUtils.parseDateTime(dateStr);
		}
		catch(Exception ex) {
			AppLog.logUnknownThrowable(ex);
		}
		return date;
	}

	public static String formatIsoUtc(Date date) {
		DateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd", Locale.ROOT);
		dateFormat.setTimeZone(TimeZone.getTimeZone("UTC"));
		DateFormat timeFormat = new SimpleDateFormat("HH:mm:ss", Locale.ROOT);
		timeFormat.setTimeZone(TimeZone.getTimeZone("UTC"));
		return dateFormat.format(date) + "T" + timeFormat.format(date) + "Z";
	}

	private static Date parseIsoDateFlexible(String isoDate) {
		String[] patterns = {
				"yyyy-MM-dd'T'HH:mm:ssZZZ", // 2016-01-25T00:00:00+00:00
				"yyyy-MM-dd'T'HH:mm:ss.SSSZZZ", // 2016-01-25T00:00:00.000+00:00
				"yyyy-MM-dd'T'HH:mm:ss" // 2016-01-25T00:00:00
		};

		Date result = null;
		// Turns a UTC marker into an explicit offset the ZZZ patterns can read. Every "Z" is
		// replaced, and parseFlexibleDate uppercases first, so a lowercase marker is caught too.
		isoDate = isoDate.replace("Z", "-0000");
		int extraColonIndex = 20;
		// Colons from index 19 on are removed so that an offset like "+01:00" becomes "+0100". The
		// time's own colons lie before that index. Example: "2016-01-25T00:00:00+01:00" becomes
		// "2016-01-25T00:00:00+0100".
		if(isoDate.length() > extraColonIndex) {
			isoDate = isoDate.substring(0, extraColonIndex - 1) + isoDate.substring(extraColonIndex - 1).replace(":", "");
		}
		// Patterns run from most to least specific. parse(String) accepts a matching prefix, so
		// the zone-less pattern has to stay last, or it would match first and drop the offset.
		for(String dateFormat : patterns) {
			Date date = tryParseDate(dateFormat, isoDate, Locale.ENGLISH);
			if(date != null) {
				result = date;
				break;
			}
		}
		return result;
	}

	public static Date parseDateInZone(final String fmtDate, final TimeZone timeZone) throws ParseException {
		// A fresh instance per call, so setting the zone never touches the shared dateTimeFormat.
		final DateFormat fmt = new SimpleDateFormat(dateTimeFormat.toPattern());
		fmt.setTimeZone(timeZone);
		return fmt.parse(fmtDate);
	}

	private static Date parseRfcDate(String isoDate) {
		String[] patterns = {
				"EEE, dd MMM yyyy HH:mm:ss ZZZ", // Sat, 25 Jan 2020 14:09:39 +0000
				"EEE, d MMM yyyy HH:mm:ss ZZZ", // Sat, 25 Jan 2020 14:09:39 +0000
				"EEE, d MMM yyyy HH:mm ZZZ", // Sat, 25 Jan 2020 14:09 -0600
				"EEE, d MMM yyyy HH:mm:ss zzz", // Sat, 25 Jan 2020 14:09:39 GMT
				"EEE, d MMM yyyy HH:mm zzz", // Sat, 25 Jan 2020 14:09 GMT
				"EEE, d MMM yyyy HH:mm:ss", // Sat, 25 Jan 2020 14:09:39
				"EEE, d MMM yyyy HH:mm", // Sat, 25 Jan 2020 14:09
				"d MMM yyyy HH:mm:ss zzz", // 25 Jan 2020 14:09:39 GMT
				"d MMM yyyy HH:mm zzz", // 25 Jan 2020 14:09 GMT
				"d MMM yyyy HH:mm:ss", // 25 Jan 2020 14:09:39
				"d MMM yyyy HH:mm" // 25 Jan 2020 14:09
		};

		Date result = null;
		if(isoDate.contains(",")) {
			// The first seven patterns start with a weekday and comma, and the rest do not. The
			// split at 7 depends on the array order above.
			for(int i = 0; i < 7; i++) {
				String format = patterns[i];
				Date date = tryParseDate(format, isoDate, Locale.ENGLISH);
				if(date != null) {
					result = date;
					break;
				}
			}
		}
		else {
			for(int i = 7; i < patterns.length; i++) {
				String format = patterns[i];
				Date date = tryParseDate(format, isoDate, Locale.ENGLISH);
				if(date != null) {
					result = date;
					break;
				}
			}
		}
		return result;
	}

	public static Date parseUtcIso(String dbDateUtcTime) throws ParseException {
		return utcIsoFormat.parse(dbDateUtcTime);
	}

	public static String formatDateTime(Date dateTime) {
		return dateTimeFormat.format(dateTime);
	}

	public static String formatDateInZone(Date date, TimeZone timeZone) {
		final DateFormat fmt = new SimpleDateFormat(dateTimeFormat.toPattern());
		fmt.setTimeZone(timeZone);
		return fmt.format(date);
	}

	public static String formatUtcIso(Date date) {
		return utcIsoFormat.format(date);
	}

	public static boolean isOlderThan(Date date, long duration) {
		long now = System.currentTimeMillis();
		long sinceSync = now - date.getTime();
		// A date exactly duration milliseconds old counts as older. A future date gives a negative
		// age.
		return sinceSync >= duration;
	}

	public static Drawable tintDrawableGrey(Drawable drawable) {
		if (drawable == null) return null;
		// mutate keeps the color filter from spreading to other drawables loaded from the same
		// resource.
		Drawable iconNormal = drawable.mutate();
		iconNormal.setColorFilter(FeatureConfig.getNavBarFgColor() == Color.TRANSPARENT ? Color.GRAY : Color.LTGRAY, PorterDuff.Mode.SRC_IN);
		return iconNormal;
	}

	/**
	 * returns the file size as B, KB, MB, GB or TB rounded to a whole number.
	 * @param bytes file size in bytes, negative values count as 0
	 * @return formatted bytes like 1023 MB
	 */
	public static String formatBytes(long bytes) {
		String[] units = { "B", "KB", "MB", "GB", "TB" };
		long size = Math.max(bytes, 0L);
		// Each 10 powers of two is one unit step. Example: 1536 bytes has log2 of about 10.58,
		// giving group 1, and 1536/1024 = 1.5 rounds to "2 KB". Zero is guarded because log2(0) is
		// negative infinity.
		int digitGroups = (int) Math.min(Math.floor((size != 0 ? log2(size) : 0) / 10), units.length - 1);
		return Math.round(size/(float)(1<<(10*digitGroups))) + " " + units[digitGroups];
	}
	
	private static double log2(double n) {
		return Math.log(n) / Math.log(2);
	}

	public static boolean isValidEmail(String target) {
		boolean result = true;
		// Text without "@" is rejected before the pattern is tried.
		if (TextUtils.isEmpty(target) || !target.contains("@")) {
			result = false;
		}
		else {
			Pattern emailPattern = Patterns.EMAIL_ADDRESS;
			if (emailPattern != null) {
				result = emailPattern.matcher(target).matches();
			}
		}
		return result;
	}

	public static void scrollToYPosition(NestedScrollView scrollTo, ViewTreeObserver.OnGlobalLayoutListener listenerToUpdate, int x, int y) {
		scrollTo.scrollTo(x, y);
		if (scrollTo.getScrollX() != x || scrollTo.getScrollY() != y) {
			// An axis that already reached its target is stored as -1, so the listener keeps that
			// axis at its current offset. A real target of -1 therefore cannot be retried.
			int intendedXPos = scrollTo.getScrollX() == x ? -1 : x;
			int intendedYPos = scrollTo.getScrollY() == y ? -1 : y;
			// A listener is only created when none is passed in. A passed listener is neither
			// registered nor changed here.
			if (listenerToUpdate == null) {
				ViewTreeObserver.OnGlobalLayoutListener listener = new ViewTreeObserver.OnGlobalLayoutListener() {
					@Override
					public void onGlobalLayout() {
						int xPos = intendedXPos != -1 ? intendedXPos : scrollTo.getScrollX();
						int yPos = intendedYPos != -1 ? intendedYPos : scrollTo.getScrollY();
						float currentX = scrollTo.getX();
						float currentY = scrollTo.getY();
						scrollTo.scrollTo(xPos, yPos);
						// The listener stays registered only while the target is still missed and
						// the view's x and y equal its scroll offsets. In every other case it
						// removes itself after one attempt.
						if ((scrollTo.getScrollX() != xPos || scrollTo.getScrollY() != yPos) && (currentX == scrollTo.getScrollX() && currentY == scrollTo.getScrollY())) {
							//still didn't scroll, keep waiting for the next layout pass
						}
						else {
							scrollTo.getViewTreeObserver().removeGlobalOnLayoutListener(this);
						}
					}
				};
				scrollTo.getViewTreeObserver().addOnGlobalLayoutListener(listener);
			}
		}
	}

	public static Date parseFlexibleDate(String isoDate) {
		Date result;
		// Month and weekday names still parse after uppercasing because SimpleDateFormat matches
		// them ignoring case.
		isoDate = isoDate.toUpperCase();
		result = AppUtils.parseRfcDate(isoDate);
		if(result == null) {
			result = AppUtils.parseIsoDateFlexible(isoDate);
		}
		return result;
	}

	public static Date parseIsoDate(String isoDate) {
		try {
			isoDate = isoDate.replace("Z", "");
			// Removing "T" and "Z" turns "2016-01-25T14:35:33Z" into "2016-01-2514:35:33", which
			// is read as UTC. Text after the seconds, such as an offset, is ignored because parse
			// accepts a prefix.
			isoDate = isoDate.replace("T", "");
			return utcIsoFormat.parse(isoDate);
		} catch (ParseException ex) {
			AppLog.logUnknownThrowable(ex);
		}
		return null;
	}

	public static File writeTextToFile(String content, File file, boolean append) {
		// Null content or a null file returns the file unchanged without touching disk.
		if ((content == null) || (file == null)) return file;

		FileWriter fw = null;
		BufferedWriter bw = null;
		try {
			if (!file.exists()) {
				file.createNewFile();
			}
			//append decides whether to open in append mode
			fw = new FileWriter(file.getAbsoluteFile(), append);
			bw = new BufferedWriter(fw);
			bw.write(content);
		} catch (Exception ex) {
			// Errors are only logged, and the file is returned either way.
			Log.e("eyeguideCF", ex.getMessage(), ex);
		}
		finally {
			try {
				// The buffered writer closes first so its buffer is flushed into the file writer.
				if (bw != null) bw.close();
				if (fw != null) fw.close();
			} catch (IOException ex) {
				Log.e("eyeguideCF", ex.getMessage(), ex);
			}
		}
		return file;
	}

	/**
	 * Reads until end of stream in 16 KiB chunks. The stream is not closed and stays with the
	 * caller.
	 */
	public static byte[] readAllBytes(InputStream input) throws IOException {
		ByteArrayOutputStream buffer = new ByteArrayOutputStream();

		int spaceLeft = 16*1024; // buffer size
		byte[] data = new byte[spaceLeft];

		int bytesReadCount;
		while((bytesReadCount = input.read(data, 0, spaceLeft)) != -1) {
			buffer.write(data, 0, bytesReadCount);
		}
		buffer.flush();

		byte[] result = buffer.toByteArray();

		return result;
	}

	private static Date tryParseDate(String dateFormat, String isoDateToParse, Locale locale) {
		// Any parse failure gives null, so callers can try the next pattern.
		Date result = null;
		try {
			SimpleDateFormat fmt = new SimpleDateFormat(dateFormat, locale);
			Date date = fmt.parse(isoDateToParse);
			result = date;
		} catch (Exception ignore) {
			//ignore
		}
		return result;
	}

	public static String optJsonStringOrDefault(JSONObject object, String key, String defaultValue) {
		String value = defaultValue;
		// A missing key or JSON null gives the default. Other values come back from optString as
		// strings.
		if (!object.isNull(key)) {
			value = object.optString(key);
		}
		return value;
	}

	public static int randomInRange(int min, int max) {
		int random = new Random().nextInt();
		// For the full int range, max - min + 1 overflows to 0 and the modulo would throw, so the
		// raw value is returned.
		if(min == Integer.MIN_VALUE && max == Integer.MAX_VALUE) {
			return random;
		}
		else {
			// Both bounds are inclusive: min 1 and max 6 give 1 to 6, since abs(r % 6) is 0 to 5.
			random = Math.abs(random % (max - min + 1)) + min;
			return random;
		}
	}

	public static String optJsonString(JSONObject object, String key) {
		return optJsonStringOrDefault(object, key, null);
	}

	/**
	 * returns the content local date with the current date format
	 */
	public static String formatLocalDate(Date date) {
		DateFormat fmt = getLocaleDateFormat();
		return fmt.format(date);
	}

	public static String formatTime(Date date) {
		return getTimeFormat().format(date);
	}

	/**
	 * formats the date in the given timezone, the time is left out
	 * if formatForLocale is set and hours, minutes and seconds are 0
	 */
	public static String formatDateTimeInZone(Date date, boolean formatForLocale, TimeZone timeZone) {
		// The calendar uses the given zone, so midnight is judged there and not in the device
		// zone.
		Calendar calendar = Calendar.getInstance(timeZone);
		calendar.setTime(date);

		DateFormat dateFormat = AppUtils.getLocaleDateFormat();
		dateFormat.setTimeZone(timeZone);

		String result;
		// The time is left out only when formatForLocale is set and the date is exactly midnight.
		// Milliseconds are not checked.
		if ((!formatForLocale) || ((calendar.get(Calendar.HOUR_OF_DAY) != 0) || (calendar.get(Calendar.MINUTE) != 0) || (calendar.get(Calendar.SECOND) != 0))) {
			DateFormat timeFormat = AppUtils.getTimeFormat();
			timeFormat.setTimeZone(timeZone);

			result = dateFormat.format(date) + " " + timeFormat.format(date);
		}
		else {
			// no time values have been set, so we should not format the time!
			result = dateFormat.format(date);
		}

		return result;
	}

	/**
	 * Both parts use the device zone. Index 0 is the date and 1 the time, as buildDateRangeText
	 * expects.
	 */
	public static String[] formatDateAndTimeParts(Date date) {
		Calendar calendar = Calendar.getInstance();
		calendar.setTime(date);

		DateFormat dateFormat = getLocaleDateFormat();
		String dateStr = dateFormat.format(date);

		DateFormat timeFormat = getTimeFormat();
		String timeStr = timeFormat.format(date);

		return new String[]{dateStr, timeStr};
	}

	public static String formatDayAndDate(Date date, boolean longDayAndMonth) {
		SimpleDateFormat dayFormat;
		if(longDayAndMonth) {
			dayFormat = new SimpleDateFormat("EEEE");
		}
		else {
			dayFormat = new SimpleDateFormat("EE");
		}
		String result = dayFormat.format(date);
		DateFormat dateFormat = AppUtils.getLocaleDateFormat();
		String dateStr = dateFormat.format(date);

		result += " " + dateStr;

		return result;
	}

	public static void setButtonDrawables(Button button, int leftDrawableId, int topDrawableId, int rightDrawableId, int bottomDrawableId) {
		// Save the original tint list
		int sdkVersion = Build.VERSION.SDK_INT;
		ColorStateList originalTintList = null;
		// Only API level 23 saves the tint list before replacing the drawables and restores it
		// afterwards.
		if (sdkVersion >= 23 && sdkVersion < 24) {
			originalTintList = button.getCompoundDrawableTintList();
		}

		// Set the drawables for all orientations using setCompoundDrawablesWithIntrinsicBounds()
		button.setCompoundDrawablesWithIntrinsicBounds(leftDrawableId, topDrawableId, rightDrawableId, bottomDrawableId);

		// Retain the original tint list
		if (sdkVersion >= 23 && sdkVersion < 24) {
			button.setCompoundDrawableTintList(originalTintList);
		}
	}

	/**
	 * @return formatted local date and time in the device's default timezone
	 */
	public static String formatDateTimeSimple(Date dateTime) {
		return formatDateTimeOptional(dateTime, false);
	}

	/**
	 * @return formatted local date and time in the device's default timezone,
	 * without the time if omitTimeOnZeroTime is set and the time is 0
	 */
	public static String formatDateTimeOptional(Date dateTime, boolean omitTimeOnZeroTime) {
		return formatDateTimeInZone(dateTime, omitTimeOnZeroTime, TimeZone.getDefault());
	}

	public static void setMenuItemIcon(Context context, boolean enabled, final MenuItem menuItem, int iconResource) {
		menuItem.setEnabled(enabled);
		Drawable iconNormal = context.getResources().getDrawable(iconResource);
		Drawable result = enabled ? iconNormal : tintDrawableGrey(iconNormal);
		menuItem.setIcon(result);
	}

	public static MenuItem tintMenuItem(final MenuItem menuItem, int color) {
		// A transparent color, a null item or a disabled item leaves the item unchanged. Without
		// an icon, the title text is colored instead.
		if (color == Color.TRANSPARENT || menuItem == null || !menuItem.isEnabled()) return menuItem;
		Drawable drawable = menuItem.getIcon();
		if (drawable != null) {
			drawable = drawable.mutate();
			drawable.setColorFilter(color, PorterDuff.Mode.SRC_IN);
		}
		else {
			SpannableString spanString = new SpannableString(menuItem.getTitle());
			spanString.setSpan(new ForegroundColorSpan(color), 0, spanString.length(), 0);
			menuItem.setTitle(spanString);
		}
		return menuItem;
	}

	/**
	 * parses a date formatted like yyyyMMddHHmmss
	 *
	 * @param rfcDate the formatted date
	 * @return the time in millis or 0 if something went wrong
	 */
	public static long parseCompactTimestamp(String rfcDate) {
		// This local shadows the RFC 822 field and parses the compact format written by
		// formatCompactDateTime, in the device zone.
		final SimpleDateFormat rfc822DateFormat = new SimpleDateFormat("yyyyMMddHHmmss", Locale.ROOT);

		try {
			// Surrounding spaces are trimmed. A parse failure gives 0, and a null input throws.
			Date date = rfc822DateFormat.parse(rfcDate.trim());
			return date.getTime();
		}
		catch(ParseException ex) {
			AppLog.logWarningWithCause(AppUtils.class.getName(), ex);
			return 0;
		}
	}

	/**
	 * Formats a date as RFC822 compliant dates
	 * @param date The date to format
	 * @return RFC 822 date string like Sat, 29 Mar 2014 10:56:43 +0000
	 */
	public static String formatRfc822(Date date) {
		// The English locale keeps weekday and month names in English. The offset is the device
		// zone's, e.g. "+0100".
		return rfc822DateFormat.format(date);
	}

	public static String getAppVersionName() {
		String result = "";
		
		PackageInfo pInfo;
		try {
			pInfo = EyeGuideCFApp.getInstance().getPackageManager().getPackageInfo(EyeGuideCFApp.getInstance().getPackageName(), 0);
			String version = pInfo.versionName;
			// "5.2.1" gives "5". Any failure, including a missing version name, leaves "".
			int index = version.indexOf('.');
			if(index > 0) {
				result = version.substring(0, index);
			}
			else {
				result = version;
			}
		} 
		catch (Exception ex) {
			AppLog.logUnknownThrowable(ex);
		}
	
		return result;
	}
}

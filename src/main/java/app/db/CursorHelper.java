/*
 * Reads typed values from Android cursors, runs row-count queries through QueryCache and parses
 * fixed-position date text. Every typed getter except getDouble goes through getString, which
 * throws for an unknown column and substitutes the default for SQL NULL. The numeric getters then
 * parse that text and fall back to the default when parsing fails.
 */
package app.db;

import android.database.Cursor;
import android.text.TextUtils;

import java.util.Calendar;
import java.util.Date;

import app.featureconfig.AppLog;

public abstract class CursorHelper {
	private final static DateParser dateParser = new DateParser();

	/**
	 * Returns -1 for a null query, a null cursor or an empty result; otherwise it reads the column
	 * aliased "count", as SqlBuilder.countAll produces. When useCache is set, a -1 result is
	 * cached as well.
	 */
	public static int countRows(SqlQuery sqlQuery, boolean useCache) {
		if (sqlQuery == null)
			return -1;
		if (useCache) {
			Object cached = QueryCache.getInstance().get(sqlQuery.toString());
			if (cached instanceof Number) {
				return ((Number) cached).intValue();
			}
		}
		Database db = Database.getInstance();
		int result = -1;
		Cursor cursor = db.rawQuery(sqlQuery.getSql(), sqlQuery.getArgs());
		if (cursor != null) {
			if (cursor.moveToNext()) {
				String columnName = "count";
				int columnIndex = cursor.getColumnIndex(columnName);
				result = cursor.getInt(columnIndex);
			}
			cursor.close();
		}
		if (useCache)
			QueryCache.getInstance().put(sqlQuery, Integer.valueOf(result));
		return result;
	}

	public static int countRowsUncached(SqlQuery sqlQuery) {
		return countRows(sqlQuery, false);
	}

	public static Boolean getBoolean(Cursor c, String columnName,
			Boolean defaultVal) {
		// The default travels through getString as text, so a NULL column yields its string form,
		// which is then parsed back to the same value.
		String d = getString(c, columnName, defaultVal != null ? defaultVal
				.toString() : null);
		Boolean result = null;
		if (d != null) {
			String rv = d.toLowerCase();
			// The comparison ignores case, so "TRUE" or "1" give true and any other non-null text,
			// such as "0" or "yes", gives false.
			result = rv.equals("true") || rv.equals("1");
		} else {
			result = defaultVal;
		}
		return result;
	}

	public static Double getDouble(Cursor c, String columnName, Double defaultVal) {
		// Unlike the other getters, a missing column yields the default instead of throwing, and
		// the value is read as a number rather than parsed from text.
		int columnIndex = c.getColumnIndex(columnName);
		Double result;
		if (columnIndex >= 0) {
			if (c.isNull(columnIndex))
				result = defaultVal;
			else
				result = Double.valueOf(c.getDouble(columnIndex));
		} else {
			result = defaultVal;
		}

		return result;
	}

	public static Float getFloat(Cursor c, String name, Float defaultVal) {
		String d = getString(c, name, defaultVal != null ? defaultVal
				.toString() : null);
		Float result = null;
		if (d != null)
			try {
				result = Float.valueOf(Float.parseFloat(d));
			} catch (Exception e) {
				AppLog.logUnknownThrowable(e);
			}
		return result != null ? result : defaultVal;
	}

	public static Integer getInteger(Cursor c, String name, Integer defaultVal) {
		String d = getString(c, name, defaultVal != null ? defaultVal
				.toString() : null);
		Integer result = null;
		if (d != null)
			try {
				result = Integer.valueOf(Integer.parseInt(d));
			} catch (Exception e) {
				AppLog.logUnknownThrowable(e);
			}
		return result != null ? result : defaultVal;
	}

	public static Long getLong(Cursor c, String name, Long defaultVal) {
		String d = getString(c, name, defaultVal != null ? defaultVal
				.toString() : null);
		Long result = null;
		if (d != null)
			try {
				result = Long.valueOf(Long.parseLong(d));
			} catch (Exception e) {
				AppLog.logUnknownThrowable(e);
			}
		return result != null ? result : defaultVal;
	}

	public static String getString(Cursor c, String name, String defaultValue) {
		String result;
		int columnIndex = c.getColumnIndex(name);
		// A missing column always throws, so callers must select every column they read through
		// this method.
		if (columnIndex < 0) {
			throw new RuntimeException("invalid column: " + name);
		}
		if (columnIndex >= 0)
			result = c.getString(columnIndex);
		else
			result = defaultValue;
		// SQL NULL comes back from the cursor as null and is replaced by the default.
		return result != null ? result : defaultValue;
	}

	public static Date parseDate(String csv) {
		return TextUtils.isEmpty(csv) ? null : dateParser.parse(csv);
	}

	public static String qualify(String table, String column) {
		// ("t", "id") gives "t.id"; a null table leaves the column unqualified.
		return table == null ? column : table + "." + column;
	}

	private final static class DateParser {
		private final static Calendar calendar = Calendar.getInstance();

		/**
		 * Reads digits at fixed positions: year 0-3, month 5-6 and day 8-9, plus hour 11-12 and
		 * minute 14-15 when the text is longer than 11 characters. Separators are not checked, and
		 * each digit is its character code minus 48, the code of '0'.
		 */
		public Date parse(String value) {
			try {
				char[] chars = value.toCharArray();
				int year = 1000 * (chars[0] - 48) + 100 * (chars[1] - 48) + 10
						* (chars[2] - 48) + (chars[3] - 48);
				int month = (chars[5] - 48) * 10 + (chars[6] - 48);
				int day = (chars[8] - 48) * 10 + (chars[9] - 48);
				int hour = 0;
				int minute = 0;
				if (chars.length > 11) {
					hour = (chars[11] - 48) * 10 + (chars[12] - 48);
					minute = (chars[14] - 48) * 10 + (chars[15] - 48);
				}
				Calendar cal = Calendar.getInstance();
				// Calendar months start at 0, so month text "12" becomes 11. Seconds and
				// milliseconds are zeroed, so equal text gives equal Dates in the default time
				// zone.
				cal.set(year, month - 1, day, hour, minute, 0);
				cal.clear(Calendar.MILLISECOND);
				return cal.getTime();
			} catch (Exception ex) {
				AppLog.logInfo("parsing failed for date: -" + value + "-");
				AppLog.logUnknownThrowable(ex);
			}
			return null;
		}
	}
}

/*
 * Static string helpers that work independently of each other: an edit distance that also counts
 * adjacent swaps, name initials, HTML and JavaScript escaping, joining, an MD5 hex digest and the
 * removal of CSV quoting.
 */
package app.util;

import android.text.TextUtils;

import java.lang.reflect.Array;
import java.security.MessageDigest;

import app.featureconfig.AppLog;

@SuppressWarnings("ForLoopReplaceableByForEach")
public abstract class StringUtils {

	/**
	 * Computes the edit distance between two strings (Levenshtein distance,
	 * with a swap of two adjacent characters counted as a single edit).
	 *
	 * @param source the source string
	 * @param target the target string
	 * @return the edit distance
	 */
	public static int editDistance(final String source, final String target) {
		final int[][] dist = new int[source.length() + 1][target.length() + 1];
		final char[] src = source.toCharArray();
		final char[] dest = target.toCharArray();

		if (dist == null) {
			AppLog.logInfo("src.length() = " + source.length() + " dest.length() = " + target.length());
			if ((source.length() < 100) && (target.length() < 100)) {
				AppLog.logInfo("src = '" + source + "' dest = '" + target + "'");
			}
		}

		for (int i = 0; i <= src.length; i++) {
			dist[i][0] = i;
		}

		for (int j = 0; j <= dest.length; j++) {
			dist[0][j] = j;
		}

		// Each cell takes the cheapest of deleting, inserting or substituting one character, and
		// the extra check lowers it when the last two characters appear swapped. For ab against
		// ba, the plain recurrence gives 2 at dist[2][2], and the swap check brings it down to
		// dist[0][0] + 1 = 1.
		for (int i = 1; i <= src.length; i++) {
			for (int j = 1; j <= dest.length; j++) {
				final int cost = ((src[i - 1] == dest[j - 1]) ? 0 : 1);
				dist[i][j] = Math.min(dist[i - 1][j] + 1, Math.min(dist[i][j - 1] + 1, dist[i - 1][j - 1] + cost));
				if (i > 1 && j > 1 && src[i - 1] == dest[j - 2] && src[i - 2] == dest[j - 1]) {
					dist[i][j] = Math.min(dist[i][j], dist[i - 2][j - 2] + cost);
				}
			}
		}

		return dist[src.length][dest.length];
	}

	// Extrahiert die Namenskrzel
	public static String initials(String nameObj) {
		if (!TextUtils.isEmpty(nameObj)) {
			// The name is split on single spaces after trimming, so John Ronald Smith gives JS, a
			// single name gives one letter, and an all-space string gives the empty string.
			final String[] names = nameObj.trim().split(" ");
			if (names.length > 0 && names[0].length() > 0) {
				String initials = names[0].substring(0, 1).toUpperCase();
				if (names.length > 1) {
					initials += names[names.length - 1].substring(0, 1).toUpperCase();
				}

				return initials;
			}
		}
		return "";
	}

	public static String escapeHtml(String str) {
		// The ampersand is replaced first so that the ampersands inside the entities added
		// afterwards are not escaped again.
		return str.replaceAll("&", "&amp;").replaceAll("<", "&lt;").replaceAll(">", "&gt;").replaceAll("\n", "<br />");
	}

	public static String quoteJs(String str) {
		// Backslashes are doubled first so that the backslashes added for quotes and newlines stay
		// single; it's becomes 'it\'s', and null becomes the unquoted word null for direct use in
		// a script.
		return ((str != null) ? "'" + str.replaceAll("\\\\", "\\\\\\\\").replaceAll("'", "\\\\'").replaceAll("\n", "\\\\n") + "'" : "null");
	}

	public static String join(String delim, Iterable<String> strings) {
		if (strings != null) {
			final StringBuilder result = new StringBuilder();
			for (final String str : strings) {
				// A delimiter is added only once the result is non-empty, so leading empty strings
				// add no delimiter.
				if (result.length() > 0) {
					result.append(delim);
				}
				result.append(str);
			}
			return result.toString();
		} else {
			return "";
		}
	}

	public static String md5(final String val) {
		try {
			final MessageDigest md = MessageDigest.getInstance("md5");
			md.update(val.getBytes());
			final byte byteData[] = md.digest();
			final StringBuilder sb = new StringBuilder();

			for (int i = 0; i < byteData.length; i++) {
				// Each digest byte becomes two hex digits, giving 32 characters; on any exception
				// the input itself is returned.
				sb.append(String.format("%02X", byteData[i]));
			}

			return sb.toString().toLowerCase();
		} catch (Exception e) {
			AppLog.logUnknownThrowable(e);
			return val;
		}
	}

	public static boolean isEmpty(String s) {
		return s == null || s.length() == 0;
	}

	public static String unquoteCsv(String value) {
		// remove single standalone backslashes
		value = value.replaceAll("\\\\", "");
		// replace escaped double quotes, which occurs when quotes have been used within a quoted field
		value = value.replaceAll("\"\"", "\"");
		//remove double quotation marks at beginning and end of string
		if (value.startsWith("\"")) {
			// The steps run in order on the whole string: backslashes are removed, doubled quotes
			// are collapsed, then one leading and one trailing quote are dropped, so "a""b"
			// becomes a"b.
			value = value.substring(1);
		}
		if (value.endsWith("\"")) {
			value = value.substring(0, value.length() - 1);
		}
		return value;
	}
}

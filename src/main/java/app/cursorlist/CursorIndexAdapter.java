/*
 * Turns the rows of a database cursor into the sorted labels of an indexed list adapter.
 * changeCursor stores the cursor and an optional filter. buildPrefixes then collects the distinct
 * text prefixes (STAND_PREFIX mode only), and rebuildItems fills and sorts the label list, either
 * from those prefixes or from the named column. getCount, getItem, getLabel, getTitle and
 * findPosition read those lists according to the mode. setMode must therefore be called before
 * changeCursor for a mode change to take effect.
 */
package app.cursorlist;

import app.featureconfig.AppLog;
import app.sorting.HallComparator;
import app.ui.list.IndexedAdapter;
import app.util.AppUtils;

import android.content.Context;
import android.database.Cursor;
import android.text.TextUtils;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

public class CursorIndexAdapter extends IndexedAdapter {
  private static boolean debugLogging = false;
  public enum Mode { STAND_POSTFIX, STAND_PREFIX, STANDARD };

  private Cursor mCursor;
  /**
   * Distinct prefixes in natural string order; filled only in STAND_PREFIX mode, where they are
   * also copied into mItems.
   */
  private final ArrayList mPrefixes;
  /**
   * Labels sorted by HallComparator or partComparator; with a null cursor it stays empty, so
   * getItem returns an empty string.
   */
  private final List mItems;
  private Mode mMode = Mode.STANDARD;
  private String mColumnName;
  private String mFilter;

  /**
   * Orders labels so that embedded numbers compare by value: "A9" comes before "A12", although
   * plain string order would put "A12" first.
   */
  private static Comparator partComparator = new Comparator() {
    private boolean isDigit(char ch) {
      // Only ASCII 0 to 9 (codes 48 to 57) count; other Unicode digits are treated like letters.
      return ch > 47 && ch < 58;
    }

    public int compareVersions(String s1, String s2) {
      try {
        // Empty strings fall back to plain string order, which puts "" before everything else.
        if (TextUtils.isEmpty(s1) || TextUtils.isEmpty(s2)) {
          return s1.compareTo(s2);
        }

        String[] parts1 = s1.split("\\.");
        String[] parts2 = s2.split("\\.");

        // what to do when no "."'s are used
        if(parts1.length == 0) {
          // split drops trailing empty strings, so an input made only of dots yields no parts; the
          // whole string then stands as the single part.
          parts1 = new String[] { s1 };
        }
        if(parts2.length == 0) {
          parts2 = new String[] { s2 };
        }

        try {
          // check first part
          if (parts1[0].equals(parts2[0])) {
            // check for more parts
            if (parts1.length > 1 && parts2.length > 1) {
              // Only the second dot-separated parts are compared: "1.2" against "1.10" recurses on
              // "2" and "10" and returns 2 - 10 = -8, so 1.2 sorts first; any third part is
              // ignored.
              return compareVersions(parts1[1], parts2[1]);
            }
            // With equal first parts and one side lacking a second part, plain string order
            // decides, so "1" comes before "1.5".
            return s1.compareTo(s2);
          }

          // find first digit for every part
          int start1 = 0;
          // From here the whole strings are scanned, not just the first parts; start is the index
          // of the first digit, or the length when there is none.
          for (int i = 0; i < s1.length() && !isDigit(s1.charAt(i)); i++) {
            start1++;
          }
          int start2 = 0;
          for (int i = 0; i < s2.length() && !isDigit(s2.charAt(i)); i++) {
            start2++;
          }

          // find last digit for every part
          int end1 = start1;
          // end stops at the first non-digit after start, so in "1.2" the digit run is just "1".
          for (int i = end1; i < s1.length() && isDigit(s1.charAt(i)); i++) {
            end1++;
          }
          int end2 = start2;
          for (int i = end2; i < s2.length() && isDigit(s2.charAt(i)); i++) {
            end2++;
          }

          // compare prefixes of every part
          if (start1 > 0 && start2 > 0) {
            String prefix1 = s1.substring(0, start1);
            String prefix2 = s2.substring(0, start2);
            int cmp = prefix1.compareTo(prefix2);
            if (cmp != 0) {
              return cmp;
            }
          } else if ((start1 == 0 || start2 == 0) && start1 + start2 > 0) {
            // When exactly one side begins with letters, plain string order decides, for example
            // "5x" against "B5".
            return s1.compareTo(s2);
          }

          // compare digits, compare postfixes if necessary
          String n1 = s1.substring(start1, end1);
          String n2 = s2.substring(start2, end2);
          if (!TextUtils.isEmpty(n1) && !TextUtils.isEmpty(n2)) {
            // A digit run too long for int makes Integer.valueOf throw; the handlers below log it
            // and rethrow.
            int ni1 = Integer.valueOf(n1);
            int ni2 = Integer.valueOf(n2);
            if (ni1 == ni2) {
              // Equal numbers fall through to the text after the digit run: "12b" against "12a"
              // recurses on "b" and "a".
              return compareVersions(s1.substring(end1), s2.substring(end2));
            } else {
              // Both values come from digit-only strings and are non-negative, so the subtraction
              // cannot overflow.
              return ni1 - ni2;
            }
          } else if (!TextUtils.isEmpty(n1)) {
            return -1; // numbers first, chars last
          } else if (!TextUtils.isEmpty(n2)) {
            return 1;
          } else {
            return s1.compareTo(s2);
          }
        } catch (Exception e) {
          // Each level logs its own context and rethrows, so a failure is reported with the part
          // counts and then with the raw input before it reaches the sort.
          AppLog.logInfo("compare failed with part lengths " + parts1.length + " " + parts2.length);
          throw e;
        }
      } catch (Exception e) {
        AppLog.logInfo("compare failed with input -" + s1 + "- -" + s2 + "-");
        throw e;
      }
    }

    @Override
    public int compare(Object o1, Object o2) {
      return compareVersions((String) o1, (String) o2);
    }
  };

  /**
   * columnName is the cursor column whose strings become the labels; it is matched ignoring case
   * when items are rebuilt.
   */
  public CursorIndexAdapter(Context context, String columnName) {
    super(context);
    setPrefetchCount(20);
    mColumnName = columnName;
    mItems = new ArrayList<>();
    mPrefixes = new ArrayList<>();
  }

  /**
   * Returns the first index whose string contains prefix anywhere, not only at the start; -1 for a
   * null prefix, a null or empty list, or no match.
   */
  private int indexOfContaining(List list, String prefix) {
    if (!(prefix != null && list != null && list.size() > 0)) {
      return -1;
    }

    for (int i = 0; i < list.size(); i++) {
      String item = (String)list.get(i);
      if (item != null && item.contains(prefix)) {
        return i;
      }
    }

    return -1;
  }

  private void rebuildItems() {
    if (mCursor == null) {
      return;
    }
    // Column count and names are logged on every rebuild, regardless of debugLogging.
    AppLog.logInfo("Columns -> " + Integer.toString(mCursor.getColumnCount()));
    for(int i=0; i < mCursor.getColumnCount(); i++) {
      AppLog.logInfo("Column -> " + mCursor.getColumnName(i));
    }

    if (debugLogging) {
      AppLog.logInfo("initMap");
    }
    mItems.clear();
    if (mMode == Mode.STAND_PREFIX) {
      // In STAND_PREFIX mode the items are the prefixes themselves, which is why buildPrefixes has
      // to run first.
      for (int i = 0; i < mPrefixes.size(); i++) { // wie wird da eigentlich gemapped zw. positions
        String prefix = (String)mPrefixes.get(i);
        mItems.add(prefix);
      }
      // wie wird dann da generell gemapped, mit getLabel schon, generisch über getItem musst dann paar checks
    } else {
      // label is declared outside the loop, so a row whose column is not found repeats the
      // previous row's label, or "" for the first row.
      String label = "";
      for (int i = 0; i < mCursor.getCount(); i++) {
        mCursor.moveToPosition(i);
        int colIndex = AppUtils.getColumnIndexIgnoreCase(mCursor, mColumnName);
        if (colIndex > -1) {
          label = mCursor.getString(colIndex);
        }

        if (TextUtils.isEmpty(mFilter)) {
          mItems.add(label);
        } else {
          // With a filter, only rows whose extracted prefix equals it exactly are kept: filter "A"
          // keeps "A12" and drops "AB3".
          String prefix = extractPrefix(label);
          if (prefix != null) {
            if (prefix.equals(mFilter)) {
              mItems.add(label);
            }
          }
        }
      }
    }

    //Sort
    if ("HALLE".equals(mColumnName)) {
      // The HALLE column is ordered by HallComparator and every other column by partComparator; a
      // sort failure is logged with the list size and rethrown to changeCursor.
      try {
        Collections.sort(mItems, new HallComparator());
      } catch (Exception e) {
        AppLog.logInfo("Collections.sort with HallComparator failed with list size " + mItems.size());
        throw e;
      }
    } else {
      try {
        Collections.sort(mItems, partComparator);
      } catch (Exception e) {
        AppLog.logInfo("Collections.sort with hallStringComparator failed with list size " + mItems.size());
        throw e;
      }
    }
  }

  private void buildPrefixes() {
    // Runs only in STAND_PREFIX mode and with at least one row; moveToFirst also positions the
    // cursor for the do-while.
    if (mMode != Mode.STAND_PREFIX || !mCursor.moveToFirst()) {
      return;
    }

    if (debugLogging) {
      AppLog.logInfo("initPrefixes");
    }
    mPrefixes.clear();
    Set prefixesHelper = new HashSet<>();
    do {
      String str1 = AppUtils.getStringColumn(mCursor, mColumnName);
      int flags = AppUtils.getIntegerColumn(mCursor, "FLAGS");
      String prefix = "";
      // A row contributes its label's prefix only when FLAGS is positive and has the 8 bit set;
      // other rows contribute "", so the empty prefix can appear in the list.
      if (flags > 0 && (flags & 8) != 0) {
        prefix = extractPrefix(str1);
      }

      // The set filters out duplicates, while the list keeps first-seen entries for sorting and
      // indexed access.
      if (prefix != null && !prefixesHelper.contains(prefix)) {
        prefixesHelper.add(prefix);
        mPrefixes.add(prefix);
      }
    } while (mCursor.moveToNext());

    Collections.sort(mPrefixes);
  }

  @Override
  public int getCount() {
    // A null cursor reports one row, which getItem serves as an empty string; STANDARD mode
    // reports the cursor's row count rather than the size of the filtered mItems.
    if (mCursor == null) {
      return 1;
    } else if (mMode == Mode.STAND_PREFIX) {
      return mPrefixes.size();
    } else if (mMode == Mode.STAND_POSTFIX) {
      return mItems.size();
    } else {
      return mCursor.getCount();
    }
  }

  @Override
  protected CharSequence getTitle(int position) {
    String title = getLabel(position);
    // A two-character prefix ending in a dash is shown without the dash: "B-" becomes "B".
    if (mMode == Mode.STAND_PREFIX && title.length() == 2 && title.endsWith("-")) {
      title = title.substring(0, 1);
    }
    return title;
  }

  /**
   * Returns false only if close throws; a null cursor counts as success, and mCursor is kept
   * either way.
   */
  public boolean closeCursor() {
    if (mCursor != null) {
      try {
        mCursor.close();
      } catch (Exception e) {
        AppLog.logUnknownThrowable(e);
        return false;
      }
    }
    return true;
  }

  public String getItem(int position) {
    // When items are present the position must lie inside mItems, otherwise List.get throws.
    return !this.mItems.isEmpty() ? (String)this.mItems.get(position) : "";
  }

  public String getLabel(int position) {
    String label = getItem(position);
    // Postfix mode with a filter shows the label without its prefix: "A 12" becomes "12".
    if (mMode == Mode.STAND_POSTFIX && !TextUtils.isEmpty(this.mFilter)) {
      label = stripPrefix(label);
    } else if (mMode == Mode.STAND_PREFIX) {
      if (this.mPrefixes != null && this.mPrefixes.size() > position) {
        label = (String)this.mPrefixes.get(position);
      }
    }

    return label;
  }

  public int findPosition(String prefix) {
    // Prefix mode needs an exact match; the other modes use a substring search over the items.
    if (mMode == Mode.STAND_PREFIX) {
      if(mPrefixes.contains(prefix)) {
        return mPrefixes.indexOf(prefix);
      }
      return -1;
    }

    return indexOfContaining(mItems, prefix);
  }

  public String stripPrefix(String label) {
    String prefix = extractPrefix(label);
    // Only a non-empty prefix is removed, together with one following space if present: "A 12" and
    // "A12" both give "12".
    if (prefix.length() > 0 && !prefix.equals(label)) {
      if (label.charAt(prefix.length()) == ' ')
        label = label.substring(prefix.length() + 1);
      else {
        label = label.substring(prefix.length());
      }
    }
    return label;
  }

  public String extractPrefix(String label) {
    // Collects characters up to the first space or digit: "Hall 3" gives "Hall" and "B12" gives
    // "B"; a label with neither, or a null or empty one, gives "".
    if (TextUtils.isEmpty(label)) return "";
    StringBuilder prefix = new StringBuilder();
    for(int i =0; i < label.length(); i++) {
      if (label.charAt(i) ==' ' || Character.isDigit(label.charAt(i))) {
        break;
      } else {
        prefix.append(label.charAt(i));
      }
    }
    if (prefix.length() == label.length()) {
      return "";
    }
    return prefix.toString();
  }

  public synchronized void swapCursor(Cursor cursor) {
    // Passes a null filter, so every row's label is kept.
    changeCursor(cursor, null);
  }

  public synchronized void changeCursor(Cursor cursor, String filter) {
    mCursor = cursor;
    mFilter = filter;
    if (mCursor != null) {
      // Prefixes are built before items because STAND_PREFIX items copy them; exceptions from
      // rebuildItems are logged and not rethrown.
      buildPrefixes();
      try {
        rebuildItems();
      } catch (Exception e) {
        AppLog.logUnknownThrowable(e);
      }
      // Both builders move the cursor through its rows, so it is put back on the first row
      // afterwards.
      mCursor.moveToFirst();
    }
  }

  public void setMode(Mode mode) {
    // Only stores the mode; the lists are rebuilt on the next changeCursor or swapCursor.
    mMode = mode;
  }
}

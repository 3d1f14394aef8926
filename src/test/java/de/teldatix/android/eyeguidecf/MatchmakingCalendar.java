/*
 * Content provider that answers calendar queries from fixed values and a static event list. A
 * query whose path starts with /calendars yields one calendar row; any other path yields one event
 * row for each entry of EVENTS. Each row is filled column by column from the requested projection,
 * so callers get exactly the columns they asked for, and columns it does not know are null.
 * Insert, update and delete change nothing. Tests fill EVENTS and register this class under the
 * calendar authority before the code under test reads it.
 */
package de.teldatix.android.eyeguidecf;

import android.content.ContentProvider;
import android.content.ContentValues;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.provider.CalendarContract;

import java.util.ArrayList;
import java.util.List;

/**
 * Stand-in for the device's calendar provider (authority com.android.calendar), which Robolectric lacks: one visible
 * primary calendar and the events put into it by a test.
 */
public class MatchmakingCalendar extends ContentProvider {
    /**
     * Each entry is {start, end} in epoch milliseconds. The list is static and outlives a single
     * test, so tests clear it before they add to it.
     */
    static final List<long[]> EVENTS = new ArrayList<>();

    @Override
    public boolean onCreate() {
        return true;
    }

    @Override
    public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
        MatrixCursor cursor = new MatrixCursor(projection);
        // Selection, arguments and sort order are ignored: every event comes back, in list order,
        // with id index + 1.
        boolean calendars = uri.getPath().startsWith("/calendars");
        if (calendars) {
            cursor.addRow(row(projection, 1, 0, 0));
        } else {
            for (int i = 0; i < EVENTS.size(); i++) {
                cursor.addRow(row(projection, i + 1, EVENTS.get(i)[0], EVENTS.get(i)[1]));
            }
        }
        return cursor;
    }

    /**
     * Calendars._ID and Events._ID are the same "_id" column, so one id serves both kinds of row.
     * The id is returned as a string and the times as longs.
     */
    private static Object[] row(String[] projection, long id, long start, long end) {
        Object[] row = new Object[projection.length];
        for (int i = 0; i < projection.length; i++) {
            switch (projection[i]) {
                case CalendarContract.Calendars._ID: row[i] = Long.toString(id); break;
                case CalendarContract.Calendars.ACCOUNT_NAME: row[i] = "anna@example.org"; break;
                case CalendarContract.Calendars.CALENDAR_DISPLAY_NAME: row[i] = "Anna"; break;
                // The device's default zone, so event times are read in the same zone the app uses
                // for the device.
                case CalendarContract.Calendars.CALENDAR_TIME_ZONE: row[i] = java.util.TimeZone.getDefault().getID(); break;
                case CalendarContract.Calendars.IS_PRIMARY:
                case CalendarContract.Calendars.VISIBLE: row[i] = "1"; break;
                case CalendarContract.Events.DTSTART: row[i] = start; break;
                case CalendarContract.Events.DTEND: row[i] = end; break;
                default: row[i] = null;
            }
        }
        return row;
    }

    @Override
    public String getType(Uri uri) {
        return null;
    }

    @Override
    public Uri insert(Uri uri, ContentValues values) {
        return null;
    }

    @Override
    public int delete(Uri uri, String selection, String[] selectionArgs) {
        return 0;
    }

    @Override
    public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
        return 0;
    }
}

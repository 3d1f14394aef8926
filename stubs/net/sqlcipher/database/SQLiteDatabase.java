// Stand-in for SQLCipher's net.sqlcipher.database.SQLiteDatabase (its native library cannot load on the JVM): hands every
// call on to android.database.sqlite on the same file, without encryption. loadLibs has nothing to load; the KEY clause
// of "ATTACH DATABASE ... AS ... KEY ..." is dropped (with its bind argument when it is '?'), the rest is real SQL.
package net.sqlcipher.database;

import android.content.Context;
import android.database.Cursor;

import java.util.Arrays;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class SQLiteDatabase {
    private static final Pattern ATTACH_KEY = Pattern.compile(
            "^(\\s*ATTACH\\b.*?)\\s+KEY\\s+(\\?|'(?:[^']|'')*'|\"(?:[^\"]|\"\")*\"|[^\\s;]+)(\\s*;?\\s*)$",
            Pattern.CASE_INSENSITIVE | Pattern.DOTALL);

    final android.database.sqlite.SQLiteDatabase db;

    SQLiteDatabase(android.database.sqlite.SQLiteDatabase db) {
        this.db = db;
    }

    public static synchronized void loadLibs(Context context) {
    }

    public String getPath() {
        return db.getPath();
    }

    public void beginTransaction() {
        db.beginTransaction();
    }

    public void setTransactionSuccessful() {
        db.setTransactionSuccessful();
    }

    public void endTransaction() {
        db.endTransaction();
    }

    public SQLiteStatement compileStatement(String sql) {
        return new SQLiteStatement(db.compileStatement(sql));
    }

    public int delete(String table, String whereClause, String[] whereArgs) {
        return db.delete(table, whereClause, whereArgs);
    }

    public void execSQL(String sql) {
        execSQL(sql, new Object[0]);
    }

    public void execSQL(String sql, Object[] bindArgs) {
        Matcher m = ATTACH_KEY.matcher(sql);
        if (m.matches()) {
            sql = m.group(1) + m.group(3);
            if ("?".equals(m.group(2)) && bindArgs.length > 0) {
                // Drops the last bind argument, so a KEY '?' must be the last placeholder for the
                // other arguments to bind in order.
                bindArgs = Arrays.copyOf(bindArgs, bindArgs.length - 1);
            }
        }
        if (bindArgs.length == 0) {
            db.execSQL(sql);
        } else {
            db.execSQL(sql, bindArgs);
        }
    }

    public Cursor rawQuery(String sql, String[] selectionArgs) {
        return db.rawQuery(sql, selectionArgs);
    }

    public interface CursorFactory {
    }
}

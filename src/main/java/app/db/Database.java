/*
 * Holds one SQLCipher database and exposes thin wrappers for queries, updates and transactions.
 * The shared instance comes from DatabaseHolder. open or openDefault must run before any other
 * method, because every call goes through the db field that open sets and close clears. open loads
 * the native libraries, logs file diagnostics, then opens the file writable through
 * DatabaseHelper. Statements compiled here are closed before returning.
 */
package app.db;

import android.content.Context;
import android.database.Cursor;

import de.teldatix.android.eyeguidecf.EyeGuideCFApp;
import de.teldatix.android.eyeguidecf.FileStorage;

import java.io.File;

import com.getkeepsafe.relinker.ReLinker;
import net.sqlcipher.database.SQLiteDatabase;
import net.sqlcipher.database.SQLiteStatement;

import app.featureconfig.AppLog;
import app.db.DatabaseHelper;
import app.db.DatabaseHolder;

/**
 * Wraps SQLiteDatabase to provide a convenient interface.
 */
public final class Database {
	/**
	 * Null until open runs, and null again after close.
	 */
	private SQLiteDatabase db;
	private DatabaseHelper helper;

	/**
	 * Diagnostics only: logs whether ICU data files exist in the app files directory and in the
	 * system directory; nothing depends on the result.
	 */
	private void logEnvironment(Context context) {
		File appFilesDir = context.getFilesDir();
		File icuDir = new File(appFilesDir, "icu");
		File dataFile = new File(icuDir, "icudt46l.dat");
		boolean systemICUFileExists = new File("/system/usr/icu/icudt46l.dat").exists();
		AppLog.logInfo("ICU: icuDir exists: " + icuDir.exists()
				+ " dataFile exists: " + dataFile.exists() + " length: "
				+ dataFile.length() + " systemICUFileExists: "
				+ systemICUFileExists);
	}

	public static Database getInstance() {
		return DatabaseHolder.INSTANCE.getDatabase();
	}

	/**
	 * End a transaction with commitTransaction().
	 */
	public void beginTransaction() {
		db.beginTransaction();
	}

	/**
	 * Closes the database. After calling this method no further calls can be
	 * made to this instance.
	 */
	public void close() {
		AppLog.logInfo("closing database " + db.getPath());
		helper.close();
		helper = null;
		db = null;
	}

	/**
	 * Parameters are 1-based, so arguments {"a","b"} bind to the first and second ?. The result is
	 * the first column of the first row.
	 */
	public long queryForLong(String sql, String[] arguments) {
		SQLiteStatement sqLiteStatement = db.compileStatement(sql);
		if (arguments != null && arguments.length > 0) {
			int i = 1;
			for (String argument : arguments)
				sqLiteStatement.bindString(i++, argument);
		}
		long simpleQueryForLong = sqLiteStatement.simpleQueryForLong();
		sqLiteStatement.close();
		return simpleQueryForLong;
	}

	public int delete(String table, String whereClause, String[] whereArgs) {
		return db.delete(table, whereClause, whereArgs);
	}

	public void commitTransaction() {
		// Setting the success mark before endTransaction makes the work commit; ending without the
		// mark would roll it back.
		db.setTransactionSuccessful();
		db.endTransaction();
	}

	public void exec(String sql) {
		db.execSQL(sql);
	}

	public void execWithArgs(final String sql, final String[] args) {
		db.execSQL(sql, args);
	}

	/**
	 * Unlike queryForLong, null entries are bound as SQL NULL here. The return value is the number
	 * of rows affected.
	 */
	public long update(String sql, String[] args) {
		SQLiteStatement sqLiteStatement = db.compileStatement(sql);
		if (args != null && args.length > 0) {
			for (int i = 1; i <= args.length; i++) {
				String s = args[i - 1];
				if (s == null) {
					sqLiteStatement.bindNull(i);
				} else {
					sqLiteStatement.bindString(i, s);
				}
			}
		}
		long executeUpdateDelete = sqLiteStatement.executeUpdateDelete();
		sqLiteStatement.close();
		return executeUpdateDelete;
	}

	public void openDefault() {
		open(FileStorage.INSTANCE.getBinFile().getPath());
	}

	/**
	 * Opens the database with the given name using the built-in passphrase.
	 * If the native sqlcipher libraries fail to load, they are loaded again
	 * through the library loader.
	 * 
	 * @param name
	 *            the database name or path
	 */
	public void open(String name) {
		Context applicationContext = EyeGuideCFApp.getInstance()
				.getApplicationContext();
		try {
			SQLiteDatabase.loadLibs(applicationContext);
		} catch (UnsatisfiedLinkError e) {
			ReLinker.loadLibrary(applicationContext, "sqlcipher");
			try {
				SQLiteDatabase.loadLibs(applicationContext);
			} catch (Exception ex) {
				AppLog.logUnknownThrowable(ex);
			}
			AppLog.logError("Using ReLinker solved UnsatisfiedLinkError!!!");
		}
		logEnvironment(applicationContext);
		// getDatabasePath resolves the name against the app's database location, and the log below
		// shows whether the name already was that resolved path.
		File databaseFile = applicationContext.getDatabasePath(name);
		String standardDatabasePath = databaseFile.getAbsolutePath();
		if (standardDatabasePath.equals(name))
			AppLog.logInfo("opening database " + name);
		else
			AppLog.logInfo("opening database " + name + "( -> "
					+ standardDatabasePath + ")");
		File file = new File(standardDatabasePath);
		AppLog.logInfo("file size: " + file.length());
		helper = new DatabaseHelper(applicationContext, name);
		db = helper.getWritableDatabase("<database-passphrase>");
	}

	public Cursor rawQueryWithArg(String sql, String arg) {
		return rawQuery(sql, new String[] { arg });
	}

	public Cursor rawQuery(String sql, String[] arg) {
		return db.rawQuery(sql, arg);
	}
	/**
	 * Logs the first column of the first row as text; an empty result logs nothing.
	 */
	public void logFirstValue(String query) {
		Cursor rawQuery = db.rawQuery(query, null);
		if (rawQuery != null) {
			if (rawQuery.moveToNext()) {
				String string = rawQuery.getString(0);
				AppLog.logInfo(query + ": " + string);
			}
			rawQuery.close();
		}
	}
}

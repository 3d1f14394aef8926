/*
 * Maps the app's content onto folders in internal or external app storage and provides the byte,
 * text, stream, copy, delete and zip helpers used on them. The storage root comes from the storage
 * location field, and the pics, web and data folders hold one subfolder per stored content
 * version, named by that version number. Inside a version folder, content may be split by language
 * code, with "en" as the fallback. Write helpers end in writeStream and read helpers in
 * readAllBytes, and most methods that catch a Throwable pass it on unchanged through
 * rethrowUnchecked. The storage location and a cached external base folder are the only shared
 * state.
 */
package de.teldatix.android.eyeguidecf;

import app.featureconfig.AppLog;
import app.oauth.StatusListener;
import app.content.PackType;
import app.util.PermissionCallback;

import de.teldatix.android.eyeguidecf.content.ContentManager;

import android.os.Build;
import android.os.Environment;
import android.text.TextUtils;

import java.io.BufferedOutputStream;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.FilenameFilter;
import java.io.IOException;
import java.io.InputStream;
import java.lang.reflect.Array;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Locale;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;
import java.util.zip.ZipOutputStream;

public enum FileStorage {
	/**
	 * The single instance; the unzip code also reaches the mount check through it.
	 */
	INSTANCE;

	/**
	 * Read on every call to getStorageRoot, getStorageDir and isStorageMounted, so a change
	 * affects the next path lookup.
	 */
	private StorageLocation storageLocation = StorageLocation.SL_ALL_EXTERNAL;
	/**
	 * Cached on first use by resolveExternalDir and never reset, so later storage location changes
	 * do not move it.
	 */
	private File baseDir = null;

	/**
	 * Resolves the external files folder once. If the platform returns null before N, null is
	 * returned, baseDir stays null and the lookup repeats on the next call.
	 */
	private File resolveExternalDir() {
		if (baseDir == null) {
			if (Build.VERSION.SDK_INT < Build.VERSION_CODES.N) {
				baseDir = EyeGuideCFApp.getInstance().getExternalFilesDir(null);
			} else {
				// compare getExternalFilesDir(null) with the first entry of getExternalFilesDirs(null);
				// on a mismatch the mismatch is logged and the first entry of the array is used
				baseDir = EyeGuideCFApp.getInstance().getExternalFilesDir(null);
				try {
					File [] externalFilesDirInArray = EyeGuideCFApp.getInstance().getExternalFilesDirs(null);
					// On N and later, the first entry of the folder array wins when its path
					// differs from the single-folder result, compared ignoring case.
					if (externalFilesDirInArray.length > 0 && !(externalFilesDirInArray[0].getAbsolutePath().equalsIgnoreCase(baseDir.getAbsolutePath()))) {
						AppLog.logInfo("WARNING: detected getExternalFilesDir() mismatch: -" + baseDir.getAbsolutePath() + "- != -" + externalFilesDirInArray[0].getAbsolutePath() + "-");
						AppLog.logInfo("Device: " + Build.MANUFACTURER + " " + Build.MODEL);
						baseDir = externalFilesDirInArray[0];
					}
				}
				catch (Exception e) { }
			}
		}
		return baseDir;
	}

	private File getInternalFilesDir() {
		return createDirIfMissing(EyeGuideCFApp.getInstance().getFilesDir());
	}

	private File getMediaDir() {
		// Uses mkdir, not mkdirs, so this folder is only created when the external base already
		// exists.
		File mediaDir = new File(resolveExternalDir(), ".media");
		if (!mediaDir.exists()) mediaDir.mkdir();
		return mediaDir;
	}

	private String getContentIdString(PackType packType) {
		// The stored content version as a decimal string names the versioned subfolder; for
		// example, version 42 gives "42".
		return Long.toString(ContentManager.getStoredVersion(packType));
	}

	/**
	 * Looks up <internal files>/<parentDir>/<fileName> and returns null for a null or empty name
	 * or a missing file, so every get*File wrapper built on it can return null.
	 */
	private File resolveFile(String parentDir, String fileName) {
		if (TextUtils.isEmpty(fileName)) {
			return null;
		}

		File dataFile = new File(getLocalDir(), parentDir + File.separator + fileName);
		if (!dataFile.exists()) {
			dataFile = null;
		}
		return dataFile;
	}

	private boolean ensureDirectory(File dir) {
		// mkdirs also returns false when the folder already exists, so callers check exists()
		// first.
		if (!dir.mkdirs()) {

			AppLog.logInfo("couldn't create directory " + dir.getAbsolutePath());
			AppLog.logDirectory(dir, false);

			// Retries once after logging the folder state, and returns false only when both
			// attempts fail.
			if (!dir.mkdirs()) {
				AppLog.logInfo("still couldn't create directory " + dir.getAbsolutePath());
				return false;
			} else {
				AppLog.logInfo("retrying to create directory helped " + dir.getAbsolutePath());
			}
		}

		return true;
	}

	private File createDirIfMissing(File f) {
		// Tolerates null and ignores the result of mkdirs.
		if (f != null && !f.exists()) f.mkdirs();

		return f;
	}

	/** Creates the local directories that the downloaded backgrounds and ads are kept in. */
	public void ensureDirectories() {
		createDirIfMissing(getBackgroundDir());
		createDirIfMissing(getAdsDir());
	}

	public static boolean hasExternalFilesDir() {
		// Asks the platform directly and does not fill or read the baseDir cache.
		File dir = EyeGuideCFApp.getInstance().getExternalFilesDir(null);
		return dir != null;
	}

	/**
	 * Case-insensitive prefix match; for example, prefix "Home" accepts "home_1.png". Returns null
	 * when the folder is missing or not a folder.
	 */
	private File[] listFilesWithPrefix(File dir, String prefix) {
		final String lcPrefix = prefix.toLowerCase();

		if (!dir.exists() || !dir.isDirectory()) return null;

		return dir.listFiles(new FilenameFilter() {

			@Override
			public boolean accept(File f, String n) {
				return n.toLowerCase().startsWith(lcPrefix);
			}
		});
	}

	/**
	 * Tries the locale's language folder, then "en". If neither exists, it returns the language
	 * folder anyway, so the result may not exist. Example: with locale de, it tries mainDir/de,
	 * then mainDir/en, and otherwise returns mainDir/de.
	 */
	private File getLocalizedOrDefaultDir(File mainDir) {
		File localizedDir = new File(mainDir, getLanguageCode());
		if (!localizedDir.exists()) {                   // langcode not existing
			localizedDir = new File(mainDir, "en");     // try default: en
			if (!localizedDir.exists()) {               // doesn't exist either?
				localizedDir = new File(mainDir, getLanguageCode());
			}
		}

		return localizedDir;
	}

	private File getStorageDir(String name, boolean createIfNotExisting) {
		File ret;
		// Only "data" under SL_DATA_INTERNAL goes to the internal files folder; "pics" under that
		// setting still resolves against the external root.
		if (getStorageLocation() == StorageLocation.SL_DATA_INTERNAL && "data".equals(name))
			ret = new File(getLocalDir(), name);
		else ret = new File(getStorageRoot(), name);

		if (createIfNotExisting && !ret.exists()) ret.mkdirs();

		return ret;
	}

	public File getDownloadsDir() {
		// Always external, whatever the storage location.
		File downloadsDir = new File(resolveExternalDir(), Environment.DIRECTORY_DOWNLOADS);
		if (!downloadsDir.exists()) downloadsDir.mkdirs();

		return downloadsDir;
	}

	public synchronized void writeBytes(File outputFile, byte[] input, boolean append) throws IOException {
		writeStream(outputFile, new ByteArrayInputStream(input), append);
	}

	public File getEventFile(String filename) {
		return resolveFile("events", filename);
	}

	/**
	 * An unknown charset name fails in getBytes and is rethrown unchecked. writeStream already
	 * closes ins, and closing a ByteArrayInputStream again has no effect.
	 */
	public synchronized void writeString(File outputFile, String input, String charsetName, boolean append) {
		try {
			InputStream ins = new ByteArrayInputStream(input.getBytes(charsetName));
			writeStream(outputFile, ins, append);
			ins.close();
		} catch (Throwable th) {
			throw rethrowUnchecked(th);
		}
	}

	public File getExhibitorFile(String filename) {
		return resolveFile("exhibitors", filename);
	}

	public synchronized void writeString(File outputFile, String input, boolean append) {
		writeString(outputFile, input, "UTF-8", append);
	}

	/**
	 * Packs every regular file under zipDir into outFile. Entry names are relative to zipDir; for
	 * example, /x/a/b.txt under /x becomes "a/b.txt". Empty folders produce no entry.
	 */
	public void zipDirectory(File outFile, File zipDir, StatusListener sl) {
		try {
			ZipOutputStream fout = new ZipOutputStream(new FileOutputStream(outFile));
			ArrayList<File> files = new ArrayList<>(Arrays.asList(zipDir.listFiles()));
			byte[] buffer = new byte[1024];
			int len;

			// replace every directory in the list by its contents
			int d = 0;
			// Breadth-first flattening: a folder's children are appended to the end and the folder
			// is removed, so d does not advance because the next element shifts into slot d.
			while (d < files.size()) {
				if (files.get(d).isDirectory()) {
					files.addAll(Arrays.asList(files.get(d).listFiles()));
					files.remove(d);
				} else {
					d++;
				}
			}

			sl.onRunning(R.string.create_zip_file);
			sl.onFailed(files.size());
			for (int i = 0; i < files.size(); i++) {
				File f = files.get(i);
				// The +1 drops the separator after the zipDir path.
				fout.putNextEntry(new ZipEntry(f.getAbsolutePath().substring(zipDir.getAbsolutePath().length() + 1)));
				FileInputStream fis = new FileInputStream(f);
				while ((len = fis.read(buffer)) > 0) {
					fout.write(buffer, 0, len);
				}
				fis.close();
				// Reports the number of files written so far, counting from one.
				sl.onPending(i + 1);
			}

			fout.closeEntry();
			fout.close();
		} catch (Throwable th) {
			throw rethrowUnchecked(th);
		}
	}

	/**
	 * Removes each listed character, then cuts names of 64 or more characters to their first 61
	 * plus "...". For example, a 70-character name becomes 64 characters, and a 63-character name
	 * is kept.
	 */
	public String sanitizeFileName(String name) {
		String invalidFilenameChars = "|\\?*<\":>+[]/'";
		for (int i = 0; i < invalidFilenameChars.length(); i++) {
			String remVal = String.valueOf(invalidFilenameChars.charAt(i));
			name = name.replace(remVal, "");
		}

		if (name.length() >= 64) return name.substring(0, 61) + "...";
		return name;
	}

	public String getFileExtension(File f) {
		return extractExtension(f.getAbsolutePath());
	}

	public String extractExtension(String fileName) {
		String ret = "";
		int pidx = fileName.lastIndexOf('.');
		// A dot only counts when it lies after the last separator of either kind. "a/b.tar.gz"
		// gives "gz", while "dir.v2/file" and "file" both give "" (for "file" the test is -1 >
		// -1).
		if (pidx > Math.max(fileName.lastIndexOf('/'), fileName.lastIndexOf('\\')))
			ret = fileName.substring(pidx + 1);

		return ret;
	}

	public File getJobFile(String filename) {
		return resolveFile("jobs", filename);
	}

	public File getKeyVisualFile(String filename) {
		return resolveFile("keyvisuals", filename);
	}

	public File getLicenseFile(String filename) {
		return resolveFile("licenses", filename);
	}

	public String getLanguageCode() {
		// The language code, such as "de", is used as the name of localized folders.
		return Locale.getDefault().getLanguage();
	}

	public File getLogoFile(String filename) {
		return resolveFile("logos", filename);
	}

	public File getLogsDir() {
		File logsdir = new File(resolveExternalDir(), "logs");
		if (!logsdir.exists()) logsdir.mkdirs();

		return logsdir;
	}

	public File getMapTileFile(String filenamewithloc) {
		return new File(getPicturesDir(), "MapTiles" + File.separator + filenamewithloc);
	}

	public File[][] getMapTileFiles(String baseFile, float imageWidth, float imageHeight) {
		int tiles_x, tiles_y;
		// One tile per started 1024 pixels; for example, width 2500 and height 1024 give 3 by 1
		// tiles. A size of 0 gives an empty array.
		tiles_x = (int) Math.ceil(imageWidth / 1024);
		tiles_y = (int) Math.ceil(imageHeight / 1024);

		File[][] ret = new File[tiles_x][tiles_y];
		for (int x = 0; x < tiles_x; x++)
			for (int y = 0; y < tiles_y; y++)
				ret[x][y] = getMapTileFile(baseFile + "-1000-" + x + "-" + y + ".png");

		return ret;
	}

	public File getMediaFile(String filename, boolean createIfNotExisting) throws IOException {
		File ret = new File(getMediaDir(), filename);
		// createNewFile leaves an existing file as is. The media folder itself must be creatable,
		// see getMediaDir.
		if (createIfNotExisting) ret.createNewFile();

		return ret;
	}

	public File getLocalDir() {
		File filesDir = EyeGuideCFApp.getInstance().getFilesDir();
		if (!filesDir.exists()) {
			AppLog.logInfo("Creating local dir: " + filesDir.getAbsolutePath());
			filesDir.mkdirs();
		}

		return filesDir;
	}

	public File getStorageRoot() {
		// Only SL_ALL_INTERNAL uses internal storage. SL_DATA_INTERNAL only reroutes the data
		// folder, inside getStorageDir.
		switch (getStorageLocation()) {
			case SL_ALL_INTERNAL:
				return getInternalFilesDir();
		}

		return resolveExternalDir();
	}

	public File getPersonFile(String filename) {
		return resolveFile("persons", filename);
	}

	public File getPicsDir() {
		return getStorageDir("pics", false);
	}

	public String getPictureFilePath(String filename) {
		// Returns an empty string rather than null when the picture is absent.
		String ret = "";
		File picDir = new File(getPicturesDir(), filename);
		if (picDir.exists()) ret = picDir.getAbsolutePath();

		return ret;
	}

	public File getPressFile(String filename) {
		return resolveFile("press", filename);
	}

	public File getProductFile(String filename) {
		return resolveFile("products", filename);
	}

	public void clearDirectory(File root) {
		// Deletes the root folder as well, not only its contents.
		cleanDirectory(root, true);
	}

	public File getSelfieFile(String filename) {
		return new File(getLocalDir(), "selfie" + File.separator + filename);
	}

	/**
	 * Collects folders breadth-first while deleting files, then deletes the folders in reverse
	 * order so children go before their parents. Failed deletes are ignored, and a folder that
	 * cannot be listed is skipped, so it and its parents stay.
	 */
	public void cleanDirectory(File root, boolean deleteRootDir) {
		if (!root.isDirectory() || !root.exists()) return;

		List<File> dirs = new ArrayList<>();
		dirs.add(root);

		for (int i = 0; i < dirs.size(); i++) {
			File[] entries = dirs.get(i).listFiles();
			if (entries == null) {
				AppLog.logInfo("cleanDirectory: cannot list files in " + dirs.get(i).getAbsolutePath());
				continue;
			}

			for (File f : entries) {
				if (f.isDirectory()) dirs.add(f);
				else f.delete();
			}
		}

		for (int i = dirs.size() - 1; i >= 0; i--) {
			dirs.get(i).delete();
		}
	}

	public StorageLocation getStorageLocation() {
		return storageLocation;
	}

	public void copyDirectory(File srcDir, File targDir, boolean overwriteFiles) throws IOException {
		copyDirectory(srcDir, targDir, overwriteFiles, null);
	}

	public File getTempDir() {
		File tempDir = new File(resolveExternalDir(), "temp");
		if (!tempDir.exists()) tempDir.mkdirs();

		return tempDir;
	}

	/**
	 * @throws IOException if the source is not an existing directory, or if a target path exists but is not a directory
	 */
	public void copyDirectory(File srcDir, File targDir, boolean overwriteFiles, PermissionCallback progressCallback) throws IOException {
		if (!srcDir.exists() || !srcDir.isDirectory())
			throw new IOException("Source does not exists, or not an directory: " + srcDir.getAbsolutePath());

		if (targDir.exists() && !targDir.isDirectory())
			throw new IOException("Target exists, but is not an directory: " + targDir.getAbsolutePath());

		// Parallel lists: index d pairs a source folder with its target. Both are appended
		// together, so they stay aligned.
		List<File> srcDirs = new ArrayList<File>();
		srcDirs.add(srcDir);

		List<File> targDirs = new ArrayList<File>();
		targDirs.add(targDir);

		if (!targDir.exists()) targDir.mkdirs();

		// The total is only counted when progress is reported. It includes files that end up
		// skipped, so the copied count can finish below it.
		int totalFiles = progressCallback != null ? countFiles(srcDir) : 0;
		int copied = 0;

		for (int d = 0; d < srcDirs.size(); d++) {
			File srcD, targD;
			srcD = srcDirs.get(d);
			targD = targDirs.get(d);
			File[] files = srcD.listFiles();
			AppLog.logInfo("copying " + files.length + " files/dirs from " + srcD.getAbsolutePath() + " to " + targD.getAbsolutePath());
			for (File sf : files) {
				// update.sql is never copied
				if (sf.getName().equals("update.sql")) {
					AppLog.logError("not copying " + sf.getName());
					continue;
				}

				if (sf.isFile()) {
					File tf = new File(targD, sf.getName());
					// Existing target files are kept unless overwriteFiles is set.
					if (!tf.exists() || overwriteFiles) {
						copyFile(sf, tf);
						if (progressCallback != null) progressCallback.accept(FileOperation.COPY, ++copied, totalFiles);
					}
				} else if (sf.isDirectory()) {
					File tf = new File(targD, sf.getName());
					if (tf.exists() && !tf.isDirectory())
						throw new IOException("Target exists, but is not an directory.\r\n" + tf.getAbsolutePath());

					if (!tf.exists()) tf.mkdir();
					targDirs.add(tf);
					srcDirs.add(sf);
				}
			}
		}
	}

	public File getThemeFile(String filename) {
		return resolveFile("themes", filename);
	}

	public void copyFile(File srcFile, File targFile) {
		try {
			// A source that is not a file is only logged; opening it still decides the outcome.
			if (!srcFile.isFile()) AppLog.logInfo("source is not an file: " + srcFile.getAbsolutePath());

			if (targFile.exists() && !targFile.isFile())
				throw new IOException("target exists but is not an file: " + targFile.getAbsolutePath());

			FileInputStream fis = null;
			try {
				fis = new FileInputStream(srcFile);
			} catch (FileNotFoundException fnf) {
				AppLog.logFileInfo(srcFile);
				fis = new FileInputStream(srcFile);
				AppLog.logError("reopening file helped: " + srcFile.getAbsolutePath());
			}

			writeStream(targFile, fis, false);
		} catch (Throwable th) {
			throw rethrowUnchecked(th);
		}
	}

	public File getThumbnailFile(String filenamewithloc) {
		return new File(getLocalDir(), "thumbnails" + File.separator + filenamewithloc);
	}

	public File getVehicleFile(String filename) {
		return resolveFile("vehicles", filename);
	}

	public File getWebDir() {
		return getStorageDir("web", false);
	}

	public boolean hasLocalizedDatabase() {
		// Checks only the exact language folder of the current database version, without the "en"
		// fallback.
		File dir = getDatabaseDir(false);
		return new File(dir, getLanguageCode()).exists();
	}

	/**
	 * gets a resource in the webdir, e.g. an html or an image.
	 *
	 * @param resource relative path within web directory
	 * @return File object, may be not existing
	 */
	public File getWebResource(String resource) {
		return new File(getLocalizedWebDir(), resource);
	}

	public File[] listAdFiles(String selector) {
		return listFilesWithPrefix(getAdsDir(), selector);
	}

	public String getWebResourcePath(String resource) {
		String ret = "";
		// Resolves against the localized web folder and returns an empty string when the resource
		// is absent.
		File webResourceFile = new File(getWebContentDir(true), resource);
		if (webResourceFile.exists()) ret = webResourceFile.getAbsolutePath();

		return ret;
	}

	public int countFiles(File dir) {
		// Returns -1 for a non-folder. Otherwise it counts regular files across the whole tree,
		// queueing every other entry as a folder to list.
		if (!dir.isDirectory()) return -1;

		List<File> dirs = new ArrayList<File>();
		dirs.add(dir);

		int fileCount = 0;

		for (int l = 0; l < dirs.size(); l++) {
			File curDir = dirs.get(l);
			File[] files = curDir.listFiles();
			for (File f : files) {
				if (f.isFile()) fileCount++;
				else dirs.add(f);
			}
		}

		return fileCount;
	}

	public boolean hasDatabase() {
		boolean ret = false;
		// Same test as hasLocalizedDatabase, built from the data folder directly.
		File normDB = new File(new File(getDataDir(), getContentIdString(PackType.DATABASE)), getLanguageCode());
		ret = normDB.exists();

		return ret;
	}

	public File getInternalLogsDir() {
		File logsdir = new File(getInternalFilesDir(), "logs");
		if (!logsdir.exists()) logsdir.mkdirs();

		return logsdir;
	}

	public boolean isStorageMounted() {
		boolean ret = false;
		// Internal-only storage counts as mounted; SL_DATA_INTERNAL still checks the external
		// state.
		if (getStorageLocation() == StorageLocation.SL_ALL_INTERNAL) return true;

		ret = Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
		return ret;
	}

	public File getBackgroundFile(String filename) {
		return new File(getPicturesDir(), "bg" + File.separator + filename);
	}

	public boolean isInStorage(String f) {
		// Plain string prefix test on absolute paths, e.g. any path starting with the external
		// base's path when storage is external.
		return f.startsWith(getStorageRoot().getAbsolutePath());
	}

	public File[] listBackgroundFiles(String selector) {
		return listFilesWithPrefix(new File(getPicturesDir(), "bg"), selector);
	}

	public File getBackgroundDir() {
		return new File(getPicturesDir(), "bg");
	}

	public File getBrandFile(String filename) {
		return resolveFile("brands", filename);
	}

	/**
	 * checks if the storage root directory contains any entries
	 *
	 * @return true if root dir contains data, false otherwise
	 */
	public boolean hasStorageContent() {
		boolean ret = false;
		File root = getStorageRoot();
		if (!root.exists() || !root.isDirectory()) return ret;

		// list() returns null on an I/O error, which yields false.
		String[] entries = root.list();
		if (entries != null && entries.length > 0) ret = true;

		return ret;
	}

	public File getAdsDir() {
		return new File(getPicturesDir(), "ads");
	}

	public synchronized byte[] readBytes(File file) throws IOException {
		// The stream is closed by readAllBytes.
		return readAllBytes(new FileInputStream(file));
	}

	public File getDatabaseDir(boolean startWithPref) {
		File ret = new File(getDataDir(), getContentIdString(PackType.DATABASE));
		if (startWithPref) {
			ret = getLocalizedOrDefaultDir(ret);
		}

		return ret;
	}

	/**
	 * Takes ownership of ins and closes it after reading to the end in 255-byte chunks.
	 */
	public synchronized byte[] readAllBytes(InputStream ins) throws IOException {
		ByteArrayOutputStream baos = new ByteArrayOutputStream();
		byte[] buf = new byte[255];
		int read;
		while ((read = ins.read(buf)) != -1) {
			baos.write(buf, 0, read);
		}

		ins.close();
		baos.flush();
		baos.close();

		return baos.toByteArray();
	}

	public File getPicturesDir() {
		return new File(getPicsDir(), getContentIdString(PackType.PICTURES));
	}

	public String readStoredText(String filename) {
		// Tries the localized folder (with "en" fallback) first, then the unlocalized version
		// folder. Returns null when neither has the file or reading fails, and a failure is
		// logged.
		File dbDir = getDatabaseDir(true);
		File f = new File(dbDir, filename);
		if (!f.exists()) {
			dbDir = getDatabaseDir(false);
			f = new File(dbDir, filename);
		}

		if (f.exists()) {
			try {
				return readText(f);
			} catch (Exception ex) {
				AppLog.logUnknownThrowable(ex);
			}
		}

		return null;
	}

	public File getLocalizedWebDir() {
		return getWebContentDir(true);
	}

	public synchronized String readText(File file) throws IOException {
		return readText(file, "UTF-8");
	}

	public File getWebContentDir(boolean startWithPref) {
		File ret = new File(getWebDir(), getContentIdString(PackType.WEB));
		if (startWithPref) {
			ret = getLocalizedOrDefaultDir(ret);
		}

		return ret;
	}

	public synchronized String readText(File file, String charSet) throws IOException {
		byte[] s = readBytes(file);
		return new String(s, charSet);
	}

	public File getDataDir() {
		return getStorageDir("data", false);
	}

	public File getDatabaseFile(String filename, boolean createIfNotExisting, boolean startWithPref) throws IOException {
		// With createIfNotExisting false, neither the folder nor the file is created, so the
		// result may not exist.
		File ret = getDatabaseDir(startWithPref);
		File f = new File(ret, filename);

		if (createIfNotExisting) {
			if (!ret.exists()) {
				ret.mkdirs();
			}

			if (!f.exists()) {
				f.createNewFile();
			}
		}

		return f;
	}

	public void setStorageLocation(StorageLocation storageLocation) {
		// Takes effect on the next path lookup; the cached external base is not changed.
		this.storageLocation = storageLocation;
	}

	public void unzip(File zipFile, File targetFolder) throws IOException {
		// The stream is closed by the stream overload.
		unzip(new FileInputStream(zipFile), targetFolder);
	}

	public File getUpdateDir() {
		File ret = new File(getStorageRoot(), "update");
		if (!ret.exists()) ret.mkdirs();

		return ret;
	}

	/**
	 * Extracts every entry below targetFolder, overwriting existing files. Failures, including the
	 * IOException and SecurityException thrown here, reach the caller unchanged through
	 * rethrowUnchecked.
	 */
	public void unzip(InputStream zipStream, File targetFolder) throws IOException {
		try {
			if (targetFolder.isFile()) throw new IOException("Can't unzip to a file");

			ZipInputStream zis = new ZipInputStream(zipStream);

			try {
				// Checked after the zip stream is built, so the finally block still closes it on
				// this failure.
				if (!INSTANCE.isStorageMounted())
					throw new IOException("SD card not accessible during unzip");

				BufferedOutputStream dest = null;
				int read = 0;
				byte[] data = null;
				String targetName, canonicalPath;
				File newFile, parentDir;
				// Stays true until an entry is read, so input with no entries ends in the
				// RuntimeException below.
				boolean firstEntry = true;

				try {
					ZipEntry ze;
					while ((ze = zis.getNextEntry()) != null) {
						if (!ze.isDirectory()) {
							data = new byte[2048];
							targetName = ze.getName();

							// The canonical check that follows appends a separator to both sides
							// so a sibling with the same prefix fails. For example, target /a/out
							// and an entry resolving to /a/outside give "/a/outside/", which does
							// not start with "/a/out/".
							newFile = new File(targetFolder, targetName);
							canonicalPath = newFile.getCanonicalPath();

							// make extra sure that what we unzip doesnt step out of the zip root, e.g. due to invalid path traversal characters
							if (!(canonicalPath + File.separator).startsWith(targetFolder.getCanonicalPath() + File.separator))
								throw new SecurityException(String.format("zip file with path traversal characters found '%s' '%s'", canonicalPath, targetFolder.getCanonicalPath()));

							// zip files may lack directory entries, so create the parent directory of the file if missing
							parentDir = newFile.getParentFile();
							// Only called for a missing parent, since ensureDirectory treats an
							// existing folder as a failure.
							if (parentDir != null && !parentDir.exists()) ensureDirectory(parentDir);

							try {
								// Retries the open once after logging file details, like
								// writeStream.
								dest = new BufferedOutputStream(new FileOutputStream(newFile, false), data.length);
							} catch (FileNotFoundException e) {
								AppLog.logFileInfo(newFile);
								dest = new BufferedOutputStream(new FileOutputStream(newFile, false), data.length);
								AppLog.logWarning("reopening file helped: " + newFile.getAbsolutePath());
							}

							while ((read = zis.read(data, 0, data.length)) != -1) {
								dest.write(data, 0, read);
							}

							dest.flush();
							dest.close();
							// Cleared so the failure handler does not close this stream a second
							// time.
							dest = null;
						} else {
							targetName = ze.getName();

							newFile = new File(targetFolder, targetName);
							canonicalPath = newFile.getCanonicalPath();

							// make extra sure that what we unzip doesnt step out of the zip root, e.g. due to invalid path traversal characters
							if (!(canonicalPath + File.separator).startsWith(targetFolder.getCanonicalPath() + File.separator))
								throw new SecurityException(String.format("zip file with path traversal characters found '%s' '%s'", canonicalPath, targetFolder.getCanonicalPath()));

							// Directory entries pass the same containment check and are created
							// only when missing.
							if (!newFile.exists()) ensureDirectory(newFile);
						}

						zis.closeEntry();
						firstEntry = false;
					}

					if (firstEntry) {
						throw new RuntimeException("zip file is not valid while trying to unzip to " + targetFolder.getAbsolutePath());
					}
				} catch (Throwable th) {
					// Closes the caller's stream and any half-written output before rethrowing.
					if (zipStream != null) {
						zipStream.close();
					}

					if (dest != null) {
						dest.flush();
						dest.close();
					}
					throw th;
				}

				if (zipStream != null) {
					zipStream.close();
				}
			} finally {
				// Runs on success and failure, after the inner handlers.
				zis.close();
			}
		} catch (Throwable th) {
			throw rethrowUnchecked(th);
		}
	}

	public File getBinFile() {
		// Resolved in the localized database folder, with "en" fallback.
		return new File(getDatabaseDir(true), "eyec.bin");
	}

	/**
	 * Creates missing parent folders, retries the open once, then copies in 256-byte chunks. It
	 * takes ownership of ins and closes it along with the output.
	 */
	public synchronized void writeStream(File outputFile, InputStream ins, boolean append) throws IOException {
		if (!outputFile.getParentFile().exists()) outputFile.getParentFile().mkdirs();

		FileOutputStream fos = null;
		try {
			fos = new FileOutputStream(outputFile, append);
		} catch (FileNotFoundException e) {
			AppLog.logFileInfo(outputFile);
			fos = new FileOutputStream(outputFile, append);
			AppLog.logWarning("recreating file helped: " + outputFile.getAbsolutePath());
		}

		byte[] buf = new byte[256];
		int read = 0;
		while ((read = ins.read(buf)) != -1) {
			fos.write(buf, 0, read);
		}

		ins.close();

		fos.flush();
		fos.close();
	}

	/**
	 * The cast to T is erased at runtime, so the original Throwable is rethrown unwrapped while
	 * the compiler treats it as unchecked. The return type lets callers write "throw
	 * rethrowUnchecked(th)".
	 */
	private static <T extends Throwable> RuntimeException rethrowUnchecked(Throwable t) throws T {
		throw (T) t; // rely on vacuous cast
	}

	/**
	 * SL_ALL_INTERNAL puts the whole root in internal storage, SL_DATA_INTERNAL moves only the
	 * data folder there, and SL_ALL_EXTERNAL keeps everything external.
	 */
	public enum StorageLocation {
		SL_ALL_INTERNAL,
		SL_DATA_INTERNAL,
		SL_ALL_EXTERNAL,
	}

	/**
	 * Passed to the progress callback; copyDirectory reports COPY.
	 */
	public enum FileOperation {
		COPY,
		EXTRACT
	}
}

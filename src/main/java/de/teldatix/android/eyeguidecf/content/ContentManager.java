/*
 * Keeps the app's content packs (database, pictures, web) at the versions the build requires, and
 * drives startup around them. Static helpers map each pack type to a storage directory, to a
 * preference holding the installed version, and to a required version from string resources.
 * installContent unpacks bundled zips when the stored version is behind. Four AsyncTask kinds
 * (init, package list, app-version check and update) each pair a task field with a listener set
 * under its own lock, so callers join a running task instead of starting another. Every task goes
 * through one serial executor, and both init and update end by running finishStartup on the main
 * thread to bring the app's services up.
 */
package de.teldatix.android.eyeguidecf.content;

import app.content.PackInfo;
import app.content.PackManager;
import app.content.PackType;

import app.db.DatabaseHolder;

import app.db.QueryCache;

import app.featureconfig.AppLog;

import app.location.LocationStarter;

import app.oauth.DownloadsDatabase;
import app.oauth.OAuthManager;
import app.oauth.SyncManager;

import app.ui2.BaseDialogActivity;

import app.util.AppUris;
import app.util.AppUtils;
import app.util.HttpResult;
import app.util.HttpUtils;
import app.util.PermissionCallback;
import app.util.PropertyListMap;

import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.AsyncTask;

import androidx.core.content.ContextCompat;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import de.teldatix.android.eyeguidecf.EyeGuideCFApp;
import de.teldatix.android.eyeguidecf.FileStorage;
import de.teldatix.android.eyeguidecf.R;

import java.io.File;
import java.io.IOException;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.concurrent.locks.ReentrantLock;

public final class ContentManager {

    // --- Locks ---
    private final ReentrantLock initLock    = new ReentrantLock();
    /**
     * Each lock guards its matching listener set and task field, so the four task kinds register
     * and notify listeners without blocking one another.
     */
    private final ReentrantLock listLock    = new ReentrantLock();
    private final ReentrantLock versionLock = new ReentrantLock();
    private final ReentrantLock updateLock  = new ReentrantLock();

    // --- Tasks ---
    private InitTask initTask;
    /**
     * A task field is non-null while that kind of task is queued or running; start methods check
     * it so callers share one run, and the task's completion handler sets it back to null.
     */
    private ListTask listTask;
    private VersionCheckTask versionTask;
    private UpdateTask updateTask;

    // --- Listener sets ---
    private boolean initStarted = false;
    /**
     * The listener sets are HashSets, so a listener added twice is notified once and the order of
     * notification is unspecified.
     */
    private HashSet initListeners  = new HashSet();
    private HashSet versionListeners = new HashSet();
    private HashSet listListeners  = new HashSet();
    private HashSet updateListeners = new HashSet();

    // -------------------------------------------------------------------------
    // Static helpers
    // -------------------------------------------------------------------------

    public static String getAppLanguage() {
        // Uses the localized database's language only when one is present; otherwise content is
        // treated as English.
        FileStorage fs = FileStorage.INSTANCE;
        return fs.hasLocalizedDatabase() ? fs.getLanguageCode() : "en";
    }

    /**
     * Returns null for any type other than the three content packs, so callers that use the result
     * skip UNDEFINED first, as needsUpdate does.
     */
    public static File getDirectoryFor(PackType type) {
        switch (type) {
            case DATABASE: return FileStorage.INSTANCE.getDataDir();
            case PICTURES: return FileStorage.INSTANCE.getPicsDir();
            case WEB:      return FileStorage.INSTANCE.getWebDir();
            default:       return null;
        }
    }

    /**
     * The installed version is stored as a string preference under the unlocalized type name
     * ("data", "pics", "web"). A missing preference gives 0, meaning nothing is installed, and a
     * non-numeric value makes parseLong throw.
     */
    public static long getStoredVersion(PackType type) {
        final String version =
                EyeGuideCFApp.getInstance().getStringPrefOrDefault(getTypeName(type, false), null);
        return (version != null) ? Long.parseLong(version) : 0L;
    }

    /**
     * The required versions come from string resources built into the app, so raising one makes
     * needsUpdate and installContent treat the bundled pack as newer.
     */
    public static long getRequiredVersion(PackType type) {
        switch (type) {
            case DATABASE:  return Long.parseLong(EyeGuideCFApp.getInstance().getString(R.string.content_version_data));
            case PICTURES:  return Long.parseLong(EyeGuideCFApp.getInstance().getString(R.string.content_version_pics));
            case WEB:       return Long.parseLong(EyeGuideCFApp.getInstance().getString(R.string.content_version_web));
            default:        return 0L;
        }
    }

    /**
     * With isLocalized the device language is appended, e.g. PICTURES with a German locale gives
     * "pics_de". Any other type has an empty base name, giving "" or "_de".
     */
    public static String getTypeName(PackType type, boolean isLocalized) {
        String name = "";
        switch (type) {
            case DATABASE: name = "data"; break;
            case PICTURES: name = "pics"; break;
            case WEB:      name = "web";  break;
        }
        return isLocalized ? name + "_" + Locale.getDefault().getLanguage() : name;
    }

    /**
     * Reverses the unlocalized getTypeName. Any other name, including a localized one such as
     * "pics_de", maps to UNDEFINED, which doUpdate skips.
     */
    public static PackType typeFromName(String name) {
        if (name.equals("data")) return PackType.DATABASE;
        if (name.equals("pics")) return PackType.PICTURES;
        if (name.equals("web"))  return PackType.WEB;
        return PackType.UNDEFINED;
    }

    // -------------------------------------------------------------------------
    // Private static init helpers
    // -------------------------------------------------------------------------

    private static void initApp() {
        // Runs on the main thread through finishStartup in a fixed order: configs and dialog
        // warm-up, sync, the downloads database, OAuth, background services, then the
        // permission-dependent location service and feature flags.
        EyeGuideCFApp.getInstance().loadConfigs();
        BaseDialogActivity.warmUp();
        initServices();
        DownloadsDatabase.getInstance().init();
        OAuthManager.getInstance().init();
        EyeGuideCFApp.getInstance().initBackgroundServices();
        // The rotation hint flag mirrors whether a word list is available.
        boolean bWordlist = AppUtils.isWordlistAvailable();
        EyeGuideCFApp.getInstance().rotationHintShown = bWordlist;
        // 0 is PackageManager.PERMISSION_GRANTED; without fine location permission the location
        // service is not started here.
        if (ContextCompat.checkSelfPermission(EyeGuideCFApp.getInstance(), "android.permission.ACCESS_FINE_LOCATION") == 0) {
            startLocationService();
        }
        EyeGuideCFApp.getInstance().loadFeatureFlags();
    }



    private static void initServices() {
        SyncManager.getInstance().startSync();
    }

    public static void startLocationService() {
        new LocationStarter().start(EyeGuideCFApp.getInstance());
    }

    /**
     * Returns true as soon as one pack is behind its required version or its directory is missing,
     * e.g. stored data 3 against required 4. UNDEFINED is skipped because it has no directory.
     */
    public static boolean needsUpdate() {
        for (PackType type : PackType.values()) {
            if (type != PackType.UNDEFINED) {
                long storedVersion = getStoredVersion(type);
                long requiredVersion = getRequiredVersion(type);
                if (requiredVersion > storedVersion || !getDirectoryFor(type).exists()) {
                    return true;
                }
            }
        }
        return false;
    }

    private static void updatePictures() throws IOException {
        installContent(PackType.PICTURES, "pics");
    }

    private static void updateWeb() throws IOException {
        installContent(PackType.WEB, "web");
    }

    private static void setStoredVersion(PackType type, long version) {
        EyeGuideCFApp.getInstance().setStringPref(getTypeName(type, false), Long.toString(version));
    }

    private static void installContent(PackType type, String assetFolder) throws IOException {
        long storedVersion = getStoredVersion(type);
        long requiredVersion = getRequiredVersion(type);
        // Skips the work when the stored version is current and its directory exists. A missing
        // directory forces a reinstall even at the same version.
        if (!(requiredVersion > storedVersion) && getDirectoryFor(type).exists()) return;
        // A build flagged by the "pressVersion" preference also sets "switchToPressVersion", which
        // UpdateTask reads to stage downloads under a "p"-suffixed directory.
        if (EyeGuideCFApp.getInstance().getStringPrefOrDefault("pressVersion", "false").equals("true")) {
            EyeGuideCFApp.getInstance().setStringPref("switchToPressVersion", "true");
        }
        // Content lives in a subdirectory named after its version. For example, with stored 3 and
        // required 5, the zip unpacks into <dir>/5, 5 is recorded, and then <dir>/3 is cleared.
        File dir = new File(getDirectoryFor(type), Long.toString(requiredVersion));
        dir.mkdirs();
        EyeGuideCFApp.getInstance().copyAssetZip(assetFolder, dir);
        // The version is recorded only after the copy returns, so an IOException leaves the old
        // version stored and the next init retries.
        setStoredVersion(type, requiredVersion);
        // At equal versions (a reinstall of a missing directory) the freshly filled directory is
        // also the old one, so it must not be cleared.
        if (storedVersion != requiredVersion) {
            FileStorage.INSTANCE.clearDirectory(new File(getDirectoryFor(type), Long.toString(storedVersion)));
        }
    }

    private static void updateDatabase() throws IOException {
        // The database is closed before its files are replaced.
        DatabaseHolder.INSTANCE.close();
        installContent(PackType.DATABASE, "data");
    }

    // -------------------------------------------------------------------------
    // Public API
    // -------------------------------------------------------------------------

    public void addListListener(ContentListener.DataLoadListener listener) {
        // A null listener still triggers a fetch. Listeners added while a fetch is running receive
        // that fetch's result instead of starting another.
        listLock.lock();
        if (listener != null) listListeners.add(listener);
        if (listTask == null) {
            listTask = new ListTask();
            executeTask(listTask, new Object[0]);
        }
        listLock.unlock();
    }

    public boolean addUpdateListenerIfRunning(ContentListener.TaskListener listener) {
        boolean isRunning = false;
        updateLock.lock();
        // Only joins an update already in progress; when none is running it returns false without
        // registering the listener.
        if (updateTask != null) {
            updateListeners.add(listener);
            isRunning = true;
        }
        updateLock.unlock();
        return isRunning;
    }

    public void addVersionListener(ContentListener.ResultListener listener) {
        versionLock.lock();
        if (listener != null) versionListeners.add(listener);
        // Starts a check only if none is pending. The task clears versionTask when it reports, so
        // a later call checks again.
        if (versionTask == null) {
            versionTask = new VersionCheckTask();
            executeTask(versionTask, new Object[0]);
        }
        versionLock.unlock();
    }

    protected final void executeTask(AsyncTask task, Object... params) {
        // SERIAL_EXECUTOR runs each task's background work one after another, so init, list,
        // version, update and cleanup never run their doInBackground at the same time.
        task.executeOnExecutor(AsyncTask.SERIAL_EXECUTOR, params);
    }

    public synchronized boolean isUpdateRunning() {
        // Stays true from startUpdate until the update, or its cleanup task, has reported success
        // or failure.
        return updateTask != null;
    }

    public void removeListener(ContentListener listener) {
        // Removes the listener from all four sets, taking each lock in turn, so a listener
        // registered in several roles is fully detached.
        initLock.lock();
        initListeners.remove(listener);
        initLock.unlock();
        listLock.lock();
        listListeners.remove(listener);
        listLock.unlock();
        versionLock.lock();
        versionListeners.remove(listener);
        versionLock.unlock();
        updateLock.lock();
        updateListeners.remove(listener);
        updateLock.unlock();
    }

    public void resetInit() {
        // Only clears the flag. The next initialize starts a new InitTask if none exists;
        // otherwise its listener joins the task still running.
        initStarted = false;
    }

    public void startUpdate(ContentListener.TaskListener listener, List items) {
        updateLock.lock();
        if (listener != null) updateListeners.add(listener);
        // Before the first update starts, tracking stops, a local EYEGUIDECFACTIVITY_SHUTDOWN
        // broadcast goes out and the database closes, so nothing holds the content files being
        // replaced. A call made while an update runs only adds its listener, and its items are
        // ignored.
        if (updateTask == null) {
            EyeGuideCFApp.getInstance().stopTracking();
            AppLog.logInfo("sending EYEGUIDECFACTIVITY_SHUTDOWN");
            LocalBroadcastManager.getInstance(EyeGuideCFApp.getInstance().getApplicationContext())
                    .sendBroadcast(new Intent("EYEGUIDECFACTIVITY_SHUTDOWN"));
            DatabaseHolder.INSTANCE.close();
            updateTask = new UpdateTask(items);
            executeTask(updateTask, new Object[0]);
        }
        updateLock.unlock();
    }

    public void initialize(ContentListener.CompletionListener listener) {
        initLock.lock();
        // Once init has started, a non-null listener joins an InitTask that is still running, or
        // gets onSuccess at once if init has already finished. A null listener does nothing.
        if (initStarted) {
            AppLog.logInfo("already initialized");
            boolean isAvailable = listener == null
                    || (initTask != null && initTask.getStatus() != AsyncTask.Status.FINISHED);
            if (listener != null) {
                if (isAvailable) initListeners.add(listener);
                else listener.onSuccess();
            }
        } else {
            AppLog.logInfo("starting InitTask");
            if (listener != null) initListeners.add(listener);
            // initStarted stays true after success; only onInitFailed and resetInit clear it.
            initStarted = true;
            if (initTask == null) {
                initTask = new InitTask();
                executeTask(initTask, new Object[0]);
            }
        }
        initLock.unlock();
    }

    public void uploadPendingReports() {
        uploadReports(null);
    }

    public void uploadReports(String url) {
        String reportUrl = url;
        try {
            // Without an explicit URL, the report URL is read from urlconfig.plist under
            // "crashreport_url". Any exception, such as a missing file, is swallowed by the catch
            // below, so report upload does not fail its caller.
            if (reportUrl == null) {
                FileStorage fileStorage = FileStorage.INSTANCE;
                File configFile = fileStorage.getDatabaseFile("urlconfig.plist", false, false);
                PropertyListMap propertyListMap = new PropertyListMap();
                propertyListMap.load(fileStorage.readText(configFile), true);
                reportUrl = propertyListMap.getString("crashreport_url");
            }
            if (reportUrl != null) {
                FileStorage fileStorage2 = FileStorage.INSTANCE;
                // Both log directories go to the same URL template, told apart by the type marker
                // ("alt" or "int") written into the name.
                uploadFiles(reportUrl, fileStorage2.getInternalLogsDir(), "alt");
                uploadFiles(reportUrl, fileStorage2.getLogsDir(), "int");
            }
        } catch (Exception e) {}
    }

    // -------------------------------------------------------------------------
    // Report upload
    // -------------------------------------------------------------------------

    private void uploadFiles(String urlTemplate, File dir, String type) throws IOException {
        File[] files = dir.listFiles();
        if (files == null) return;
        for (File file : files) {
            // Files whose names start with this prefix are never uploaded or deleted.
            if (!file.getName().startsWith(".compactdisk_extended_attributes")) {
                String content = FileStorage.INSTANCE.readText(file);
                // $(NAME) becomes the encoded file name, the content length and the type. For
                // example, "crash.log" with 120 characters and type "int" gives
                // "crash.log120_int_", and with the startup template the query becomes
                // name=crash.log120_int_startup_.
                String url = urlTemplate.replace("$(NAME)",
                        URLEncoder.encode(file.getName(), "UTF-8") + content.length() + "_" + type + "_");
                StringBuffer response = new StringBuffer();
                // A file is deleted only after HTTP 200, so failed uploads stay on disk for the
                // next attempt.
                if (HttpUtils.postBytes(url, content.getBytes(), "application/octet-stream", response) == 200) {
                    file.delete();
                }
            }
        }
    }

    // -------------------------------------------------------------------------
    // Inner tasks
    // -------------------------------------------------------------------------

    private final class UpdateTask extends AsyncTask {

        /**
         * The PackInfo entries to install, in order. Entries that map to UNDEFINED are skipped by
         * doUpdate but are still passed on to activateFiles.
         */
        final List items;
        /**
         * The pack being processed; progress callbacks on the main thread attach it to each
         * onProgress call.
         */
        PackInfo currentItem;
        /**
         * Start of the current update-script run, used only to log its duration.
         */
        long startTime;

        public UpdateTask(List list) {
            this.items = list;
            this.startTime = 0;
        }

        /**
         * Reads the preference on every call, so the result changes once activateFiles writes
         * "false" back.
         */
        private boolean isPressVersion() {
            return EyeGuideCFApp.getInstance().getStringPrefOrDefault("switchToPressVersion", "false")
                    .equals("true");
        }

        /**
         * Called on the main thread. It clears updateTask so a later startUpdate begins a new run,
         * then reports the error to every registered listener.
         */
        private void onUpdateFailed(Exception error) {
            updateTask = null;
            updateLock.lock();
            for (ContentListener.TaskListener taskListener : (HashSet<ContentListener.TaskListener>) updateListeners) {
                taskListener.onError(error);
            }
            updateLock.unlock();
        }

        /**
         * Reached after cleanup has finished; success is reported through each listener's onStart.
         */
        private void onUpdateSucceeded() {
            updateTask = null;
            updateLock.lock();
            for (ContentListener.TaskListener taskListener : (HashSet<ContentListener.TaskListener>) updateListeners) {
                taskListener.onStart();
            }
            updateLock.unlock();
        }

        private void reportPhaseProgress(int progress) {
            updateLock.lock();
            // Publishes at most once per call, and only if some registered listener reports
            // isSilent; with no such listener nothing reaches the main thread. A single value
            // marks the install phase.
            for (ContentListener listener : (HashSet<ContentListener>) updateListeners) {
                if (listener.isSilent()) {
                    publishProgress(new Integer[]{progress});
                    break;
                }
            }
            updateLock.unlock();
        }

        // Publishes {total, progress}; two values mark a download step
        private void reportDownloadProgress(int progress, int total) {
            updateLock.lock();
            for (ContentListener listener : (HashSet<ContentListener>) updateListeners) {
                if (listener.isSilent()) {
                    publishProgress(new Integer[]{total, progress});
                    break;
                }
            }
            updateLock.unlock();
        }

        // File I/O — called from doInBackground, no direct android.* calls
        private File installFile(PackInfo packInfo, PackType type) throws IOException {
            // Staging directory for the new version, with a "p" suffix in press mode; for example,
            // version 7 gives <dir>/7 or <dir>/7p. The currently stored version's directory is
            // copied into it before doUpdate unpacks the zips there.
            File installDest = new File(getDirectoryFor(type),
                    packInfo.getVersion() + (isPressVersion() ? "p" : ""));
            FileStorage.INSTANCE.copyDirectory(
                    new File(getDirectoryFor(type), Long.toString(getStoredVersion(type))),
                    installDest, true);
            return installDest;
        }

        private List<File> downloadFiles(PackInfo packInfo) throws Exception {
            List<File> files = new ArrayList<>();
            int downloadedSize = 0;
            // Total pack size used for progress, or 0 when the pack does not state one.
            int total = packInfo.getSize() != null ? packInfo.getSize().intValue() : 0;
            for (int i = 0; i < packInfo.getFileCount(); i++) {
                File target = new File(FileStorage.INSTANCE.getUpdateDir(), packInfo.getZipName(i));
                // The callback gets copies of these values and reports cumulative bytes. For
                // example, after a 300-byte first zip, 50 bytes read of the second are reported as
                // 350 of the total.
                int finalDownloadedSize = downloadedSize;
                final int finalTotal = total;
                PackManager.getInstance().downloadPackage(packInfo, i, target, new PermissionCallback() {
                    @Override
                    public void accept(Object source, int bytesRead, int contentLength) {
                        reportProgress(source, bytesRead, contentLength);
                    }

                    public void reportProgress(Object payload, int bytesRead, int contentLength) {
                        reportDownloadProgress(finalDownloadedSize + bytesRead, finalTotal);
                    }
                });
                // The running total uses each file's actual size on disk after its download.
                int finalDownloadedSize2 = (int) (downloadedSize + target.length());
                files.add(target);
                downloadedSize = finalDownloadedSize2;
            }
            return files;
        }

        /**
         * Runs on the main thread after a successful download. It switches the stored versions to
         * the new packs and returns the old version directories plus the downloaded zips for
         * CleanupTask to delete.
         */
        private ArrayList activateFiles(List<PackInfo> list) {
            ArrayList files = new ArrayList();
            boolean picsUpdated = false;
            for (PackInfo info : list) {
                PackType type = typeFromName(info.getPackageName());
                File storedDir = new File(getDirectoryFor(type), Long.toString(getStoredVersion(type)));
                // In press mode the old directory is first renamed with an "_old" suffix. This
                // frees its name, so the "p" directory can later take the plain version name even
                // when both versions are equal. A failed rename is only logged.
                if (isPressVersion()) {
                    File oldDir = new File(storedDir.getAbsolutePath() + "_old");
                    if (!storedDir.renameTo(oldDir)) {
                        AppLog.logError("could not rename " + storedDir.getAbsolutePath() + " to " + oldDir.getAbsolutePath());
                    }
                    storedDir = oldDir;
                }
                files.add(storedDir);
                for (int i = 0; i < info.getFileCount(); i++) {
                    files.add(new File(FileStorage.INSTANCE.getUpdateDir(), info.getZipName(i)));
                }
                // Stored versions change here, before the press directories are renamed, so the
                // preference already names the plain version directory.
                setStoredVersion(type, Long.parseLong(info.getVersion()));
                if (type == PackType.PICTURES) picsUpdated = true;
            }
            if (isPressVersion()) {
                for (PackInfo info : list) {
                    PackType type = typeFromName(info.getPackageName());
                    File pressDir = new File(getDirectoryFor(type),
                            info.getVersion() + (isPressVersion() ? "p" : ""));
                    File activeDir = new File(getDirectoryFor(type), info.getVersion());
                    if (!pressDir.renameTo(activeDir)) {
                        AppLog.logError("could not rename " + pressDir.getAbsolutePath() + " to " + activeDir.getAbsolutePath());
                    }
                }
                // Press mode is switched off after one activation.
                EyeGuideCFApp.getInstance().setStringPref("switchToPressVersion", "false");
            }
            // The image cache is cleared only when pictures changed; the query cache is always
            // cleared and its errors are ignored.
            if (picsUpdated) EyeGuideCFApp.getInstance().getImageCache().clear();
            try {
                QueryCache.getInstance().clear();
            } catch (Exception e) {}
            return files;
        }

        // Download loop — called from doInBackground
        private List<PackInfo> doUpdate() throws Exception {
            // Each pack is fully downloaded, staged and unpacked before the next one. An exception
            // from any step aborts the whole loop and reaches doInBackground's catch.
            for (PackInfo item : (List<PackInfo>) this.items) {
                PackType type = typeFromName(item.getPackageName());
                if (type != PackType.UNDEFINED) {
                    this.currentItem = item;
                    List<File> downloadedFiles = downloadFiles(item);
                    // A single-value progress publishes the UPDATE stage at 0 once a pack's
                    // downloads end.
                    reportPhaseProgress(0);
                    File installDir = installFile(item, type);
                    for (File zipFile : downloadedFiles) {
                        FileStorage.INSTANCE.unzip(zipFile, installDir);
                        // For the database pack, update scripts run after every unzipped file, and
                        // their duration is logged in whole seconds.
                        if (type == PackType.DATABASE) {
                            startTime = System.currentTimeMillis();
                            runUpdateScripts(installDir);
                            long elapsed = (System.currentTimeMillis() - startTime) / 1000;
                            AppLog.logInfoSource(UpdateTask.class, "Update end, duration: " + Long.toString(elapsed));
                        }
                    }
                }
            }
            return this.items;
        }

        /**
         * Used after a failed update: deletes each pack's <version> directory and its downloaded
         * zips. Plain files are deleted, directories are cleaned, and any error is only logged.
         */
        private void removeArtifacts(List<PackInfo> list) {
            ArrayList cleanupFiles = new ArrayList();
            for (PackInfo info : list) {
                PackType type = typeFromName(info.getPackageName());
                cleanupFiles.add(new File(getDirectoryFor(type), info.getVersion()));
                for (int i = 0; i < info.getFileCount(); i++) {
                    cleanupFiles.add(new File(FileStorage.INSTANCE.getUpdateDir(), info.getZipName(i)));
                }
            }
            try {
                Iterator it = cleanupFiles.iterator();
                while (it.hasNext()) {
                    File f = (File) it.next();
                    if (!f.isDirectory()) {
                        f.delete();
                    } else {
                        FileStorage.INSTANCE.cleanDirectory(f, true);
                    }
                }
            } catch (Exception e) {
                AppLog.logSourceError(UpdateTask.class,
                        new Exception("Failed to clean up updates artifacts", e));
            }
        }

        // -----------------------------------------------------------------------
        // AsyncTask overrides
        // -----------------------------------------------------------------------

        /**
         * {@inheritDoc }
         */
        @Override
        protected Object doInBackground(Object... params) {
            try {
                // Returns the item list on success or the exception on failure, so onPostExecute
                // tells the two apart by type.
                return doUpdate();
            } catch (Exception ex) {
                String msg = ex.toString();
                AppLog.logInfoSource(UpdateTask.class, "Update failed: " + msg);
                try {
                    // Partial artifacts are removed before the failure is reported. Stored
                    // versions are untouched because activateFiles never ran.
                    removeArtifacts(this.items);
                } catch (Exception e) {
                    AppLog.logSourceError(UpdateTask.class, ex);
                }
                return ex;
            }
        }

        /**
         * {@inheritDoc }
         */
        @Override
        protected void onPostExecute(Object result) {
            // startUpdate shut the app down before updating, so a failed update still runs
            // finishStartup to bring the services back before listeners hear of the error.
            if (result instanceof Exception) {
                try {
                    ContentManager.finishStartup();
                } catch (Exception ex) {
                    AppLog.logSourceError(ContentManager.class, ex);
                }
                onUpdateFailed((Exception) result);
                return;
            }
            // Activation happens on the main thread; deleting the old files is queued as a
            // separate task on the same serial executor.
            ArrayList files = activateFiles((List<PackInfo>) result);
            executeTask(new CleanupTask(files), new Object[0]);
        }

        protected void notifyUpdateProgress(Integer... values) {
            updateLock.lock();
            for (ContentListener listener : (HashSet<ContentListener>) updateListeners) {
                // Two values come from reportDownloadProgress and are passed as total and progress
                // for the DOWNLOAD stage. One value is an UPDATE-stage progress with 0 as its
                // total.
                if (values.length > 1) {
                    listener.onProgress(currentItem, ContentListener.SyncStage.DOWNLOAD, values[0], values[1]);
                } else {
                    listener.onProgress(currentItem, ContentListener.SyncStage.UPDATE, 0, values[0]);
                }
            }
            updateLock.unlock();
        }

        /**
         * {@inheritDoc }
         */
        @Override
        protected void onProgressUpdate(Object... values) {
            notifyUpdateProgress((Integer[]) values);
        }

        private final class CleanupTask extends AsyncTask {

            /**
             * The old version directories and downloaded zips collected by activateFiles.
             */
            ArrayList files;

            public CleanupTask(ArrayList files) {
                this.files = files;
            }

            /**
             * Like the update reporters, this publishes once, and only when some listener reports
             * isSilent.
             */
            private void reportCleanupStart(int progress) {
                updateLock.lock();
                for (ContentListener listener : (HashSet<ContentListener>) updateListeners) {
                    if (listener.isSilent()) {
                        publishProgress(new Integer[]{progress});
                        break;
                    }
                }
                updateLock.unlock();
            }

            private void notifyCleanupProgress(Integer... values) {
                updateLock.lock();
                for (ContentListener listener : (HashSet<ContentListener>) updateListeners) {
                    listener.onProgress(currentItem, ContentListener.SyncStage.CLEANUP, 0, values[0]);
                }
                updateLock.unlock();
            }

            // -------------------------------------------------------------------
            // AsyncTask overrides
            // -------------------------------------------------------------------

            /**
             * {@inheritDoc }
             */
            @Override
            protected Object doInBackground(Object... params) {
                try {
                    // Reports the CLEANUP stage once at 0 before deleting. Deletion errors are
                    // logged and are not passed to listeners.
                    reportCleanupStart(0);
                    Iterator it = files.iterator();
                    while (it.hasNext()) {
                        File f = (File) it.next();
                        if (!f.isDirectory()) {
                            f.delete();
                        } else {
                            FileStorage.INSTANCE.cleanDirectory(f, true);
                        }
                    }
                } catch (Exception e) {
                    AppLog.logSourceError(UpdateTask.class,
                            new Exception("Failed to clean up updates artifacts", e));
                }
                return null;
            }

            /**
             * {@inheritDoc }
             */
            @Override
            protected void onPostExecute(Object result) {
                try {
                    // finishStartup restarts the app services that startUpdate shut down. Only a
                    // failure here turns the update into an error for listeners.
                    ContentManager.finishStartup();
                } catch (Exception ex) {
                    AppLog.logSourceError(ContentManager.class, ex);
                    onUpdateFailed(ex);
                    return;
                }
                onUpdateSucceeded();
            }

            /**
             * {@inheritDoc }
             */
            @Override
            protected void onProgressUpdate(Object... values) {
                notifyCleanupProgress((Integer[]) values);
            }
        }

        /**
         * Breadth-first walk: directories are appended to dirStack while it is being scanned, and
         * the loop re-reads its size, so every nested directory under rootDir is visited.
         */
        private void runUpdateScripts(File rootDir) {
            ArrayList dirStack = new ArrayList();
            dirStack.add(rootDir);
            for (int i = 0; i < dirStack.size(); i++) {
                for (File child : ((File) dirStack.get(i)).listFiles()) {
                    if (child.isDirectory()) {
                        dirStack.add(child);
                    } else if (child.getName().equals("update.sql")) {
                        // A script is applied only when eyec.bin sits in the same directory. The
                        // script is then deleted, with one retry if the first delete fails, and
                        // the outcome of the retry is logged.
                        File binFile = new File((File) dirStack.get(i), "eyec.bin");
                        if (binFile.exists()) {
                            DatabaseHolder.INSTANCE.applyUpdateScript(binFile.getPath(), child.getPath());
                            if (!child.delete()) {
                                if (!child.delete()) {
                                    AppLog.logError("could not delete update.sql!");
                                } else {
                                    AppLog.logError("retrying to delete update.sql helped!");
                                }
                            }
                        }
                    }
                }
            }
        }
    }

    private final class ListTask extends AsyncTask {

        public ListTask() {}

        // -------------------------------------------------------------------
        // Logic methods — no direct android.* calls
        // -------------------------------------------------------------------

        private void onListLoaded(String address, List list) {
            listLock.lock();
            // listTask is cleared before notifying. Because the lock is reentrant, a listener that
            // calls addListListener from its callback starts a fresh fetch.
            listTask = null;
            for (ContentListener.DataLoadListener listener : (HashSet<ContentListener.DataLoadListener>) listListeners) {
                listener.onLoaded(address, list);
            }
            listLock.unlock();
        }

        private void onListFailed(Exception error) {
            listLock.lock();
            listTask = null;
            for (ContentListener.DataLoadListener listener : (HashSet<ContentListener.DataLoadListener>) listListeners) {
                listener.onLoadFailed(error);
            }
            listLock.unlock();
        }

        // -------------------------------------------------------------------
        // AsyncTask overrides
        // -------------------------------------------------------------------

        /**
         * {@inheritDoc }
         */
        @Override
        protected Object doInBackground(Object... params) {
            try {
                // Pending reports are uploaded before the package list is fetched; upload errors
                // are swallowed inside uploadReports.
                uploadPendingReports();
                return PackManager.getInstance().fetchPackages();
            } catch (Exception ex) {
                return ex;
            }
        }

        /**
         * {@inheritDoc }
         */
        @Override
        protected void onPostExecute(Object result) {
            // A null or list result counts as success. The first pack's text becomes the address
            // passed to listeners, and an empty or null list gives "" with a null list.
            if (result == null || !(result instanceof Exception)) {
                List<PackInfo> list = (List) result;
                if (list != null && list.size() > 0) {
                    onListLoaded(list.get(0).getText(), list);
                } else {
                    onListLoaded("", null);
                }
            } else {
                onListFailed((Exception) result);
            }
        }
    }

    private final class InitTask extends AsyncTask {

        /**
         * Every init progress update is reported under the INIT stage.
         */
        ContentListener.SyncStage stage = ContentListener.SyncStage.INIT;
        /**
         * One phase per PackType constant plus one. For example, a phaseCount of 5 gives steps of
         * 20, so the six advanceProgress calls report 0, 20, 40, 60, 80 and 100.
         */
        private final int phaseCount = PackType.values().length + 1;
        private final int progressStep = 100 / phaseCount;

        public InitTask() {
            super();
        }

        /**
         * Reports the current value and returns the next one.
         */
        int advanceProgress(int current) {
            reportInitProgress(current);
            return current + progressStep;
        }

        void resetVersionsIfFresh() {
            // With empty storage, every stored version is set to 0, forcing each installContent
            // step to reinstall even if the preferences survived.
            if (!FileStorage.INSTANCE.hasStorageContent()) {
                setStoredVersion(PackType.DATABASE, 0);
                setStoredVersion(PackType.PICTURES, 0);
                setStoredVersion(PackType.WEB, 0);
            }
        }

        private void onInitFailed(Throwable cause) {
            // Failure clears initStarted as well as initTask, so the next initialize call retries;
            // success leaves initStarted set.
            initLock.lock();
            initTask = null;
            initStarted = false;
            for (ContentListener.CompletionListener listener : (HashSet<ContentListener.CompletionListener>) initListeners) {
                listener.onCompletionError(cause);
            }
            initLock.unlock();
        }

        private void onInitDone() {
            initLock.lock();
            initTask = null;
            for (ContentListener.CompletionListener listener : (HashSet<ContentListener.CompletionListener>) initListeners) {
                listener.onSuccess();
            }
            initLock.unlock();
        }

        private void reportInitProgress(int progress) {
            initLock.lock();
            for (ContentListener.CompletionListener listener : (HashSet<ContentListener.CompletionListener>) initListeners) {
                // Unlike the update reporters this loop does not break, so the value is published
                // once for every listener that reports isSilent.
                if (listener.isSilent()) {
                    publishProgress(new Integer[]{progress});
                }
            }
            initLock.unlock();
        }

        // -------------------------------------------------------------------
        // AsyncTask overrides
        // -------------------------------------------------------------------

        /**
         * {@inheritDoc }
         */
        @Override
        protected Object doInBackground(Object... params) {
            try {
                AppLog.logInfo("InitTask::doInBackground");
                // The order matters: versions are reset before any install checks them. The
                // database, pictures and web packs are installed before reports are uploaded,
                // because the report URL is read from the database files.
                int progress = advanceProgress(0);
                resetVersionsIfFresh();
                createNoMediaFile();
                int progress2 = advanceProgress(progress);
                updateDatabase();
                int progress3 = advanceProgress(progress2);
                ContentManager.syncPictures();
                int progress4 = advanceProgress(progress3);
                updateWeb();
                int progress5 = advanceProgress(progress4);
                uploadPendingReports();
                advanceProgress(progress5);
                AppLog.logInfo("InitTask::doInBackground done");
                return null;
            } catch (Exception ex) {
                // Unless the disk is full, the error is logged and the logs are uploaded to the
                // startup dump URL, which appends "startup_" to each name. Upload errors are
                // ignored.
                if (!AppLog.isDiskFull(ex)) {
                    try {
                        AppLog.logSourceError(InitTask.class, ex);
                        uploadReports(AppUris.webPackageUrl("getDumps.php?name=$(NAME)startup_"));
                    } catch (Exception e) {}
                }
                return ex;
            }
        }

        /**
         * {@inheritDoc }
         */
        @Override
        protected void onPostExecute(Object result) {
            // A background failure skips finishStartup. Otherwise startup runs on the main thread,
            // and its disk-full or storage-link errors reach listeners without being logged.
            if (result != null && (result instanceof Exception)) {
                onInitFailed((Exception) result);
                return;
            }
            try {
                finishStartup();
            } catch (Throwable ex) {
                if (!AppLog.isDiskFull(ex) && !AppLog.isExpandedStorageLinkError(ex)) {
                    AppLog.logSourceError(ContentManager.class, ex);
                }
                onInitFailed(ex);
                return;
            }
            onInitDone();
        }

        /**
         * {@inheritDoc }
         */
        @Override
        protected void onProgressUpdate(Object... values) {
            notifyInitProgress((Integer[]) values);
        }

        protected void notifyInitProgress(Integer... values) {
            initLock.lock();
            for (ContentListener.CompletionListener listener : (HashSet<ContentListener.CompletionListener>) initListeners) {
                // Listeners get phaseCount as the total and the published value as the progress.
                listener.onProgress(null, stage, phaseCount, values[0]);
            }
            initLock.unlock();
        }
    }

    /**
     * The shared final step of a successful init, a failed update and update cleanup.
     */
    private static void finishStartup() {
        initApp();
    }

    private static void syncPictures() throws IOException {
        updatePictures();
    }

    private void createNoMediaFile() {
        // A .nomedia file in the storage root makes Android's media scanner skip this content. A
        // write failure is only logged, so init continues.
        File nomedia = new File(FileStorage.INSTANCE.getStorageRoot(), ".nomedia");
        if (!nomedia.exists()) {
            try {
                FileStorage.INSTANCE.writeString(nomedia, "nomedia", false);
            } catch (Exception ex) {
                AppLog.logSourceError(ContentManager.class, ex);
            }
        }
    }

    private final class VersionCheckTask extends AsyncTask {

        public VersionCheckTask() {
            super();
        }

        /**
         * versionTask is cleared before notifying, so the next addVersionListener starts a new
         * check.
         */
        private void onVersionChecked(boolean isNewer) {
            versionTask = null;
            versionLock.lock();
            for (ContentListener.ResultListener resultListener : (HashSet<ContentListener.ResultListener>) versionListeners) {
                resultListener.onResult(isNewer);
            }
            versionLock.unlock();
        }

        private void onVersionCheckFailed(Exception error) {
            versionTask = null;
            versionLock.lock();
            for (ContentListener.ResultListener resultListener : (HashSet<ContentListener.ResultListener>) versionListeners) {
                resultListener.onFailure(error);
            }
            versionLock.unlock();
        }

        // -------------------------------------------------------------------
        // AsyncTask overrides
        // -------------------------------------------------------------------

        /**
         * {@inheritDoc }
         */
        @Override
        protected Object doInBackground(Object... params) {
            StringBuffer stringBuffer = new StringBuffer();
            try {
                // Reports are uploaded before the check, as ListTask also does.
                uploadPendingReports();
                PackageManager packageManager = EyeGuideCFApp.getInstance().getPackageManager();
                PackageInfo packageInfo = packageManager.getPackageInfo(
                        EyeGuideCFApp.getInstance().getApplicationContext().getPackageName(), 0);
                String url = AppUris.webPackageUrl("getAndroidAppVersion.php?name=$(APP_NAME)&appversion=$(VER)");
                HttpResult httpResult = HttpUtils.fetchToBuffer(
                        url.replace("$(APP_NAME)", EyeGuideCFApp.getInstance().appPrefixName)
                           .replace("$(VER)", Integer.toString(packageInfo.versionCode)),
                        stringBuffer, false);
                // A non-200 status or a failed fetch yields null, which onPostExecute reports as
                // "not newer" instead of as an error.
                if (httpResult.getStatusCode() != 200) return null;
                String resultString = stringBuffer.toString();
                if (httpResult.hasError()) return null;
                // The body is a version code with newlines removed; for example, 42 followed by a
                // newline against installed 41 returns true. A non-numeric body throws, and the
                // exception is reported through onFailure.
                int onlineVersionCode = Integer.parseInt(resultString.replace("\n", ""));
                return onlineVersionCode > packageInfo.versionCode;
            } catch (Exception ex) {
                return ex;
            }
        }

        /**
         * {@inheritDoc }
         */
        @Override
        protected void onPostExecute(Object result) {
            // A null result is reported as false, a Boolean as its value, and an exception through
            // onFailure.
            if (result == null || (result instanceof Boolean)) {
                onVersionChecked(result != null && (Boolean) result);
            } else if (result instanceof Exception) {
                onVersionCheckFailed((Exception) result);
            }
        }
    }
}

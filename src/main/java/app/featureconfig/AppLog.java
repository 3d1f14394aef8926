/*
 * Collects app and beacon-library log messages into a bounded in-memory buffer of timestamped
 * lines, and writes that buffer to a log file whenever an error is recorded. Every static logging
 * entry point ends up in the singleton's record method. That method skips debug messages and
 * buffers the rest. On an error it also appends device and content context lines, hands the whole
 * buffer to the nested file writer and clears it. Throwable-taking methods first classify the
 * exception, so network failures and a few known platform errors are logged as warnings instead of
 * errors, which decides whether a file write happens.
 */
package app.featureconfig;

import app.content.PackType;
import app.mapview.LogSink;
import app.util.ReceiverBridge;

import app.connection.NetworkException;

import util.EncodingException;

import de.teldatix.android.eyeguidecf.EyeGuideCFApp;
import de.teldatix.android.eyeguidecf.FileStorage;

import android.os.Build;
import android.util.Log;
import android.view.InflateException;
import android.view.WindowManager;

import java.io.EOFException;
import java.io.File;
import java.io.IOException;
import java.net.ConnectException;
import java.net.SocketException;
import java.net.SocketTimeoutException;
import java.net.UnknownHostException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.LinkedList;
import java.util.List;
import java.util.logging.Level;
import java.util.zip.ZipException;

import javax.net.ssl.SSLException;

import org.altbeacon.beacon.logging.Logger;
import org.altbeacon.beacon.service.scanner.CycledLeScanner;
import org.altbeacon.beacon.startup.StartupBroadcastReceiver;

public final class AppLog implements Logger, LogSink {
    /**
     * Timestamp pattern with millisecond precision, prefixed to each buffered entry by
     * currentTimestamp.
     */
    private static final SimpleDateFormat DATE_FORMAT = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss.SSS");
    /**
     * Created lazily by getInstance on first use and shared by all static logging methods.
     */
    private static AppLog instance = null;
    /**
     * Set after the first error flush and never reset; from then on logConditional records at
     * error level, so each such message triggers another file write.
     */
    private boolean flushed = false;
    /**
     * Only invoked from record, while the lines monitor is held.
     */
    private final LogFileWriter fileWriter = new LogFileWriter();
    /**
     * Buffered timestamped entries, capped at 200 by appendEntry and emptied after each file
     * write. Guarded by its own monitor rather than the class lock, because write reaches record
     * without taking the class lock.
     */
    private final LinkedList lines = new LinkedList();

    /**
     * Writes a batch of buffered lines to a size-capped file in the logs directory, falling back
     * to the internal logs directory if the first attempt throws.
     */
    public static final class LogFileWriter {
        /**
         * Name built with the "err" suffix; the same name is used in both the primary and the
         * fallback directory.
         */
        public static String defaultFileName() {
            return buildFileName("err");
        }

        public synchronized void writeLines(List list) {
            // Each line ends in CRLF, so a batch of "a" and "b" becomes "a\r\nb\r\n".
            StringBuffer stringBuffer = new StringBuffer();
            for (String line : (List<String>) list) {
                stringBuffer.append(line);
                stringBuffer.append("\r\n");
            }
            try {
                FileStorage fileStorage = FileStorage.INSTANCE;
                File file = new File(fileStorage.getLogsDir(), defaultFileName());
                // Encoded with the platform default charset.
                byte[] bytes = stringBuffer.toString().getBytes();
                // Skips the whole batch, rather than writing part of it, once the file would pass
                // 102400 bytes: a 102000-byte file plus a 500-byte batch gives 102500, so nothing
                // is written. A missing file has length 0. The caller clears its buffer either
                // way, so a skipped batch is lost.
                if (file.length() + ((long) bytes.length) > 102400) {
                    return;
                }
                fileStorage.writeBytes(file, bytes, true);
            } catch (Exception e) {
                String prefix = "Couldn't write log file :\r\n";
                String errorMessage = prefix + e.toString();
                Log.e("eyeguideCF", errorMessage);
                // The failure text is added to the same batch, so it reaches the fallback file as
                // its last line.
                StringBuffer withError = stringBuffer.append(errorMessage).append("\r\n");
                try {
                    FileStorage fallbackStorage = FileStorage.INSTANCE;
                    File fallbackFile = new File(fallbackStorage.getInternalLogsDir(), defaultFileName());
                    byte[] fallbackBytes = withError.toString().getBytes();
                    // The same 102400-byte cap applies to the fallback file, measured with the
                    // appended error text.
                    if (fallbackFile.length() + ((long) fallbackBytes.length) > 102400) {
                        return;
                    }
                    fallbackStorage.writeBytes(fallbackFile, fallbackBytes, true);
                } catch (Exception fallbackError) {
                    Log.e("eyeguideCF", "Couldn't write alternative log file :\r\n" + fallbackError.toString());
                }
            }
        }

        /**
         * Joins "a_", the package name with dots turned into underscores, the version code, the
         * database content id and the suffix with underscores, plus a trailing one. For example,
         * package "com.example.app", version 12 and suffix "err" give
         * "a_com_example_app_12_<id>_err_". A failing version lookup also skips the content id but
         * keeps the suffix. Only a failure outside the nested tries, such as getting the package
         * name, yields "log.txt". The warnings logged here are only buffered, since warning level
         * never writes the file.
         */
        public static String buildFileName(String suffix) {
            try {
                String packageName = EyeGuideCFApp.getInstance().getPackageName();
                String fileName = "a_" + packageName.replace(".", "_");
                try {
                    fileName = fileName + "_" + Integer.toString(EyeGuideCFApp.getInstance().getPackageManager().getPackageInfo(packageName, 0).versionCode);
                    try {
                        fileName = fileName + "_" + EyeGuideCFApp.getInstance().formatContentId(PackType.DATABASE);
                    } catch (Exception e) {
                        AppLog.logWarning("Couldn't generate log file name :\r\n" + e.toString());
                    }
                } catch (Exception e) {
                    AppLog.logWarning("Couldn't generate log file name :\r\n" + e.toString());
                }
                return fileName + "_" + suffix + "_";
            } catch (Exception e) {
                AppLog.logWarning("Couldn't generate log file name :\r\n" + e.toString());
                return "log.txt";
            }
        }
    }

    private AppLog() {
    }

    private String currentTimestamp() {
        return DATE_FORMAT.format(new Date());
    }

    /**
     * Emits one "       at frame" line per element. A maxDepth of zero or less means no limit;
     * otherwise only the first maxDepth frames are kept, so maxDepth 2 over five frames yields two
     * lines.
     */
    private static String formatStackTrace(StackTraceElement[] elements, int maxDepth) {
        StringBuilder sb = new StringBuilder();
        int count = 0;
        for (StackTraceElement element : elements) {
            if (maxDepth > 0) {
                int next = count + 1;
                if (count >= maxDepth) {
                    return sb.toString();
                }
                count = next;
            }
            sb.append("       at ");
            sb.append(element.toString());
            sb.append("\r\n");
        }
        return sb.toString();
    }

    private static String stackTraceOf(Throwable throwable) {
        // Passes -1 so the throwable's full trace is kept.
        return formatStackTrace(throwable.getStackTrace(), -1);
    }

    /**
     * Logs the current thread's whole stack at info level; frames of these logging methods are
     * part of it.
     */
    public static synchronized void logCallerStack() {
        synchronized (AppLog.class) {
            logStackTraceDepth(-1);
        }
    }

    public static synchronized void logConditional(String message) {
        synchronized (AppLog.class) {
            AppLog current = getInstance();
            // Uses error level only after some error has already flushed. Before that these
            // messages are just buffered; afterwards each one writes the buffer to file.
            current.record(current.flushed ? LogLevel.ERROR : LogLevel.INFO, message);
        }
    }

    /**
     * Debug messages are dropped by record: never buffered and never written.
     */
    public static synchronized void logDebug(String message) {
        synchronized (AppLog.class) {
            getInstance().record(LogLevel.DEBUG, message);
        }
    }

    /**
     * Logs the path's ancestors and permissions and, if listContents is set, up to ten of its
     * entries, without descending into subdirectories.
     */
    public static synchronized void logDirectory(File file, boolean listContents) {
        synchronized (AppLog.class) {
            logFileTree(file, listContents, false, true);
        }
    }

    public static synchronized void logError(String message) {
        synchronized (AppLog.class) {
            getInstance().record(LogLevel.ERROR, message);
        }
    }

    public static synchronized void logErrorSource(Class cls, String message) {
        synchronized (AppLog.class) {
            getInstance().record(LogLevel.ERROR, formatSource(cls, message));
        }
    }

    public static synchronized void logException(Class cls, String message, Throwable throwable) {
        synchronized (AppLog.class) {
            // These cases are logged as warnings, so they do not write the log file: network
            // failures, IOExceptions whose message contains either checked phrase, and the class
            // named android.system.GaiException matched by name. Every other throwable goes to
            // logSourceException as an error. An IOException with a null message counts as an
            // ordinary error.
            if (!isNetworkError(throwable)) {
                if (throwable instanceof IOException) {
                    String text = throwable.getMessage();
                    if (text == null || (!text.contains("unexpected end of stream") && !text.contains("Unexpected response code for CONNECT:"))) {
                        logSourceException(cls, message, throwable);
                        return;
                    }
                } else if (!throwable.getClass().getName().equals("android.system.GaiException")) {
                    logSourceException(cls, message, throwable);
                    return;
                }
            }
            logWithLevel(LogLevel.WARNING, cls, message, throwable);
        }
    }

    /**
     * Logs the parent directory with its ancestors and first ten entries, then the file's own
     * permissions as r, w and x or dashes.
     */
    public static synchronized void logFileInfo(File file) {
        synchronized (AppLog.class) {
            logDirectory(file.getParentFile(), true);
            if (file.exists()) {
                logInfo(file.getAbsolutePath() + ": " + (file.canRead() ? "r" : "-") + (file.canWrite() ? "w" : "-") + (file.canExecute() ? "x" : "-"));
            } else {
                logInfo(file.getAbsolutePath() + ": does not exist");
            }
        }
    }

    public static synchronized void logInfoSource(Class cls, String message) {
        synchronized (AppLog.class) {
            logInfo(formatSource(cls, message));
        }
    }

    public static synchronized void logSourceError(Class cls, Throwable throwable) {
        synchronized (AppLog.class) {
            logWithClass(LogLevel.ERROR, cls, throwable);
        }
    }

    public static synchronized void logSourceException(Class cls, String message, Throwable throwable) {
        synchronized (AppLog.class) {
            // Only a BadTokenException on API level 25 is downgraded to a warning; every other
            // throwable on every level is an error and flushes the buffer.
            if ((throwable instanceof WindowManager.BadTokenException) && Build.VERSION.SDK_INT == 25) {
                logWithLevel(LogLevel.WARNING, cls, message, throwable);
            } else {
                logWithLevel(LogLevel.ERROR, cls, message, throwable);
            }
        }
    }

    /**
     * A depth of zero or less logs the full stack.
     */
    public static synchronized void logStackTraceDepth(int depth) {
        synchronized (AppLog.class) {
            getInstance().record(LogLevel.INFO, formatStackTrace(Thread.currentThread().getStackTrace(), depth));
        }
    }

    public static synchronized void logThrowable(Class cls, Throwable throwable) {
        synchronized (AppLog.class) {
            // Folds the class into the message as "Source -> Name: " and passes no class, so the
            // prefix is not added twice.
            logException(null, formatSource(cls, ""), throwable);
        }
    }

    public static synchronized void logThrowableMessage(String message, Throwable throwable) {
        synchronized (AppLog.class) {
            logException(null, message, throwable);
        }
    }

    public static synchronized void logUnknownThrowable(Throwable throwable) {
        synchronized (AppLog.class) {
            // Goes through logWarningWithCause, which logs most throwables at error level.
            logWarningWithCause("", throwable);
        }
    }

    public static synchronized void logWarning(String message) {
        synchronized (AppLog.class) {
            getInstance().record(LogLevel.WARNING, message);
        }
    }

    public static synchronized void logWarningThrowable(Throwable throwable) {
        synchronized (AppLog.class) {
            // Always warning level, whatever the throwable, so it never triggers a file write.
            logWithLevel(LogLevel.WARNING, null, "", throwable);
        }
    }

    public static synchronized void logWithClass(LogLevel logLevel, Class cls, Throwable throwable) {
        synchronized (AppLog.class) {
            // Uses the fully qualified class name, unlike formatSource's simple name, and passes a
            // null class so no second prefix is added.
            logWithLevel(logLevel, null, "Source -> " + cls.getName(), throwable);
        }
    }

    public static synchronized void logWithLevel(LogLevel logLevel, Class cls, String message, Throwable throwable) {
        synchronized (AppLog.class) {
            String text = formatSource(cls, message);
            // Appends the throwable and at most one level of its causes
            int remaining = 2;
            while (throwable != null) {
                String lineBreak = "\r\n";
                if (remaining <= 0) {
                    break;
                }
                // Each pass adds a line break, the throwable's toString and its full stack trace.
                text = (text + lineBreak) + throwable.toString() + lineBreak + stackTraceOf(throwable);
                Throwable cause = throwable.getCause();
                // The self-reference check keeps a cause equal to the throwable from being
                // repeated. For A caused by B caused by C, A and B are written, and the counter
                // reaches zero before C.
                if (cause != null && cause != throwable) {
                    remaining--;
                    throwable = cause;
                } else {
                    throwable = null;
                }
            }
            getInstance().record(logLevel, text);
        }
    }

    public static synchronized void logWarningException(String message, Throwable throwable) {
        synchronized (AppLog.class) {
            logWithLevel(LogLevel.WARNING, null, message, throwable);
        }
    }

    public static synchronized void logWarningWithCause(String message, Throwable throwable) {
        synchronized (AppLog.class) {
            // Routes to logSourceException, so the entry is an error except in the API level 25
            // BadTokenException case.
            logSourceException(null, message, throwable);
        }
    }

    /**
     * A null class leaves the message untouched; otherwise it becomes, for example, "Source ->
     * Foo: msg", using the simple class name.
     */
    public static synchronized String formatSource(Class cls, String message) {
        String prefix = "Source -> ";
        if (cls != null) {
            message = prefix + cls.getSimpleName() + ": " + message;
        }
        return message;
    }

    public static synchronized void logInfo(String message) {
        synchronized (AppLog.class) {
            getInstance().record(LogLevel.INFO, message);
        }
    }

    public static AppLog getInstance() {
        if (instance == null) {
            instance = new AppLog();
        }
        return instance;
    }

    public static boolean isZipException(Throwable throwable) {
        return throwable instanceof ZipException;
    }

    public static boolean isDiskFull(Throwable throwable) {
        if (throwable == null || !(throwable instanceof IOException)) {
            return false;
        }
        // Matches the errno text in the exception's string form; any other IOException, and any
        // non-IOException, returns false.
        if (throwable.toString().contains("ENOSPC (No space left on device)")) {
            return true;
        }
        return false;
    }

    public static boolean isExpandedStorageLinkError(Throwable throwable) {
        // True only for an UnsatisfiedLinkError whose message points at a path under /mnt/expand/,
        // in either of the two checked message forms.
        if (throwable == null || !(throwable instanceof UnsatisfiedLinkError) || throwable.getMessage() == null || (!throwable.getMessage().contains("nativeLibraryDirectories=[/mnt/expand/") && !throwable.getMessage().contains("dlopen failed: \"/mnt/expand/"))) {
            return false;
        }
        return true;
    }

    private static boolean isNetworkError(Throwable throwable) {
        // Each listed type counts as a network error on its own.
        if ((throwable instanceof UnknownHostException) || (throwable instanceof ConnectException) || (throwable instanceof SocketException) || (throwable instanceof SocketTimeoutException) || (throwable instanceof EOFException) || (throwable instanceof SSLException) || (throwable instanceof NetworkException)) {
            return true;
        }
        // An EncodingException counts when its cause is a network error, checked recursively, so a
        // chain of wrapped EncodingExceptions is followed down to the first other throwable.
        if ((throwable instanceof EncodingException) && ((EncodingException) throwable).getCause() != null && isNetworkError(throwable.getCause())) {
            return true;
        }
        return false;
    }

    public static boolean isInflateError(Throwable throwable) {
        // True only for an InflateException whose text names the ObservableWebView class as the
        // one being inflated.
        if (throwable == null || !(throwable instanceof InflateException) || !throwable.toString().contains("Error inflating class de.teldatix.android.eyeguidecf.views.ObservableWebView")) {
            return false;
        }
        return true;
    }

    /**
     * Keeps at most 200 entries by dropping the oldest before adding, so the buffer holds only the
     * latest messages.
     */
    private void appendEntry(String entry) {
        synchronized (this.lines) {
            if (this.lines.size() >= 200) {
                this.lines.removeFirst();
            }
            this.lines.addLast(currentTimestamp() + " " + entry);
        }
    }

    /**
     * Only ERROR causes a file write, and only DEBUG is left out of the buffer.
     */
    private enum LogLevel {
        INFO,
        WARNING,
        ERROR,
        DEBUG
    }

    private void record(LogLevel logLevel, String message) {
        if (logLevel != LogLevel.DEBUG) {
            appendEntry(message);
        }
        // An error first appends up to seven context lines: device token, scan success ratio,
        // wakeup count, content versions, language, device and Android release. It then writes the
        // whole buffer, including the error itself, and empties it.
        if (logLevel == LogLevel.ERROR) {
            try {
                String unset = "(unset)";
                String registrationId = ReceiverBridge.getRegistrationId();
                if (registrationId == null) {
                    registrationId = unset;
                }
                appendEntry("Devicetoken: " + registrationId);
                // Successful scans are total cycles minus failures, so 50 cycles with 3 failures
                // print "47/50 succeeded".
                appendEntry("Scans: " + (CycledLeScanner.scanCycles - CycledLeScanner.failureCount) + "/" + CycledLeScanner.scanCycles + " succeeded");
                appendEntry("Wakeups: " + StartupBroadcastReceiver.wakeupCounter);
                appendEntry(String.format("Versions: %s %s %s", new Object[]{EyeGuideCFApp.getInstance().formatContentId(PackType.DATABASE), EyeGuideCFApp.getInstance().formatContentId(PackType.PICTURES), EyeGuideCFApp.getInstance().formatContentId(PackType.WEB)}));
                appendEntry("Language: " + FileStorage.INSTANCE.getLanguageCode());
                appendEntry("Device: " + Build.MANUFACTURER + " " + Build.MODEL);
                appendEntry("Android version: " + Build.VERSION.RELEASE);
            } catch (Exception ignored) {
            }
            // Reached even if gathering context threw, so the error and whatever context was
            // already appended still get written.
            synchronized (this.lines) {
                this.fileWriter.writeLines(this.lines);
                // Clearing inside the same lock keeps other threads from adding entries between
                // the write and the clear.
                this.lines.clear();
            }
            this.flushed = true;
        }
    }

    /**
     * Logs one path's permission flags and optionally its contents, and tries to grant missing
     * permissions on paths under the app's external files directory. With withParents set it first
     * logs each ancestor, because logDirectory calls back here with withParents still true, so the
     * output runs from the root down to this path.
     */
    public static synchronized void logFileTree(File file, boolean listContents, boolean recurse, boolean withParents) {
        synchronized (AppLog.class) {
            if (file == null) {
                return;
            }
            if (withParents) {
                logDirectory(file.getParentFile(), false);
            }
            if (file.exists()) {
                boolean canRead = file.canRead();
                boolean canWrite = file.canWrite();
                boolean canExecute = file.canExecute();
                logInfo(file.getAbsolutePath() + ": " + (canRead ? "r" : "-") + (canWrite ? "w" : "-") + (canExecute ? "x" : "-"));
                // Only a path whose absolute form starts with getExternalFilesDir gets its missing
                // permissions set. Each attempt logs whether the setter returned true, and an
                // exception from a setter is logged, not thrown.
                if (!canRead || !canWrite || !canExecute) {
                    File externalFilesDir = EyeGuideCFApp.getInstance().getExternalFilesDir(null);
                    if (externalFilesDir != null && file.getAbsolutePath().startsWith(externalFilesDir.getAbsolutePath())) {
                        if (!canRead) {
                            try {
                                if (!file.setReadable(true)) {
                                    logInfo("setReadable failed");
                                } else {
                                    logInfo("setReadable succeeded");
                                }
                            } catch (Exception e) {
                                logWarningWithCause("setReadable failed", e);
                            }
                        }
                        if (!canWrite) {
                            try {
                                if (!file.setWritable(true)) {
                                    logInfo("setWritable failed");
                                } else {
                                    logInfo("setWritable succeeded");
                                }
                            } catch (Exception e) {
                                logWarningWithCause("setWritable failed", e);
                            }
                        }
                        if (!canExecute) {
                            try {
                                if (!file.setExecutable(true)) {
                                    logInfo("setExecutable failed");
                                } else {
                                    logInfo("setExecutable succeeded");
                                }
                            } catch (Exception e) {
                                logWarningWithCause("setExecutable failed", e);
                            }
                        }
                    }
                }
                if (listContents) {
                    String[] list = file.list();
                    // A null listing, as for a plain file or an unreadable directory, is reported
                    // as "no files", the same as an empty one.
                    if (list == null || list.length <= 0) {
                        logInfo("no files");
                    } else {
                        int i = 0;
                        for (String name : list) {
                            // With recurse set, subdirectories are logged through a nested call
                            // without ancestors, and that call applies its own ten-entry limit.
                            if (recurse) {
                                File child = new File(file, name);
                                if (child.isDirectory()) {
                                    logFileTree(child, listContents, recurse, false);
                                } else {
                                    logInfo("file: " + name);
                                }
                            } else {
                                logInfo("file: " + name);
                            }
                            i++;
                            // Only the first ten entries are listed
                            if (i > 9) {
                                // With 15 entries, ten are listed and "5 more files" is logged;
                                // with exactly ten, nothing more is added. The return ends this
                                // whole call, not just the loop.
                                if (list.length > i) {
                                    logInfo(Integer.toString(list.length - i) + " more files");
                                }
                                return;
                            }
                        }
                    }
                }
            } else {
                logInfo(file.getAbsolutePath() + ": does not exist");
            }
        }
    }

    /**
     * Beacon library messages are prefixed "BeaconService(tag): " before the matching static level
     * method is called.
     */
    public void d(String tag, String format, Object... args) {
        logDebug("BeaconService(" + tag + "): " + String.format(format, args));
    }

    public void e(String tag, String format, Object... args) {
        logError("BeaconService(" + tag + "): " + String.format(format, args));
    }

    public void i(String tag, String format, Object... args) {
        logInfo("BeaconService(" + tag + "): " + String.format(format, args));
    }

    public void v(String tag, String format, Object... args) {
        // Verbose messages get info level and, unlike the other levels, no BeaconService prefix.
        logInfo(String.format(format, args));
    }

    public void w(String tag, String format, Object... args) {
        StringBuilder sb = new StringBuilder();
        sb.append("BeaconService(");
        sb.append(tag);
        String separator = "): ";
        sb.append(separator);
        sb.append(String.format(format, args));
        logWarning(sb.toString());
    }

    /**
     * Every throwable-taking variant, debug and info included, goes through logWarningWithCause,
     * so most are recorded as errors and write the log file.
     */
    public void d(Throwable throwable, String tag, String format, Object... args) {
        StringBuilder sb = new StringBuilder();
        sb.append("BeaconService(");
        sb.append(tag);
        String separator = "): ";
        sb.append(separator);
        sb.append(String.format(format, args));
        logWarningWithCause(sb.toString(), throwable);
    }

    public void e(Throwable throwable, String tag, String format, Object... args) {
        if ((throwable instanceof NullPointerException) && "BlackBerry".equals(Build.MANUFACTURER) && "BBB100-2".equals(Build.MODEL)) {
            w(throwable, tag, format, args);
            return;
        }
        StringBuilder sb = new StringBuilder();
        sb.append("BeaconService(");
        sb.append(tag);
        String separator = "): ";
        sb.append(separator);
        sb.append(String.format(format, args));
        logWarningWithCause(sb.toString(), throwable);
    }

    public void i(Throwable throwable, String tag, String format, Object... args) {
        StringBuilder sb = new StringBuilder();
        sb.append("BeaconService(");
        sb.append(tag);
        String separator = "): ";
        sb.append(separator);
        sb.append(String.format(format, args));
        logWarningWithCause(sb.toString(), throwable);
    }

    public void v(Throwable throwable, String tag, String format, Object... args) {
        StringBuilder sb = new StringBuilder();
        sb.append("BeaconService(");
        sb.append(tag);
        String separator = "): ";
        sb.append(separator);
        sb.append(String.format(format, args));
        logWarningWithCause(sb.toString(), throwable);
    }

    public void w(Throwable throwable, String tag, String format, Object... args) {
        StringBuilder sb = new StringBuilder();
        sb.append("BeaconService(");
        sb.append(tag);
        String separator = "): ";
        sb.append(separator);
        sb.append(String.format(format, args));
        logWarningWithCause(sb.toString(), throwable);
    }

    /**
     * Maps java.util.logging levels: INFO, WARNING and SEVERE keep their meaning, while any other
     * level, such as FINE or CONFIG, becomes DEBUG and is dropped. Unlike the static methods, this
     * calls record without taking the class lock.
     */
    @Override
    public void write(Level level, String message) {
        if (Level.INFO.equals(level)) {
            record(LogLevel.INFO, message);
        } else if (Level.WARNING.equals(level)) {
            record(LogLevel.WARNING, message);
        } else if (Level.SEVERE.equals(level)) {
            record(LogLevel.ERROR, message);
        } else {
            record(LogLevel.DEBUG, message);
        }
    }
}

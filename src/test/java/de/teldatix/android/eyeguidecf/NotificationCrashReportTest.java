package de.teldatix.android.eyeguidecf;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.content.Intent;

import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.UUID;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import de.teldatix.android.eyeguidecf.activities.StartActivity;

/**
 * The app log (AppLog) writes errors to a file that ContentManager.uploadReports posts to crashreport_url at the
 * next update check; the uncaught-exception handler logs the crash and sets the crash flag.
 */
@RunWith(RobolectricTestRunner.class)
public class NotificationCrashReportTest {

    /** The report that the server stand-in received with the given text in it, or null. */
    private static JSONObject reportWith(String text) {
        // Any failure is turned into an AssertionError, so the method can run inside the waitFor
        // condition without checked exceptions.
        try {
            JSONArray reports = NotificationSupport.serverState().getJSONArray("crashReports");
            for (int i = 0; i < reports.length(); i++) {
                JSONObject report = reports.getJSONObject(i);
                // A report is found by the text of its uploaded file; other tests of this JVM may
                // have sent reports too.
                if (new String(Files.readAllBytes(Paths.get(report.getString("file"))), StandardCharsets.UTF_8).contains(text)) {
                    return report;
                }
            }
            // Null while no report holds the text yet, which is what waitFor polls on.
            return null;
        } catch (Exception e) {
            throw new AssertionError(e);
        }
    }

    @Test
    public void aCrashIsReportedAtTheNextStart() throws Exception {
        TestSupport.server(false);
        TestSupport.start(new Intent(Intent.ACTION_MAIN));

        // The random UUID makes the text unique, so no other report can match it.
        String crash = "crash in a background thread " + UUID.randomUUID();
        Thread crashing = new Thread(() -> {
            throw new IllegalStateException(crash);
        });
        crashing.start();
        // join returns only after the uncaught-exception handler ran on that thread, so the flag
        // and the log file exist below.
        crashing.join();
        assertTrue(EyeGuideCFApp.getInstance().getPrefs().getBoolean("crashOccurred", false));
        // Exactly one log file: the one the crash wrote.
        assertEquals(1, FileStorage.INSTANCE.getLogsDir().list().length);

        // the update check of the next start sends the log (the app is set up already: no TestSupport.start)
        Robolectric.buildActivity(StartActivity.class, new Intent(Intent.ACTION_MAIN)).setup();
        // The upload runs in the background after the start, so the test polls the server's state.
        TestSupport.waitFor("the report", () -> reportWith(crash) != null);
        JSONObject report = reportWith(crash);
        assertNotNull(report);
        String name = report.getString("name");
        // Only the start and the end of the name are fixed; the part between differs from report
        // to report.
        assertTrue(name, name.startsWith("a_de_teldatix_android_eyeguidecf_1_20260101000000_err_") && name.endsWith("_int_"));
        assertTrue(new String(Files.readAllBytes(Paths.get(report.getString("file"))), StandardCharsets.UTF_8)
                .contains("java.lang.IllegalStateException: " + crash));
        // After the upload the log file is gone from the logs directory.
        assertEquals(0, FileStorage.INSTANCE.getLogsDir().list().length);
    }
}

package de.teldatix.android.eyeguidecf;

import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;

import java.util.function.BooleanSupplier;

import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.RuntimeEnvironment;

import de.teldatix.android.eyeguidecf.activities.EgcfFragmentActivity;
import de.teldatix.android.eyeguidecf.activities.StartActivity;
import de.teldatix.android.eyeguidecf.content.TimedNotificationManager;

/** Runs the program as it starts: StartActivity installs and loads the shipped content, then opens the main screen. */
public final class TestSupport {
    private TestSupport() {
    }

    /**
     * Robolectric creates the manifest's receivers before Application.onCreate (Android does so only when a broadcast
     * comes): TimedNotificationManager's first instance then lacks the app's preferences. It is dropped here, so that
     * the app makes its own, as on a device.
     */
    static void forgetEarlyReceivers() {
        try {
            java.lang.reflect.Field instance = TimedNotificationManager.class.getDeclaredField("instance");
            instance.setAccessible(true);
            // The field is static, so the object argument is ignored and the class's instance
            // becomes null.
            instance.set(null, null);
        } catch (ReflectiveOperationException e) {
            throw new AssertionError(e);
        }
    }

    /**
     * The app's singletons that a start makes: Robolectric keeps them from test to test in one JVM (holding an earlier
     * test's application, files, listeners and tasks), where a device starts each run in a new process without them.
     */
    private static final String[] SINGLETONS = {"app.badge.BadgeCounts", "app.badge.BadgeCounter", "app.oauth.SyncManager",
            "app.oauth.DownloadsManager", "app.oauth.OAuthManager", "app.oauth.DownloadsDatabase", "app.oauth.NavigationManager",
            "app.featureconfig.AppLog", "app.util.AnalyticsTracker", "app.net.CacheManager", "app.content.ReviewQueue",
            "app.content.RssFeedManager", "app.content.PackManager", "app.content.AdManager", "app.browse.ViewControllerFactory",
            "app.browse.PageCache", "app.browse.ControllerFactory", "app.db.QueryCache", "app.beacon.BeaconLocator",
            "app.beacon.BeaconScanner", "matchmaking.MatchmakingManager", "androidx.camera.lifecycle.ProcessCameraProvider",
            "org.altbeacon.beacon.BeaconManager"};

    /**
     * Clears each class's static instance so that the next start makes new ones. A listed class
     * without an "instance" field fails the test, so the list must follow those classes.
     */
    private static void forgetSingletons() {
        for (String name : SINGLETONS) {
            try {
                java.lang.reflect.Field instance = Class.forName(name).getDeclaredField("instance");
                instance.setAccessible(true);
                instance.set(null, null);
            } catch (ReflectiveOperationException e) {
                throw new AssertionError(e);
            }
        }
        // the signed-in matchmaking visitor
        org.robolectric.util.ReflectionHelpers.setStaticField(api.ApiBase.class, "currentUser", null);
    }

    /** Runs the main looper a little while background work (an AsyncTask, a request) finishes. */
    static void settle() {
        // Ten rounds of 30 ms give background threads about 300 ms, with the main looper run
        // between them.
        for (int i = 0; i < 10; i++) {
            shadowOf(Looper.getMainLooper()).idle();
            try {
                Thread.sleep(30);
            } catch (InterruptedException e) {
                // Keeps the interrupt flag set instead of dropping it, and the loop goes on.
                Thread.currentThread().interrupt();
            }
        }
        // Delivers what was posted during the last sleep.
        shadowOf(Looper.getMainLooper()).idle();
    }

    /**
     * Runs the main looper until the background tasks (AsyncTask's threads and the app's pool) have ended and their
     * results are delivered. A task just handed to a pool is briefly neither queued nor active: the pools must stay
     * quiet a while.
     */
    static void finishBackgroundWork() {
        finishBackgroundWork(true);
    }

    /** As above; without deliverResults the main looper is not run, and the results stay in its queue. */
    static void finishBackgroundWork(boolean deliverResults) {
        // AsyncTask's shared executor. Its queue and active count show whether AsyncTask work is
        // still running.
        java.util.concurrent.ThreadPoolExecutor tasks = (java.util.concurrent.ThreadPoolExecutor) android.os.AsyncTask.THREAD_POOL_EXECUTOR;
        java.util.concurrent.ThreadPoolExecutor pool = EyeGuideCFApp.getInstance().getThreadPool();
        // An array, so that the lambda can move the start of the quiet time.
        long[] quietSince = {System.currentTimeMillis()};
        waitFor("the background tasks to end", deliverResults, () -> {
            if (deliverResults) {
                shadowOf(Looper.getMainLooper()).idle();
            }
            // Any active or queued task restarts the quiet time. The app's pool may be null and is
            // then skipped.
            if (tasks.getActiveCount() > 0 || !tasks.getQueue().isEmpty()
                    || pool != null && (pool.getActiveCount() > 0 || !pool.getQueue().isEmpty())) {
                quietSince[0] = System.currentTimeMillis();
            }
            // Done only after more than 300 ms without any task, which covers a task between
            // handoff and start.
            return System.currentTimeMillis() - quietSince[0] > 300;
        });
    }

    /** Runs the main looper (and so the results of the background tasks) until the condition holds. */
    public static void waitFor(String what, BooleanSupplier condition) {
        waitFor(what, true, condition);
    }

    private static void waitFor(String what, boolean runMainLooper, BooleanSupplier condition) {
        // Waits at most 60 s before failing.
        long end = System.currentTimeMillis() + 60000;
        while (!condition.getAsBoolean()) {
            if (runMainLooper) {
                shadowOf(Looper.getMainLooper()).idle();
            }
            // The condition is checked again right after the looper runs, so a met condition
            // returns without the 20 ms sleep.
            if (condition.getAsBoolean()) {
                return;
            }
            if (System.currentTimeMillis() > end) {
                // fail throws, so the loop ends here.
                fail("timed out waiting for " + what);
            }
            try {
                Thread.sleep(20);
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
            }
        }
    }

    /** The server stand-in's address, as the shipped urlconfig.plist names it (build/content.py: EGCF_SERVER). */
    public static final String SERVER = System.getenv("EGCF_SERVER") != null ? System.getenv("EGCF_SERVER") : "http://127.0.0.1:8765";

    /**
     * Null until the first server call. After that it marks that the server is running in this
     * JVM.
     */
    private static java.nio.file.Path packs;

    /**
     * Starts the server stand-in (stubs/server) in this JVM, once, and sets whether it offers the sample content pack
     * (target/packs, built from stubs/server/sample-pack.sql: exhibitors, lectures, products, persons, a brand and a
     * job) to the app's update check.
     */
    public static synchronized void server(boolean offerPack) {
        try {
            // The server is started only once. Later calls only change which pack it offers.
            if (packs == null) {
                packs = java.nio.file.Files.createTempDirectory("packs");
                java.nio.file.Path data = java.nio.file.Files.createTempDirectory("server");
                String port = String.valueOf(java.net.URI.create(SERVER).getPort());
                server.EyeGuideServer.main(new String[]{"--port", port, "--packs", packs.toString(), "--data", data.toString()});
            }
            // The file name carries the pack version 20270101000000.
            java.nio.file.Path pack = packs.resolve("data_20270101000000.zip");
            if (offerPack) {
                java.nio.file.Files.copy(java.nio.file.Paths.get("target/packs/data_20270101000000.zip"), pack,
                        java.nio.file.StandardCopyOption.REPLACE_EXISTING);
            } else {
                // deleteIfExists, so that withdrawing when nothing is offered does not fail.
                java.nio.file.Files.deleteIfExists(pack);
            }
        } catch (java.io.IOException e) {
            throw new AssertionError(e);
        }
    }

    /** Starts the program with the sample content pack installed through its own update path. */
    public static ActivityController<EgcfFragmentActivity> startWithContent() {
        server(true);
        return start(new Intent(Intent.ACTION_MAIN));
    }

    /** Follows a link as the program does (EgcfFragmentActivity.onCallRequested) and lets the screen settle. */
    public static void open(ActivityController<EgcfFragmentActivity> main, String uri) {
        main.get().onCallRequested(android.net.Uri.parse(uri));
        // the screen's loaders run on AsyncTask's threads and the app's pool: their results are delivered here
        finishBackgroundWork();
    }

    /** Starts the launcher activity and returns the main screen it opens, set up and resumed. */
    public static ActivityController<EgcfFragmentActivity> start(Intent launch) {
        // All resets happen before StartActivity is built, so this start makes everything anew.
        forgetEarlyReceivers();
        forgetSingletons();
        // A device always has an ANDROID_ID; Robolectric's is null (EyeGuideCFApp.applyWebToursUrl would fail at start).
        android.provider.Settings.Secure.putString(RuntimeEnvironment.getApplication().getContentResolver(),
                android.provider.Settings.Secure.ANDROID_ID, "9774d56d682e549c");
        // the Firebase stand-in's instance keeps the preferences of the application it was made with: an earlier test's
        org.robolectric.util.ReflectionHelpers.setStaticField(com.google.firebase.messaging.FirebaseMessaging.class, "instance", null);
        // FileStorage (an enum) keeps the external files directory of the first test of the JVM; a device process keeps
        // one for its lifetime, but Robolectric gives each test new directories (and FileProvider roots)
        org.robolectric.util.ReflectionHelpers.setField(FileStorage.INSTANCE, "baseDir", null);
        ((java.util.Map<?, ?>) org.robolectric.util.ReflectionHelpers.getStaticField(androidx.core.content.FileProvider.class, "sCache")).clear();
        // StartActivity does not show the main screen itself. It starts EgcfFragmentActivity,
        // whose intent is taken from the shadow and built here.
        Robolectric.buildActivity(StartActivity.class, launch).setup();
        Intent[] next = new Intent[1];
        waitFor("the start to open the main screen", () -> {
            next[0] = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
            return next[0] != null;
        });
        ActivityController<EgcfFragmentActivity> main = Robolectric.buildActivity(EgcfFragmentActivity.class, next[0]).setup();
        // Runs what setup posted to the main looper before the screen is handed back.
        shadowOf(Looper.getMainLooper()).idle();
        return main;
    }

    /** What the screen shows: the activity, its title, the tab labels, the visible texts and the pages its web views load. */
    public static String describe(android.app.Activity activity) {
        StringBuilder out = new StringBuilder(activity.getClass().getSimpleName()).append(": ").append(activity.getTitle());
        describe(activity.getWindow().getDecorView(), out);
        return out.toString();
    }

    private static void describe(android.view.View view, StringBuilder out) {
        // Views that are not shown are left out, along with all their children.
        if (!view.isShown()) {
            return;
        }
        if (view instanceof android.webkit.WebView) {
            out.append("\n  [web] ").append(shadowOf((android.webkit.WebView) view).getLastLoadedUrl());
        } else if (view instanceof android.widget.TextView) {
            CharSequence text = ((android.widget.TextView) view).getText();
            // Texts that are empty or only whitespace are skipped.
            if (text != null && text.toString().trim().length() > 0) {
                out.append("\n  ").append(view instanceof android.widget.Button ? "[button] " : "").append(text);
            }
        } else if (view instanceof android.view.ViewGroup) {
            android.view.ViewGroup group = (android.view.ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++) {
                describe(group.getChildAt(i), out);
            }
        }
    }
}

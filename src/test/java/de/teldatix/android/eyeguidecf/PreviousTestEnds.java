package de.teldatix.android.eyeguidecf;

import static org.robolectric.Shadows.shadowOf;

import android.os.AsyncTask;
import android.os.Looper;

import java.util.concurrent.ThreadPoolExecutor;

import org.robolectric.pluginapi.TestEnvironmentLifecyclePlugin;

/**
 * Before each test's application is made: the background tasks of the test before end and their results reach that
 * test's application (Robolectric runs the tests of a JVM in one process, where a device ends the app's process), not
 * the next test's, whose configs are not loaded yet.
 */
public class PreviousTestEnds implements TestEnvironmentLifecyclePlugin {
    @Override
    public void onSetupApplicationState() {
        if (EyeGuideCFApp.getInstance() == null) {
            return;
        }
        ThreadPoolExecutor tasks = (ThreadPoolExecutor) AsyncTask.THREAD_POOL_EXECUTOR;
        ThreadPoolExecutor pool = EyeGuideCFApp.getInstance().getThreadPool();
        long quietSince = System.currentTimeMillis();
        long end = quietSince + 60000;
        while (System.currentTimeMillis() - quietSince < 300 && System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idle();
            if (tasks.getActiveCount() > 0 || !tasks.getQueue().isEmpty()
                    || pool != null && (pool.getActiveCount() > 0 || !pool.getQueue().isEmpty())) {
                quietSince = System.currentTimeMillis();
            }
        }
    }
}

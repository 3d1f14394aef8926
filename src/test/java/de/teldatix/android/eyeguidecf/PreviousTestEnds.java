package de.teldatix.android.eyeguidecf;

import java.util.concurrent.ThreadPoolExecutor;

import org.robolectric.pluginapi.TestEnvironmentLifecyclePlugin;

/**
 * Before each test's application is made: the background tasks of the test before end (Robolectric runs the tests of a
 * JVM in one process, where a device ends the app's process), so that none reaches the next test's application, whose
 * configs are not loaded yet. Their results stay in the main looper's queue, which Robolectric clears next, as a
 * device drops them with the process: that test's windows are gone by now, and a dialog that one of them shows or
 * dismisses would fail.
 */
public class PreviousTestEnds implements TestEnvironmentLifecyclePlugin {
    @Override
    public void onSetupApplicationState() {
        if (EyeGuideCFApp.getInstance() == null) {
            return;
        }
        ThreadPoolExecutor tasks = (ThreadPoolExecutor) android.os.AsyncTask.THREAD_POOL_EXECUTOR;
        ThreadPoolExecutor pool = EyeGuideCFApp.getInstance().getThreadPool();
        long quietSince = System.currentTimeMillis();
        long end = quietSince + 60000;
        while (System.currentTimeMillis() - quietSince < 300) {
            if (System.currentTimeMillis() > end) {
                throw new AssertionError("timed out waiting for the background tasks of the test before to end");
            }
            if (tasks.getActiveCount() > 0 || !tasks.getQueue().isEmpty()
                    || pool != null && (pool.getActiveCount() > 0 || !pool.getQueue().isEmpty())) {
                quietSince = System.currentTimeMillis();
            }
            try {
                Thread.sleep(20);
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
            }
        }
    }
}

package de.teldatix.android.eyeguidecf;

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
        // Without an application instance no test has run yet in this JVM, so no background task
        // can still be running.
        if (EyeGuideCFApp.getInstance() != null) {
            TestSupport.finishBackgroundWork(false);
        }
    }
}

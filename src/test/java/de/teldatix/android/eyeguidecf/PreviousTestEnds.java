package de.teldatix.android.eyeguidecf;

import org.robolectric.pluginapi.TestEnvironmentLifecyclePlugin;

/**
 * Before each test's application is made: the background tasks of the test before end and their results reach that
 * test's application (Robolectric runs the tests of a JVM in one process, where a device ends the app's process), not
 * the next test's, whose configs are not loaded yet.
 */
public class PreviousTestEnds implements TestEnvironmentLifecyclePlugin {
    @Override
    public void onSetupApplicationState() {
        if (EyeGuideCFApp.getInstance() != null) {
            TestSupport.finishBackgroundWork();
        }
    }
}

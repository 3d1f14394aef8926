package de.teldatix.android.eyeguidecf;

import android.widget.TabHost;

import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowViewGroup;

/**
 * Robolectric's own TabHost shadow keeps the tabs in a list and never adds their indicators to the TabWidget, which
 * the main screen reads back. This empty shadow (robolectric.properties) takes its place, so the real TabHost runs.
 */
@Implements(TabHost.class)
public class RealTabHost extends ShadowViewGroup {

    /** The same for the tab specs, whose real indicator and content strategies the real TabHost needs. */
    @Implements(TabHost.TabSpec.class)
    public static class RealTabSpec {
    }
}

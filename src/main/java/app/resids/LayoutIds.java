/*
 * Exposes one layout resource id from the app's R class as a constant.
 */
package app.resids;

import de.teldatix.android.eyeguidecf.R;

public abstract class LayoutIds {
    public static final int LAYOUT_ID = R.layout.ear_up_down_large_layout;
}

/*
 * Exposes two drawable resource ids from the app's R class as constants.
 */
package app.resids;

import de.teldatix.android.eyeguidecf.R;

public abstract class DrawableIds {
    public static final int ICON_ID = R.drawable.ear_up_down_large;
    public static final int BADGE_ID = R.drawable.ear_badge_large;
}

/*
 * Static helper that builds a BlendModeColorFilter from a color and a blend mode.
 */
package app.ui;

import android.graphics.BlendMode;
import android.graphics.BlendModeColorFilter;

public abstract class BlendFilters {

    public static BlendModeColorFilter createFilter(int color, BlendMode mode) {
        return new BlendModeColorFilter(color, mode);
    }
}

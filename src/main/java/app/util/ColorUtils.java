/*
 * Classifies a packed color as light when its approximate sRGB luminance exceeds a fixed
 * threshold; alpha is ignored.
 */
package app.util;

import android.graphics.Color;

/**
 * Color helpers.
 *
 */
public abstract class ColorUtils
{
	public static boolean isLightColor(int color) {

			float r = Color.red(color)/255f;
			float g = Color.green(color)/255f;
			float b = Color.blue(color)/255f;

			// sRGB luminance(Y) values
			double y =  0.2126 * Math.pow(r, 2.2)
					    + 0.7152 * Math.pow(g, 2.2)
					    + 0.0722 * Math.pow(b, 2.2);
			// Luminance is scaled to 0..255: white gives 255 (light), while mid gray 128 gives
			// about 56 (dark).
			y=255*y;
			return y > 130;

	}
}

/*
 * Reads screen properties from the application context and maps the current density to folders of
 * icons and segment images in the app's pictures storage. getDrawablePath and getSegmentPath take
 * the density from getDensityDpi, order the six known density buckets with getDensityBuckets, and
 * return the first matching folder that exists on disk, with the file name appended. The remaining
 * methods report orientation, size class and diagonal, and convert dp to pixels. All methods are
 * static and read from the application singleton.
 */
package app.util;

import android.content.Context;
import android.content.res.Configuration;
import android.util.DisplayMetrics;
import android.view.WindowManager;

import app.featureconfig.AppLog;

import de.teldatix.android.eyeguidecf.EyeGuideCFApp;
import de.teldatix.android.eyeguidecf.FileStorage;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

public abstract class DisplayUtils {

	private static Configuration getConfiguration() {
		return getContext().getResources().getConfiguration();
	}

	private static Context getContext() {
		return EyeGuideCFApp.getInstance().getApplicationContext();
	}

	public static int getOrientation() {
		return getConfiguration().orientation;
	}

	/**
	 * The diagonal comes from the real pixel size divided by the smaller of the two dpi values.
	 * Example: 1080x1920 with xdpi 400 and ydpi 420 gives 2.7 and 4.8 inches and a diagonal of
	 * about 5.51; any exception yields -1.
	 */
	public static float getScreenDiagonalInches() {

		try {
			DisplayMetrics dm = new DisplayMetrics();
			WindowManager windowManager = (WindowManager) getContext().getSystemService(Context.WINDOW_SERVICE);
			windowManager.getDefaultDisplay().getRealMetrics(dm);
			float minDpi = Math.min(dm.xdpi, dm.ydpi);
			float dInches = (float) Math.sqrt(Math.pow(dm.widthPixels / minDpi, 2) + Math.pow(dm.heightPixels / minDpi, 2));

			return dInches;
		}
		catch (Exception e) {
			AppLog.logUnknownThrowable(e);
			return -1;
		}
	}

	/**
	 * Returns the buckets at or above the given dpi in rising order, then the lower ones in
	 * falling order, so the nearest sharper assets are tried first. Example: 300 gives 320, 480,
	 * 640, 240, 160, 120.
	 */
	private static List getDensityBuckets(int minOrientationDpi) {

		List<Integer> dpis = new ArrayList<>();
		dpis.add(android.util.DisplayMetrics.DENSITY_LOW); // 120
		dpis.add(android.util.DisplayMetrics.DENSITY_MEDIUM); // 160
		dpis.add(android.util.DisplayMetrics.DENSITY_HIGH); // 240
		dpis.add(android.util.DisplayMetrics.DENSITY_XHIGH); // 320
		dpis.add(android.util.DisplayMetrics.DENSITY_XXHIGH); // 480
		dpis.add( 640); // 640


		List res = new ArrayList();
		//first greater dpi
		for (Integer dpi : dpis) {
			if (dpi >= minOrientationDpi) {
				res.add(dpi);
			}
		}
		//then smaller dpi
		for (int i = dpis.size() - 1; i >= 0; i--) {
			Integer dpi = dpis.get(i);
			if (dpi < minOrientationDpi) {
				res.add(dpi);
			}
		}
		return res;
	}

	public static int getDensityDpi() {
			DisplayMetrics dm = EyeGuideCFApp.getInstance().getDisplayMetrics();
			int densityDpi = dm.densityDpi;
			// When the metrics report no density dpi, it is derived from the scale factor with 160
			// as the baseline; a density of 2.0 gives 320.
			if (densityDpi <= 0) {
				densityDpi = (int) (160 * dm.density);
			}
			return densityDpi;
	}

	public static DisplayMetrics getDisplayMetrics()
	{
		return EyeGuideCFApp.getInstance().getDisplayMetrics();
	}

	public static int dpToPx(int dp)
	{
		DisplayMetrics displayMetrics = EyeGuideCFApp.getInstance().getDisplayMetrics();
		// The product is truncated, not rounded: 3 dp at density 1.5 gives 4 pixels.
		return (int) (dp * (displayMetrics.density));
	}

	public static int dpToPx(int dp, Context context)
	{
		return (int) (dp * context.getResources().getDisplayMetrics().density);
	}

	public static boolean isTablet() {
		// Only the size bits of screenLayout are compared; large and extra large count as tablet.
		int screenSize = getContext().getResources().getConfiguration().screenLayout & Configuration.SCREENLAYOUT_SIZE_MASK;

		return screenSize == Configuration.SCREENLAYOUT_SIZE_LARGE
			||
			screenSize == Configuration.SCREENLAYOUT_SIZE_XLARGE;
	}

	private static String getIconDir(int density) {
		return buildDirPath(density, "/icons/");
	}

	private static String getSegmentDir(int density) {
		return buildDirPath(density, "/segments/");
	}

	/**
	 * Each of the six bucket values maps to a drawable-*dpi subfolder under the pictures directory
	 * and the given postfix; any other value gives null.
	 */
	private static String buildDirPath(int density, String postfix) {
		switch (density) {
			case android.util.DisplayMetrics.DENSITY_LOW:
			return FileStorage.INSTANCE.getPicturesDir().getAbsolutePath() + postfix + "drawable-ldpi";
			case android.util.DisplayMetrics.DENSITY_MEDIUM:
			return FileStorage.INSTANCE.getPicturesDir().getAbsolutePath() + postfix + "drawable-mdpi";
			case android.util.DisplayMetrics.DENSITY_HIGH:
			return FileStorage.INSTANCE.getPicturesDir().getAbsolutePath() + postfix + "drawable-hdpi";
			case android.util.DisplayMetrics.DENSITY_XHIGH: // 320 and xhdpi are same
			return FileStorage.INSTANCE.getPicturesDir().getAbsolutePath() + postfix + "drawable-xhdpi";
			case android.util.DisplayMetrics.DENSITY_XXHIGH: // 480 and xxhdpi are same
			return FileStorage.INSTANCE.getPicturesDir().getAbsolutePath() + postfix + "drawable-xxhdpi";
			case 640 :
			return FileStorage.INSTANCE.getPicturesDir().getAbsolutePath() + postfix + "drawable-xxxhdpi";
		}

		return null;
	}

	/**
	 * Walks the buckets in preference order and returns the first icon folder that exists, or null
	 * if none does.
	 */
	private static  String findDrawableDir(int minOrientationDpi) {
		int index=0;
		List buckets = getDensityBuckets(minOrientationDpi);
		for (index=0; index < buckets.size(); index++) {
			Integer density = (Integer) buckets.get(index);
			String drawablePath = getIconDir(density);
			if (drawablePath != null) {
				File drawableFile = new File(drawablePath);
				if (drawableFile.exists()) {
					return drawablePath;
				}
			}
		}
		return null;
	}

	/**
	 * Returns null when no icon folder exists; otherwise the name is appended after a slash
	 * without checking that the file itself exists.
	 */
	public static  String getDrawablePath(String imageURL) {
		String path =  findDrawableDir(getDensityDpi());
		if (path != null) {
			path += '/' + imageURL;
		}
		return path;
	}

	public static  String getSegmentPath(String name) {
		String path =  findSegmentDir(getDensityDpi());
		if (path != null) {
			path += '/' + name;
		}
		return path;
	}

	/**
	 * Runs the same search as findDrawableDir, but over the segments folders.
	 */
	private static  String findSegmentDir(int minOrientationDpi) {
		int index = 0;
		List buckets = getDensityBuckets(minOrientationDpi);
		for (index = 0; index < buckets.size(); index++) {
			Integer density = (Integer) buckets.get(index);
			String drawablePath = getSegmentDir(density);
			if (drawablePath != null) {
				File drawableFile = new File(drawablePath);
				if (drawableFile.exists()) {
					return drawablePath;
				}
			}
		}
		return null;
	}

}

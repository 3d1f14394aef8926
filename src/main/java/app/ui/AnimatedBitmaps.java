package app.ui;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Movie;
import android.graphics.Rect;
import android.util.DisplayMetrics;

import de.teldatix.android.eyeguidecf.EyeGuideCFApp;

import java.io.File;

/**
 * Decoding of the splash and banner images: GIF animations, and stripes, i.e. images scaled to the width of the
 * screen with their aspect kept.
 */
public final class AnimatedBitmaps {

    private AnimatedBitmaps() {
    }

    private static int screenWidth() {
        DisplayMetrics metrics = EyeGuideCFApp.getInstance().getResources().getDisplayMetrics();
        return metrics.widthPixels;
    }

    public static Movie decodeGif(File file) {
        return Movie.decodeFile(file.getAbsolutePath());
    }

    public static Bitmap decodeBitmap(File file) {
        return BitmapFactory.decodeFile(file.getAbsolutePath());
    }

    /** Decodes the image no larger than needed for the width of the screen and scales it to that width. */
    public static Bitmap decodeStriped(File file) {
        BitmapFactory.Options bounds = new BitmapFactory.Options();
        bounds.inJustDecodeBounds = true;
        BitmapFactory.decodeFile(file.getAbsolutePath(), bounds);
        BitmapFactory.Options options = new BitmapFactory.Options();
        options.inSampleSize = 1;
        int width = screenWidth();
        while (width > 0 && bounds.outWidth / (options.inSampleSize * 2) >= width) {
            options.inSampleSize *= 2;
        }
        Bitmap bitmap = BitmapFactory.decodeFile(file.getAbsolutePath(), options);
        return bitmap != null ? stripeBitmap(bitmap) : null;
    }

    /** The bitmap scaled to the width of the screen. */
    public static Bitmap stripeBitmap(Bitmap bitmap) {
        Rect stripe = stripeRect(new Rect(0, 0, bitmap.getWidth(), bitmap.getHeight()));
        if (stripe.width() == bitmap.getWidth() || stripe.width() <= 0 || stripe.height() <= 0) {
            return bitmap;
        }
        return Bitmap.createScaledBitmap(bitmap, stripe.width(), stripe.height(), true);
    }

    /** The rectangle with the width of the screen and the aspect of {@code bounds}. */
    public static Rect stripeRect(Rect bounds) {
        int width = screenWidth();
        if (width <= 0 || bounds.width() <= 0) {
            return new Rect(bounds);
        }
        int height = Math.round(bounds.height() * (float) width / bounds.width());
        return new Rect(bounds.left, bounds.top, bounds.left + width, bounds.top + height);
    }
}

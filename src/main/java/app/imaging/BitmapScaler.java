package app.imaging;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.RectF;

import java.io.File;

/**
 * Scales an image file into a bitmap of a given size, e.g. the background image of a list.
 */
public final class BitmapScaler {

    private BitmapScaler() {
    }

    /**
     * @param filter smooth the scaled image
     * @param opaque make a bitmap without alpha
     * @return a bitmap of {@code width} x {@code height}, or null if the file can't be decoded
     */
    public static Bitmap scale(File file, int width, int height, ScaleMode mode, HorizontalAlign horizontal,
                               ImageAlign vertical, boolean filter, boolean opaque) {
        BitmapFactory.Options bounds = new BitmapFactory.Options();
        bounds.inJustDecodeBounds = true;
        BitmapFactory.decodeFile(file.getAbsolutePath(), bounds);
        if (bounds.outWidth <= 0 || bounds.outHeight <= 0 || width <= 0 || height <= 0) {
            return null;
        }
        BitmapFactory.Options options = new BitmapFactory.Options();
        options.inSampleSize = 1;
        while (bounds.outWidth / (options.inSampleSize * 2) >= width) {
            options.inSampleSize *= 2;
        }
        Bitmap source = BitmapFactory.decodeFile(file.getAbsolutePath(), options);
        if (source == null) {
            return null;
        }
        // FIT_X: the width of the target, the height in the aspect of the image
        float scaledWidth = width;
        float scaledHeight = source.getHeight() * (float) width / source.getWidth();
        float left = horizontal == HorizontalAlign.CENTER_X ? (width - scaledWidth) / 2f : 0f;
        float top = vertical == ImageAlign.END_Y ? height - scaledHeight : 0f;
        Bitmap result = Bitmap.createBitmap(width, height, opaque ? Bitmap.Config.RGB_565 : Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(result);
        Paint paint = new Paint();
        paint.setFilterBitmap(filter);
        canvas.drawBitmap(source, null, new RectF(left, top, left + scaledWidth, top + scaledHeight), paint);
        source.recycle();
        return result;
    }
}

/*
 * Supplies Gallery thumbnails for an array of image file paths, one ImageView per path. Each file
 * is decoded at reduced size, cached by path behind a soft reference and reused while the garbage
 * collector keeps it; files that fail to decode fall back to a placeholder drawable. The file's
 * EXIF orientation then drives a matrix that turns the bitmap upright and scales it to fit a 200
 * dp square. The view's layout size is set to the rotated, scaled dimensions.
 */
package app.cursorlist;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Matrix;
import android.media.ExifInterface;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Gallery;
import android.widget.ImageView;

import androidx.core.content.ContextCompat;

import app.featureconfig.AppLog;
import app.mapview.AppUtils;
import de.teldatix.android.eyeguidecf.EyeGuideCFApp;

import java.io.IOException;
import java.lang.ref.SoftReference;
import java.util.LinkedHashMap;

public class GalleryAdapter extends BaseAdapter {

    private final String[] paths;
    private final LinkedHashMap bitmapCache;
    private final BitmapFactory.Options decodeOptions;

    public GalleryAdapter(String[] paths)
    {
        bitmapCache = new LinkedHashMap();
        decodeOptions = new BitmapFactory.Options();
        // A null array becomes empty, so getCount returns 0 instead of failing.
        if(paths != null)
            this.paths = paths;
        else
            this.paths = new String[0];
        decodeOptions.inPurgeable = true;
        decodeOptions.inInputShareable = true;
        decodeOptions.inSampleSize = 4; // nimm ein vierel des Bildes
    }

    @Override
    public int getCount()
    {
        return paths.length;
    }

    public String getPath(int i)
    {
        return paths[i];
    }

    @Override
    public Object getItem(int i)
    {
        return Integer.valueOf(i);
    }

    @Override
    public long getItemId(int i)
    {
        return (long)i;
    }

    @Override
    public View getView(int i, View view, ViewGroup viewgroup)
    {
        Object itemView = null;
        if(view != null && (view instanceof ImageView)) {
            itemView = (ImageView)view;
        } else {
            itemView = new ImageView(viewgroup.getContext());
        }
        int width;
        int height;
        // A hit needs the key, a non-null reference and a referent not yet cleared under memory
        // pressure.
        if(bitmapCache.containsKey(paths[i]) && bitmapCache.get(paths[i]) != null && ((java.lang.ref.SoftReference)bitmapCache.get(paths[i])).get() != null) {
            ((ImageView) (itemView)).setImageBitmap((Bitmap)((java.lang.ref.SoftReference)bitmapCache.get(paths[i])).get());
            width = ((Bitmap)((java.lang.ref.SoftReference)bitmapCache.get(paths[i])).get()).getWidth();
            height = ((Bitmap)((java.lang.ref.SoftReference)bitmapCache.get(paths[i])).get()).getHeight();
        } else {
            Bitmap bitmap = BitmapFactory.decodeFile(paths[i], decodeOptions);
            // The options object is shared, so the doubled sample size of 8 stays for every later
            // decode. The check against 4 means this retry happens at most once per adapter.
            if(bitmap == null && decodeOptions.inSampleSize == 4) {
                AppLog.logInfo((new StringBuilder()).append("Reducing sample size for file ").append(paths[i]).toString());
                decodeOptions.inSampleSize = decodeOptions.inSampleSize * 2;
                bitmap = BitmapFactory.decodeFile(paths[i], decodeOptions);
            }
            if(bitmap == null) {
                AppLog.logInfo((new StringBuilder()).append("Could not decode file ").append(paths[i]).toString());
                bitmap = AppUtils.drawableToBitmap(ContextCompat.getDrawable(viewgroup.getContext(), app.mapview.R.drawable.poi_photo));
            }
            // The placeholder is cached too, so a broken file is not decoded again while its
            // reference lives.
            bitmapCache.put(paths[i], new SoftReference(bitmap));
            ((ImageView) (itemView)).setImageBitmap(bitmap);
            width = bitmap.getWidth();
            height = bitmap.getHeight();
        }
        // A file whose EXIF data cannot be read keeps the normal orientation, because the
        // IOException is ignored.
        int orientation = ExifInterface.ORIENTATION_NORMAL;
        try {
            orientation = (new ExifInterface(paths[i])).getAttributeInt(ExifInterface.TAG_ORIENTATION, ExifInterface.ORIENTATION_NORMAL);
        }
        catch(IOException ioexception) { }
        float density = EyeGuideCFApp.getInstance().getDisplayMetrics().density;
        // Fits the unrotated bitmap into a 200 dp square; because the box is square, the later
        // width and height swap does not change the scale. Example: density 2 and a 1000x750
        // bitmap give min(400/1000, 400/750) = 0.4, a 400x300 px view.
        float scale = Math.min((200F * density) / (float)width, (density * 200F) / (float)height);
        ((ImageView) (itemView)).setTag(paths[i]);
        ((ImageView) (itemView)).setPadding(2, 0, 2, 0);
        Matrix matrix = new Matrix();
        switch(orientation)
        {
        // Rotating about the origin moves the image into negative coordinates; the translation by
        // width and height brings it back into view.
        case ExifInterface.ORIENTATION_ROTATE_180:
            matrix.postRotate(180F);
            matrix.postTranslate(width, height);
            break;

        case ExifInterface.ORIENTATION_ROTATE_90:
            // A 90 degree turn maps (x, y) to (-y, x), so the image spans -height..0 horizontally
            // until it is shifted by height. Width and height then swap for the layout size.
            matrix.postRotate(90F, 0.0F, 0.0F);
            matrix.postTranslate(height, 0.0F);
            int swapped = width;
            width = height;
            height = swapped;
            break;

        case ExifInterface.ORIENTATION_ROTATE_270:
            matrix.postRotate(270F);
            // At 270 degrees (x, y) maps to (y, -x), so the shift is along y by the original
            // width.
            matrix.postTranslate(0.0F, width);
            int rotated = width;
            width = height;
            height = rotated;
            break;
        }
        // Applied last so it scales the image after it has been rotated and shifted.
        matrix.postScale(scale, scale);
        ((ImageView) (itemView)).setLayoutParams(new android.widget.Gallery.LayoutParams(Math.round((float)width * scale), Math.round((float)height * scale)));
        ((ImageView) (itemView)).setScaleType(ImageView.ScaleType.MATRIX);
        ((ImageView) (itemView)).setImageMatrix(matrix);
        return ((View) (itemView));
    }
}

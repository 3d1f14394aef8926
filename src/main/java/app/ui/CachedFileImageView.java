/*
 * Image view that shows a file-backed bitmap scaled to the view's own size. A size change records
 * the new width and height and posts loadRunnable to a Handler bound to the constructing thread;
 * startLoading reposts it and stopLoading cancels any pending run. The runnable looks for a
 * pre-scaled file for the width, falls back to the plain file, and checks an app-wide bitmap cache
 * keyed by file name and size before scaling with BitmapScaler.
 */
package app.ui;

import android.content.Context;
import android.graphics.Bitmap;
import android.os.Handler;
import android.os.SystemClock;

import androidx.appcompat.widget.AppCompatImageView;

import app.imaging.BitmapScaler;
import app.imaging.HorizontalAlign;
import app.imaging.ImageAlign;
import app.imaging.ScaleMode;
import app.util.StringUtils;
import app.util.AppUtils;

import de.teldatix.android.eyeguidecf.EyeGuideCFApp;

import java.io.File;

public class CachedFileImageView extends AppCompatImageView {
    private final String filePath;
    String cacheKey;
    int width;
    int height;
    private final Handler handler;
    private long lastUpdateTime;
    private boolean loaded;
    private long lastRequestTime;

    private ScaleMode scaleMode = ScaleMode.FIT_X;
    private  final HorizontalAlign horizontalAlignment = HorizontalAlign.CENTER_X;
    private ImageAlign verticalAlignment = ImageAlign.END_Y;
    private final Runnable loadRunnable = new Runnable() {

        @Override
        public void run() {
            lastUpdateTime = SystemClock.uptimeMillis();
            // Nothing loads until a non-zero size is known, so calling startLoading before layout
            // has no effect.
            if (StringUtils.isEmpty(filePath) || height < 1 || width < 1) {
                return;
            }
            File actualFile = AppUtils.findScaledFile(filePath, width);
            if (actualFile == null){
                actualFile = AppUtils.findFile(filePath);
            }
            if (actualFile == null) {
                return;
            }
            // The key includes both dimensions, for example "photo.jpg_320_240", so each view size
            // caches its own bitmap.
            cacheKey = actualFile.getName()+"_"+width+"_"+height;
            Bitmap bmp = EyeGuideCFApp.getInstance().getCachedBitmap(cacheKey);
            if (bmp == null) {
                bmp = BitmapScaler.scale(actualFile, width, height, scaleMode, horizontalAlignment ,verticalAlignment,true, false);
            }
            if (bmp != null) {
                setImageBitmap(bmp);
                // A bitmap is stored again even when it came from the cache.
                EyeGuideCFApp.getInstance().cacheBitmap(cacheKey, bmp);
                loaded = true;
            }
        }
    };

    public CachedFileImageView(Context context, String filePath) {
        super(context);
        this.filePath = filePath;
        // CENTER draws the already-scaled bitmap at its own pixel size, with no second scaling.
        setScaleType(ScaleType.CENTER);
        handler = new Handler();
    }

    public void stopLoading(){
        handler.removeCallbacks(loadRunnable);
    }

    public void startLoading() {
        // Removing first collapses repeated requests into a single pending load.
        handler.removeCallbacks(loadRunnable);
        lastRequestTime = SystemClock.uptimeMillis();
        handler.post(loadRunnable);
    }

    @Override
    protected void onSizeChanged(final int width, final int height, int oldWidth, int oldHeight) {
        super.onSizeChanged(width, height, oldWidth, oldHeight);
        // An unchanged size keeps the current bitmap and skips a reload.
        if ((this.width == width) && (this.height == height)) {
            return;
        }
        if (width == 0 || height == 0) {
            return;
        }
        // Sizes above 10000 pixels on either side are ignored, and the previous size stays in
        // place.
        if (height > 10000 || width > 10000)
            return;


        loaded = false;
        this.height = height;
        this.width = width;
        handler.removeCallbacks(loadRunnable);
        lastRequestTime = SystemClock.uptimeMillis();
        handler.post(loadRunnable);
    }

    /**
     * Only the next load uses the new alignment; calling this does not trigger a reload.
     */
    public void setAlignmentY(ImageAlign verticalAlignment)
    {
        this.verticalAlignment=verticalAlignment;
    }
}

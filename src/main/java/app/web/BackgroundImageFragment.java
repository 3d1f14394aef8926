/*
 * Shows a full-screen background image that covers the fragment's view, scaled and center-cropped.
 * Once the activity is created, a global layout listener records the view's measured size and
 * calls applyBackground whenever that size changes, so the image is only decoded and scaled with
 * real dimensions. applyBackground picks the file from imagePath or a localized placeholder,
 * decodes it, scales it and positions it with an image matrix. The bitmaps stay in fields until
 * the view is destroyed.
 */
package app.web;

import app.util.AppUtils;

import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.Matrix;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.widget.ImageView;

import de.teldatix.android.eyeguidecf.MediaFiles;
import de.teldatix.android.eyeguidecf.R;

import app.util.StringUtils;

import app.featureconfig.AppLog;

import java.io.File;

public class BackgroundImageFragment extends BaseWebFragment {
    /**
     * Stays -1 until the first layout pass with a positive width; applyBackground is only reached
     * after that.
     */
    private int viewWidth = -1;
    private int viewHeight = -1;
    private String imagePath;
    private Bitmap sourceBitmap;
    private Bitmap scaledBitmap;

    @Override
    public boolean isSplashAllowed() {
        return false;
    }

    private void applyBackground() {
        ImageView bgView = getView().findViewById(R.id.imageView1);
        // White shows wherever no image is drawn, including when the file is missing or decoding
        // fails.
        bgView.setBackgroundColor(Color.WHITE);
        File file;
        if (StringUtils.isEmpty(imagePath)) {
            file = AppUtils.findLocalizedFile("placeholder", true);
        } else {
            file = MediaFiles.INSTANCE.getFile(imagePath);
        }
        // A missing file leaves only the white background.
        if (file == null || !file.exists()) {
            return;
        }

        // Scale the bitmap so it covers the view, then center it and crop what overflows
        sourceBitmap = AppUtils.decodeCachedBitmap(file, null);
        if (sourceBitmap == null) {
            AppLog.logError(this.getClass().getName() + " setBackground failed: bitmap null");
            return;
        }

        // The larger ratio makes both sides at least as large as the view. For a 1080x1920 view
        // and a 1000x1000 bitmap the ratios are 1.08 and 1.92, so both sides become 1920.
        final float fitScale = Math.max(viewWidth / (float)sourceBitmap.getWidth(), viewHeight / (float)sourceBitmap.getHeight());
        final int newWidth = (int)(sourceBitmap.getWidth() * fitScale);
        final int newHeight = (int)(sourceBitmap.getHeight() * fitScale);
        try {
            scaledBitmap = Bitmap.createScaledBitmap(sourceBitmap, newWidth, newHeight, true);
        }
        catch (OutOfMemoryError ex) {
            AppLog.logError(this.getClass().getName() + " setBackground failed: newBitmap null");
            scaledBitmap = null;
            return;
        }

        Matrix imageMatrix = new Matrix();
        // Shifting by half the overflow centers the image; in the example above x moves by -420
        // and y by 0, cropping 420 pixels from each side.
        imageMatrix.postTranslate(0, -0.5f * (newHeight - viewHeight));
        imageMatrix.postTranslate(-0.5f * (newWidth - viewWidth), 0);
        bgView.setScaleType(ImageView.ScaleType.MATRIX);
        bgView.setImageBitmap(scaledBitmap);
        bgView.setImageMatrix(imageMatrix);
    }

    @Override
    public int getLayoutResId() {
        return -1;
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        // Drops the bitmap references together with the view, so a new view decodes the image
        // again.
        scaledBitmap = null;
        sourceBitmap = null;
    }

    @Override
    public void configureMenu(Menu menu) {
    }

    @Override
    protected boolean shouldPreload() {
        return false;
    }

    @Override
    protected View createWebView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.background_image_fragment, container, false);
    }

    @Override
    protected boolean isPreloadNeeded() {
        return false;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // get the size of the view after it gets layed out
        getView().getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
            @Override
            public void onGlobalLayout() {
                // The listener can still fire after the fragment's view is gone.
                if (getView() != null) {
                    int newWidth = getView().getWidth();
                    int newHeight = getView().getHeight();
                    // Layout passes fire often; only a positive width and a changed size trigger a
                    // new decode.
                    if (newWidth > 0 && (viewWidth != newWidth || viewHeight != newHeight)) {
                        viewWidth = newWidth;
                        viewHeight = newHeight;
                        applyBackground();
                    }
                }
            }
        });
    }
}

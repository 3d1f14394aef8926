/*
 * Frame layout that paints a cheap blur of a chosen source view as its background. Each switch to
 * VISIBLE draws the source into a bitmap an eighth of its size, and onDraw stretches that bitmap
 * over the layout before the children are drawn.
 */
package de.teldatix.android.eyeguidecf.views;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Rect;
import android.util.AttributeSet;
import android.view.View;
import android.widget.FrameLayout;

/**
 * A layout that shows a blurred picture of another view behind its children, taken when it becomes visible.
 */
public class BlurredLayout extends FrameLayout {

    private static final int DOWNSCALE = 8;

    private final Paint paint = new Paint(Paint.FILTER_BITMAP_FLAG);
    private View sourceView;
    private Bitmap blurred;

    public BlurredLayout(Context context) {
        super(context);
        // FrameLayout skips onDraw by default; without this line the picture would never be
        // painted.
        setWillNotDraw(false);
    }

    public BlurredLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
        setWillNotDraw(false);
    }

    public void setSourceView(View sourceView) {
        this.sourceView = sourceView;
    }

    @Override
    public void setVisibility(int visibility) {
        // The picture is taken before the change takes effect and kept until the next switch to
        // VISIBLE, so later changes to the source do not show.
        if (visibility == VISIBLE) {
            capture();
        }
        super.setVisibility(visibility);
    }

    // draws the source small, which blurs it when it is drawn back at full size
    private void capture() {
        if (sourceView == null || sourceView.getWidth() <= 0 || sourceView.getHeight() <= 0) {
            blurred = null;
            return;
        }
        // A 1080 by 1920 source gives a 135 by 240 bitmap. The floor of 1 keeps a view narrower or
        // shorter than 8 pixels from giving a zero size.
        Bitmap small = Bitmap.createBitmap(Math.max(1, sourceView.getWidth() / DOWNSCALE),
                Math.max(1, sourceView.getHeight() / DOWNSCALE), Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(small);
        canvas.scale(1f / DOWNSCALE, 1f / DOWNSCALE);
        sourceView.draw(canvas);
        blurred = small;
        invalidate();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        // The filtering paint smooths the eightfold stretch, and that smoothing is what makes the
        // blur.
        if (blurred != null) {
            canvas.drawBitmap(blurred, null, new Rect(0, 0, getWidth(), getHeight()), paint);
        }
        super.onDraw(canvas);
    }
}

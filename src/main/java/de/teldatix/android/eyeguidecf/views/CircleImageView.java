/*
 * Image view that clips its drawing to the largest circle that fits inside its padding, unless
 * setDisableCircularTransformation turns the clip off.
 */
package de.teldatix.android.eyeguidecf.views;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Path;
import android.util.AttributeSet;

import androidx.appcompat.widget.AppCompatImageView;

/**
 * An image view that shows its image cut to a circle, unless the circular transformation is disabled (e.g. for
 * placeholder icons).
 */
public class CircleImageView extends AppCompatImageView {

    private final Path clip = new Path();
    private boolean disableCircularTransformation;

    public CircleImageView(Context context) {
        super(context);
    }

    public CircleImageView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public CircleImageView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    public void setDisableCircularTransformation(boolean disable) {
        // Redraws only when the setting really changes.
        if (disableCircularTransformation != disable) {
            disableCircularTransformation = disable;
            invalidate();
        }
    }

    @Override
    protected void onDraw(Canvas canvas) {
        if (disableCircularTransformation) {
            super.onDraw(canvas);
            return;
        }
        // The radius is half the shorter side of the padded area, and the centre is that area's
        // middle. A 100 by 60 view with no padding gives a circle of radius 30 centred at (50,
        // 30).
        float radius = Math.min(getWidth() - getPaddingLeft() - getPaddingRight(), getHeight() - getPaddingTop() - getPaddingBottom()) / 2f;
        clip.reset();
        clip.addCircle(getPaddingLeft() + (getWidth() - getPaddingLeft() - getPaddingRight()) / 2f,
                getPaddingTop() + (getHeight() - getPaddingTop() - getPaddingBottom()) / 2f, radius, Path.Direction.CW);
        // The saved state is restored after drawing, so the clip does not reach anything drawn
        // later on this canvas.
        int save = canvas.save();
        canvas.clipPath(clip);
        super.onDraw(canvas);
        canvas.restoreToCount(save);
    }
}

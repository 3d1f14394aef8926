/*
 * Rotating banner built on a ViewSwitcher with two AnimatedFileImageViews that take turns showing
 * decoded image files. setImages decodes every file up front into a drawable array that the banner
 * owns. For that reason its children never recycle on swap or detach, and the banner recycles the
 * array itself before loading new images. A RotationListener serves both as the delayed task and
 * as the fade animations' listener. The task puts the next drawable on the hidden child and
 * switches; the end of the fade-in starts any GIF and schedules the next step. Rotation runs only
 * while the banner is visible, holds more than one image and has animation enabled.
 */
package de.teldatix.android.eyeguidecf.views;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.os.Handler;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.ImageView;
import android.widget.ViewSwitcher;

import app.featureconfig.AppLog;

import de.teldatix.android.eyeguidecf.EyeGuideCFApp;
import de.teldatix.android.eyeguidecf.FileStorage;

import app.ui.AnimatedBitmaps;
import app.ui.TimedDrawable;

import java.io.File;
import java.util.concurrent.TimeUnit;

public final class BannerView extends ViewSwitcher {
    public BannerView(Context context, AttributeSet attrs) {
        super(context, attrs);

        this.initViews();
    }

    /**
     * The state changes only when it differs and more than one image is loaded, so with a single
     * image rotating stays false and nothing is posted. animationDisabled turns a start request
     * into a stop and is checked only here.
     */
    private void setRotating(boolean rotating) {

        if (this.animationDisabled) {
            rotating = false;
        }

        if (this.rotating != rotating && this.imageCount > 1) {
            if (rotating) {
                this.handler.postDelayed(this.rotationTask, this.rotationDelay);
            } else {
                this.handler.removeCallbacks(this.rotationTask);
            }
            this.rotating = rotating;
        }
    }

    private void initViews() {
        this.lastVisibility = this.getVisibility();
        this.handler = new Handler();
        this.imageCount = 0;
        this.currentIndex = 0;
        this.drawables = null;

        this.rotationTask = new RotationListener();
        EyeGuideCFApp app = EyeGuideCFApp.getInstance();
        // The configured value is in seconds and is scaled to milliseconds. Without the key the
        // default is ten days: 864000 seconds, or 864000000 ms.
        this.rotationDelay = Math.round(app.getWebToursConfigPlist().getLong("bannerRotationTime", TimeUnit.DAYS.toSeconds(10))
                * TimeUnit.SECONDS.toMillis(1));

        this.inAnimation = AnimationUtils.loadAnimation(this.getContext(), android.R.anim.fade_in);
        this.inAnimation.setAnimationListener(this.rotationTask);

        this.outAnimation = AnimationUtils.loadAnimation(this.getContext(), android.R.anim.fade_out);
        this.outAnimation.setAnimationListener(this.rotationTask);

        this.setInAnimation(this.inAnimation);
        this.setOutAnimation(this.outAnimation);

        ViewGroup.LayoutParams layout = new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.MATCH_PARENT);

        // Two children are created because ViewSwitcher alternates between two views. Both have
        // recycling off, since the drawables belong to this banner.
        for (int i = 0; i <= 1; ++i) {
            AnimatedFileImageView view = new AnimatedFileImageView(this.getContext());
            view.setRecycleOnDetach(false);
            view.setStripeScale(true);
            this.addView(view, layout);
        }
    }

    /**
     * Rotation stops first, and both children drop their drawables before the bitmaps are
     * recycled, so neither a view nor a pending task keeps using a recycled drawable.
     */
    private void recycleDrawables() {
        this.setRotating(false);
        if (this.drawables != null) {
            for (int i = 0; i < this.getChildCount(); ++i) {
                this.detachDrawable(this.getChildAt(i));
            }

            for (Drawable d : this.drawables) {
                if (d == null) {
                    continue;
                } else if (d instanceof BitmapDrawable) {
                    Bitmap b = ((BitmapDrawable) d).getBitmap();
                    if (b != null) {
                        b.recycle();
                    }
                } else if (d instanceof TimedDrawable) {
                    ((TimedDrawable) d).recycle();
                }
            }
        }
    }

    private Drawable detachDrawable(View view) {
        Drawable d = null;
        if (view instanceof ImageView) {
            ImageView imageView = (ImageView) view;
            d = imageView.getDrawable();
            imageView.setImageDrawable(null);
        }
        return d;
    }

    public int getCurrentIndex() {
        return this.currentIndex;
    }

    public boolean isAnimationDisabled() {
        return this.animationDisabled;
    }

    /**
     * The array must be non-empty and currentIndex must lie within it, since
     * drawables[currentIndex] is read directly. A null file, or an extension other than jpg, png
     * or gif, aborts with false; imageCount then stays 0, so rotation cannot start. Returns true
     * once all files are decoded and the chosen image is showing.
     */
    public boolean setImages(File[] drawables, int currentIndex) {
        this.recycleDrawables();
        this.imageCount = 0;
        this.drawables = new Drawable[drawables.length];

        for (int i = 0; i < drawables.length; ++i) {
            File file = drawables[i];

            if (file == null) {
                AppLog.logInfoSource(BannerView.class, "file is null");
                return false;
            }

            FileStorage storage = FileStorage.INSTANCE;
            String extension = storage.getFileExtension(file).toLowerCase();

            if (extension.equals("jpg") || extension.equals("png")) {
                Bitmap bitmap = AnimatedBitmaps.decodeStriped(file);
                Resources resources = EyeGuideCFApp.getInstance().getResources();
                this.drawables[i] = new BitmapDrawable(resources, bitmap);
            } else if (extension.equals("gif")) {
                this.drawables[i] = new TimedDrawable(AnimatedBitmaps.decodeGif(file));
            } else { // unexpected file
                AppLog.logInfoSource(BannerView.class, "Invalid file extension.");
                return false;
            }
        }

        this.imageCount = drawables.length;
        this.currentIndex = currentIndex;
        ImageView imageView = (ImageView) this.getCurrentView();
        imageView.setImageDrawable(this.drawables[currentIndex]);

        if (this.getVisibility() == View.VISIBLE) {
            this.setRotating(true);
        }

        return true;
    }

    /**
     * Cancels the pending step and runs it at once. The banner advances only if rotation is
     * currently running, and the following step is scheduled again when the fade-in ends.
     */
    public void advanceNow() {
        this.handler.removeCallbacks(this.rotationTask);
        this.rotationTask.run();
    }

    @Override
    protected void onVisibilityChanged(View changedView, int visibility) {
        if (changedView.equals(this)) {
            // Repeated reports of the same visibility are ignored, and only the banner's own
            // changes count.
            if (this.lastVisibility == visibility) {
                return;
            }
            this.setRotating(visibility == View.VISIBLE);
            this.lastVisibility = visibility;
        }
    }

    public void setAnimationDisabled(boolean animationDisabled) {
        this.animationDisabled = animationDisabled;
    }

    private final class RotationListener implements Runnable, Animation.AnimationListener {

        @Override
        public void onAnimationEnd(Animation animation) {
            // Only the end of the fade-in reschedules, so each step waits the full delay after the
            // new image has faded in.
            if (animation.equals(inAnimation)) {
                ImageView imageView = (ImageView) BannerView.this.getCurrentView();
                if (imageView.getDrawable() instanceof TimedDrawable) {
                    ((TimedDrawable) imageView.getDrawable()).start();
                }
                if (rotating) {
                    handler.postDelayed(this, rotationDelay);
                }
            }
        }

        @Override
        public void onAnimationRepeat(Animation animation) {
        }

        @Override
        public void onAnimationStart(Animation animation) {
        }

        @Override
        public void run() {
            if (rotating) {
                ImageView imageView = (ImageView) BannerView.this.getCurrentView();
                if (imageView.getDrawable() instanceof TimedDrawable) {
                    ((TimedDrawable) imageView.getDrawable()).stop();
                }
                // Wraps around to the start; with three images, index 2 becomes 0.
                currentIndex = currentIndex + 1 >= imageCount ? 0 : currentIndex + 1;
                imageView = (ImageView) BannerView.this.getNextView();
                imageView.setImageDrawable(drawables[currentIndex]);
                BannerView.this.showNext();
            }
        }

        public RotationListener() {
        }

    }

    Animation inAnimation, outAnimation;
    private boolean rotating;
    private int lastVisibility;
    private boolean animationDisabled;
    private int currentIndex;
    private int imageCount;
    private long rotationDelay;
    private RotationListener rotationTask;
    private Handler handler;
    Drawable[] drawables;

}

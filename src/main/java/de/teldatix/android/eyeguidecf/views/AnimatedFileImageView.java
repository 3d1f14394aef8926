/*
 * Image view that shows a JPG, PNG or GIF file, and wraps GIFs in a TimedDrawable whose frames it
 * serves as that drawable's callback. setImageDrawable stops the old animation, optionally
 * recycles the old drawable, then attaches the new one and starts it if visible. Visibility
 * changes also start or stop the animation. With stripe scaling on, files are decoded, and frames
 * transformed and bounded, through the AnimatedBitmaps stripe helpers. Owners that share drawables
 * between views turn recycleOnDetach off, so swapping or detaching never recycles bitmaps they
 * still hold.
 */
package de.teldatix.android.eyeguidecf.views;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.Rect;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.View;
import android.widget.ImageView;

import de.teldatix.android.eyeguidecf.EyeGuideCFApp;
import de.teldatix.android.eyeguidecf.FileStorage;

import app.ui.AnimatedBitmaps;
import app.ui.TimedDrawable;

import java.io.File;

public final class AnimatedFileImageView extends ImageView implements TimedDrawable.Callback {
	/**
	 * When true, replacing the drawable or detaching the view recycles the old bitmap or
	 * TimedDrawable.
	 */
	private boolean recycleOnDetach = true;
	private boolean stripeScale = false;

	public AnimatedFileImageView(Context context, AttributeSet attrs) {
		this(context, attrs, 0);
		this.recycleOnDetach = true;
		this.stripeScale = false;
	}

	public AnimatedFileImageView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
	}

	public AnimatedFileImageView(Context context) {
		super(context);
	}

	@Override
	public void onFrame(int frame) {
	}

	@Override
	public Bitmap transformFrame(int frame, Bitmap bitmap) {
		// With stripe scaling off, this returns null instead of a transformed frame.
		if (this.stripeScale) {
			return AnimatedBitmaps.stripeBitmap(bitmap);
		} else {
			return null;
		}
	}

	@Override
	public boolean isAlwaysRedraw() {
		return true;
	}

	@Override
	public Rect frameBounds(int width, int height) {
		if (this.stripeScale) {
			Rect bounds = new Rect(0, 0, width, height);
			return AnimatedBitmaps.stripeRect(bounds);
		} else {
			return null;
		}
	}

	/**
	 * The drawable is cleared from the view before its bitmap is recycled, so the view no longer
	 * references the recycled bitmap.
	 */
	public void recycleDrawable() {
		Drawable d = this.getDrawable();
		super.setImageDrawable((Drawable) null);

		if (d instanceof BitmapDrawable) {
			Bitmap valid = ((BitmapDrawable) d).getBitmap();
			if (valid != null) {
				valid.recycle();
			}
		} else if (d instanceof TimedDrawable) {
			((TimedDrawable) d).recycle();
		}
	}

	@Override
	protected void onDetachedFromWindow() {
		super.onDetachedFromWindow();

		if (this.recycleOnDetach) {
			this.recycleDrawable();
		}
	}

	@Override
	protected void onVisibilityChanged(View changedView, int visibility) {
		// Only the view's own visibility changes are handled, so a change on an ancestor neither
		// starts nor stops the animation.
		if (changedView.equals(this)) {
			switch (visibility) {
				case View.VISIBLE: {
					if (this.getDrawable() instanceof TimedDrawable) {
						((TimedDrawable) this.getDrawable()).start();
					}
					break;
				}
				case View.INVISIBLE:
				case View.GONE: {
					if (this.getDrawable() instanceof TimedDrawable) {
						((TimedDrawable) this.getDrawable()).stop();
					}
					break;
				}
			}
		}
	}

	@Override
	public void setImageDrawable(Drawable drawable) {
		if (this.getDrawable() instanceof TimedDrawable) {
			((TimedDrawable) this.getDrawable()).stop();
		}
		// With recycleOnDetach false, the old drawable is left intact for whoever owns it.
		if (this.recycleOnDetach) {
			this.recycleDrawable();
		}
		if (drawable instanceof TimedDrawable) {
			((TimedDrawable) drawable).attach(this);
		}
		super.setImageDrawable(drawable);

		// A GIF set while the view is hidden stays stopped until onVisibilityChanged reports
		// VISIBLE.
		if (this.getDrawable() instanceof TimedDrawable && this.getVisibility() == View.VISIBLE) {
			((TimedDrawable) this.getDrawable()).start();
		}
	}

	public void setImageFile(File file) {
		FileStorage storage = FileStorage.INSTANCE;
		// The extension is compared in lower case, so "PHOTO.PNG" counts as png. Any extension
		// other than jpg, png or gif leaves the current drawable unchanged.
		String extension = storage.getFileExtension(file).toLowerCase();

		if (extension.equals("jpg") || extension.equals("png")) {
			Bitmap decodedBitmap = this.stripeScale ? AnimatedBitmaps.decodeStriped(file) : AnimatedBitmaps.decodeBitmap(file);
			Resources resources = EyeGuideCFApp.getInstance().getResources();
			this.setImageDrawable(new BitmapDrawable(resources, decodedBitmap));
		} else if (extension.equals("gif")) {
			this.setImageDrawable(new TimedDrawable(AnimatedBitmaps.decodeGif(file), this));
		}
	}

	public void setRecycleOnDetach(boolean recycleOnDetach) {
		this.recycleOnDetach = recycleOnDetach;
	}

	public void setStripeScale(boolean stripeScale) {
		this.stripeScale = stripeScale;
	}

}

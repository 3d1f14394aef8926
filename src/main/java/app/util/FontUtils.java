/*
 * Applies regular and bold typefaces across view trees and colors toolbars from feature
 * configuration. Font work happens only when both typeface fields are set, as checked by
 * isFontLoaded; otherwise the getters return the platform defaults and applyFont does nothing.
 * applyFontTo walks a tree recursively through applyFontToChildren and sets each TextView's
 * typeface according to its current boldness. Toolbar coloring is independent of the fonts.
 */
package app.util;

import android.content.Context;
import android.graphics.PorterDuff;
import android.graphics.Typeface;
import android.graphics.drawable.Drawable;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewParent;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.appcompat.widget.AppCompatImageButton;
import androidx.appcompat.widget.AppCompatImageView;
import androidx.appcompat.widget.Toolbar;

import app.featureconfig.AppLog;
import app.featureconfig.FeatureConfig;
import app.ui.CachedFileImageView;

import de.teldatix.android.eyeguidecf.views.CircleImageView;
import de.teldatix.android.eyeguidemap.lib.graphic.TouchImageView;

public abstract class FontUtils
{
	private static Typeface regularTypeface;
	private static Typeface boldTypeface;

	public static void init(Context context)
	{
	}

	public static void applyFont(View v) {
		if (isFontLoaded()) {
			applyFontTo(v, regularTypeface, boldTypeface);
		}
	}

	public static Typeface getBoldTypeface() {
		if (isFontLoaded()) {
			return boldTypeface;
		}
		return Typeface.DEFAULT_BOLD;
	}
	public static Typeface getRegularTypeface() {
		if (isFontLoaded()) {
			return regularTypeface;
		}
		return Typeface.DEFAULT;
	}
	public static void styleToolbar(Toolbar toolbar) {
		if (toolbar != null && isFontLoaded()) {
			//hack to get title template
			CharSequence title = toolbar.getTitle();
			// The title is set to a known value so its TextView can be found among the toolbar's
			// children by text equality; the original title is restored afterwards.
			toolbar.setTitle("x");

			for (int j = 0; j < toolbar.getChildCount(); j++) {
				View v = toolbar.getChildAt(j);
				if (v instanceof TextView) {
					TextView childTextView = (TextView) v;
					if (childTextView.getText().equals(toolbar.getTitle())) {
						FontUtils.applyFont(childTextView);
					}
				}
			}
			toolbar.setTitle(title);
		}
		// Colors are applied only when a foreground color is configured; a value of 0 counts as
		// unset, for the background color too.
		if (toolbar != null && FeatureConfig.getNavBarFgColor()!=0) {
			if (FeatureConfig.getNavBarBgColor() !=0) {
				// The background goes on the toolbar's parent when that is a View, so the
				// container around the toolbar gets the color; otherwise it goes on the toolbar
				// itself.
				ViewParent parent = toolbar.getParent();
				if (parent instanceof View) {
					((View) parent).setBackgroundColor(FeatureConfig.getNavBarBgColor());
				} else {
					toolbar.setBackgroundColor(FeatureConfig.getNavBarBgColor());
				}
			}
			toolbar.setTitleTextColor(FeatureConfig.getNavBarFgColor());
			Drawable logo = toolbar.getOverflowIcon();
			if (logo != null) {
				// mutate gives this drawable its own state, so the tint does not spread to other
				// users of the same icon.
				logo.mutate().setColorFilter(FeatureConfig.getNavBarFgColor(), PorterDuff.Mode.SRC_IN);
			}

		}
	}
	public static boolean isFontLoaded() {
		return regularTypeface != null && boldTypeface != null;
	}
	public static void applyFontTo(View v, Typeface regularTypeface, Typeface boldTypeface) {
		// TextView is checked before ViewGroup, so a view that is both is treated as text and its
		// children are not visited.
		if (v instanceof TextView) {
			applyTextViewFont((TextView) v, regularTypeface, boldTypeface);
		}
		else if (v instanceof ViewGroup) {
			applyFontToChildren((ViewGroup) v, regularTypeface, boldTypeface);
		} else if (
			!(v instanceof AppCompatImageButton) &&
				!(v instanceof AppCompatImageView) &&
				!( v instanceof TouchImageView ) &&
				!( v instanceof CircleImageView ) &&
				!( v instanceof  CachedFileImageView ) &&
				!( v instanceof  ProgressBar) &&
				(v != null) &&
				!(v.getClass() == ImageView.class) &&
				!(v.getClass() == View.class)
			) {
			// Image views, progress bars, null, and plain View or ImageView instances are skipped
			// silently; any other unhandled class is only logged.
			AppLog.logInfo("class not handled in setFont: " + v.getClass().getCanonicalName()); //$NON-NLS-1$
		}
	}

	static private void applyTextViewFont(TextView textView, Typeface regularTypeface,
	                                      Typeface boldTypeface) {
		Typeface old = textView.getTypeface();
		// Boldness carries over: a bold typeface becomes the bold one, and anything else,
		// including no typeface, becomes the regular one.
		if (old != null) {
			if (old.isBold()) {
				textView.setTypeface(boldTypeface);
			}
			else {
				textView.setTypeface(regularTypeface);
			}
		} else {
			textView.setTypeface(regularTypeface);
		}

	}

	public static void applyFontToChildren(ViewGroup viewGroup, Typeface regularTypeface,
	                                       Typeface boldTypeface) {
		for (int i = 0; i < viewGroup.getChildCount(); i++) {
			applyFontTo(viewGroup.getChildAt(i), regularTypeface, boldTypeface);
		}
	}

	public static String getFontName()
	{
		return "";
	}

}

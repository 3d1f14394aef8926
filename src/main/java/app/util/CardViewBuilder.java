/*
 * Inflates a card row and fills its main image, badge, extra image and up to three text lines
 * through chained setters, each returning the builder. The root view is not attached to the
 * container, so the caller takes it from getRootView and adds it. Primary text and main image are
 * looked up at construction; the other views are looked up in the setter that uses them.
 */
package app.util;

import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import de.teldatix.android.eyeguidecf.EyeGuideCFApp;
import de.teldatix.android.eyeguidecf.R;

import java.io.File;

public class CardViewBuilder {
    View rootView;
    ImageView mainImage, extraImage;
    TextView primaryText, secondaryText, tertiaryText;

    LayoutInflater inflater;
    Resources resources;

    public CardViewBuilder(LayoutInflater inflater, ViewGroup container, Resources resources) {
        // Uses the default card layout without a badge.
        this(inflater, container, resources, false);
    }

    public CardViewBuilder(LayoutInflater inflater, ViewGroup container, Resources resources, Boolean showBadge) {
        this(R.layout.app_row_card_layout, inflater, container, resources, showBadge);
    }

    public CardViewBuilder(int layoutId, LayoutInflater inflater, ViewGroup container, Resources resources, Boolean showBadge) {
        this.inflater = inflater;
        this.resources = resources;
        // attachToRoot is false, so the container only supplies layout parameters.
        rootView = inflater.inflate(layoutId, container, false);

        // setup general views
        primaryText = rootView.findViewById(R.id.primaryText);
        mainImage = rootView.findViewById(R.id.mainImage);
        // The badge is only ever made visible here; with showBadge false it keeps its layout
        // visibility.
        if (showBadge) {
            View badgeImage = rootView.findViewById(R.id.badgeImage);
            badgeImage.setVisibility(View.VISIBLE);
        }
    }

    public View getRootView() {
        return rootView;
    }

    public ImageView getMainImage() {
        return mainImage;
    }

    public CardViewBuilder setImageResource(int resourceId) {
        mainImage = rootView.findViewById(R.id.mainImage);
        mainImage.setVisibility(View.VISIBLE);
        mainImage.setImageResource(resourceId);
        return this;
    }

    public CardViewBuilder setImageDrawable(Drawable drawable) {
        mainImage.setVisibility(View.VISIBLE);
        mainImage.setImageDrawable(drawable);
        // Clears any colour filter so the drawn image is not tinted.
        mainImage.setColorFilter(0);
        return this;
    }

    public CardViewBuilder setImageFile(File imageFile) {
        // With a null file, or a bitmap the image cache cannot supply, the current image stays as
        // it is.
        if (imageFile != null) {
            // try to use CachedImage
            Bitmap profileImage = EyeGuideCFApp.getInstance().getImageCache().getBitmap(imageFile);
            if (profileImage != null) {
                BitmapDrawable bitmapDrawable = new BitmapDrawable(this.resources, profileImage);
                setImageDrawable(bitmapDrawable);
            }
        }
        return this;
    }

    public CardViewBuilder setScaleType(ImageView.ScaleType scaleType) {
        mainImage.setScaleType(scaleType);
        return this;
    }

    public CardViewBuilder setExtraImage(Drawable drawable) {
        extraImage = rootView.findViewById(R.id.extraImage);
        // The card is clickable only while an extra image is shown.
        if (drawable != null) {
            extraImage.setVisibility(View.VISIBLE);
            extraImage.setImageDrawable(drawable);
            rootView.setClickable(true);
        } else {
            extraImage.setVisibility(View.GONE);
            rootView.setClickable(false);
        }
        return this;
    }

    public CardViewBuilder setTexts(String... texts) {
        secondaryText = rootView.findViewById(R.id.secondaryText);
        tertiaryText = rootView.findViewById(R.id.tertiaryText);
        // Cases fall through, so texts are filled from the last back to the first. For example,
        // setTexts("A", "", "C") sets tertiary to C and primary to A, and leaves secondary as it
        // was. Empty entries never hide a view, and zero or more than three texts change nothing.
        switch (texts.length) {
            case 3:
                if (!TextUtils.isEmpty(texts[2])) {
                    tertiaryText.setVisibility(View.VISIBLE);
                    tertiaryText.setText(texts[2]);
                }
                // fallthrough
            case 2:
                if (!TextUtils.isEmpty(texts[1])) {
                    secondaryText.setVisibility(View.VISIBLE);
                    secondaryText.setText(texts[1]);
                }
                // fallthrough
            case 1:
                if (!TextUtils.isEmpty(texts[0])) {
                    primaryText.setVisibility(View.VISIBLE);
                    primaryText.setText(texts[0]);
                }
            default:
                break;
        }
        return this;
    }
}

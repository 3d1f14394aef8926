/*
 * Binds a product list row: the product's cached image or, when no image file resolves, a
 * one-letter placeholder taken from the caption, plus a title and a combined subtitle line. bind
 * finds the image through the overridable getImageFile, so a subclass can change the lookup and
 * keep the row layout. loadImage calls resolveImageFile directly. The image is first loaded
 * synchronously at the view's current size, and the base class's async loader is started only when
 * that attempt reports failure.
 */
package app.list;

import android.graphics.Color;
import android.text.TextUtils;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import app.featureconfig.FeatureConfig;
import app.model.Item;
import app.product.ProductEntity;

import de.teldatix.android.eyeguidecf.FileStorage;
import de.teldatix.android.eyeguidecf.R;

import java.io.File;

/**
 * Avatar mit Icon, Titel und Untertitel
 */
public class AvatarRowHolder extends ActionItemHolder {

    private final ImageView imageView;
    private final TextView titleView;
    private final TextView subtitleView;
    private final View rootView;
    /**
     * Holds the placeholder initial, which is shown in place of imageView when no image file is
     * found.
     */
    private final TextView initialView;

    AvatarRowHolder(View v) {
        super(v, 0);
        imageView = v.findViewById(R.id.avatar_image);
        titleView = v.findViewById(R.id.avatar_title);
        subtitleView = v.findViewById(R.id.avatar_subtitle);
        initialView = v.findViewById(R.id.image_label);
        rootView = v;
    }

    /**
     * Takes the first entry of the pipe-separated image list and falls back to the product name
     * when the list is empty or its first entry is empty. For example, "a.png|b.png" yields
     * "a.png", while "|b.png" splits into an empty first entry and so uses the name.
     */
    public static File resolveImageFile(ProductEntity product) {
        String imageName = null;
        String imageNames = product.getImageNames();
        if (!TextUtils.isEmpty(imageNames)) {
            // The bar is escaped because split takes a regular expression, and an unescaped bar
            // would match the empty string.
            imageName = imageNames.split("\\|")[0];
        }

        if (TextUtils.isEmpty(imageName)) {
            imageName = product.getName();
        }
        return FileStorage.INSTANCE.getProductFile(imageName);
    }


    @Override
    protected void loadImage(Item item) {
        File folder = resolveImageFile((ProductEntity) item);
        // The target size is the view's current width and height, which Android reports as zero
        // before the first layout pass.
        ListItemUtils.loadScaledInto(folder, imageView, imageView.getWidth(), imageView.getHeight());
    }

    @Override
    public void bind(Item item) {
        this.item = (ProductEntity) item;
        final ProductEntity product = (ProductEntity) item;
        // Goes through getImageFile so that a subclass's lookup rule is used here.
        File imageFile = getImageFile(item);
        if (imageFile == null) {
            imageView.setVisibility(View.GONE);

            String initialString = product.getCaption();
            // The initial is set only when the placeholder feature is on and the caption is not
            // empty, which also keeps substring(0, 1) from running on an empty caption; a caption
            // of "Lens" shows "L".
            if (FeatureConfig.isLogoPlaceholderEnabled() && !TextUtils.isEmpty(initialString)) {
                initialView.setVisibility(View.VISIBLE);
                initialView.setText(product.getCaption().substring(0, 1));
            }
        } else {
            initialView.setVisibility(View.GONE);
            // A synchronous load is tried first, and the async loader is started with the same
            // file and size only when it returns false.
            boolean loaded = ListItemUtils.loadScaledInto(imageFile, imageView, imageView.getWidth(), imageView.getHeight());
            if (!loaded) {
                loadScaledImageAsync(imageFile, item, imageView.getWidth(), imageView.getHeight());
            }
        }

        // A product with flag 4 gets the holder's default colour on both the root and the image
        // view; any other product gets transparent, so the tint is reset on every bind.
        int bgColor = product.hasFlag(4) ? getDefaultColor() : Color.TRANSPARENT;
        rootView.setBackgroundColor(bgColor);
        imageView.setBackgroundColor(bgColor);

        if (!isTouchEnabled()) {
            bindMode();
        }
        titleView.setText(product.getTitle());
        String description = product.getDescription();
        // Subtitle and description are joined with " - " when both exist, so "Gold" and "Daily
        // lens" give "Gold - Daily lens". Either one alone is used as it is, and setTextOrHide
        // receives the empty or null description when both are missing.
        if (!TextUtils.isEmpty(product.getSubtitle())) {
            if (!TextUtils.isEmpty(description)) {
                description = product.getSubtitle() + " - " + description;
            } else {
                description = product.getSubtitle();
            }
        }
        ListItemUtils.setTextOrHide(description, subtitleView);
    }

    /**
     * Override point for the image lookup in bind; the default treats the item as a product.
     */
    protected File getImageFile(Item item) {
        return resolveImageFile((ProductEntity) item);
    }

}

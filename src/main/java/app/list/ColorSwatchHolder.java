/*
 * Binds a theme row that shows either the theme's logo file or an oval colour swatch built from
 * the theme colours, next to the theme title. The swatch is used only when no logo file resolves.
 * One colour becomes a filled oval and two or more become a left-to-right gradient; with no
 * colours, both the swatch and the image view are hidden. When touch is not enabled, the mode
 * image becomes a clickable favourite toggle for themes that have lectures while theme favourites
 * are enabled, and a non-clickable arrow otherwise.
 */
package app.list;

import android.graphics.drawable.GradientDrawable;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import app.entity.Theme;
import app.featureconfig.FeatureConfig;
import app.model.Item;

import de.teldatix.android.eyeguidecf.FileStorage;
import de.teldatix.android.eyeguidecf.R;

import java.io.File;

/**
 * Farbfelder mit einem oder mehreren Farbtönen und optionalem Logo
 */
public final class ColorSwatchHolder extends ActionItemHolder {

    final ImageView imageView;
    final ImageView swatchView;
    final TextView labelView;

    public ColorSwatchHolder(View view) {
        super(view, 2);
        imageView = view.findViewById(R.id.image_left);
        swatchView = view.findViewById(R.id.swatch);
        labelView = view.findViewById(R.id.label);

    }

    /**
     * The lookup depends only on the theme's logo name, so whether bind takes the swatch branch
     * depends on what FileStorage returns for that name.
     */
    private File resolveImageFile(Theme theme) {
        String filename = theme.getLogo();
        return FileStorage.INSTANCE.getThemeFile(filename);
    }

    @Override
    protected void loadImage(Item item) {
        Theme theme = (Theme) item;
        File imageFile = resolveImageFile(theme);
        ListItemUtils.loadFileInto(imageFile, imageView);
    }

    @Override
    public void bind(final Item item) {
        Theme theme = (Theme) item;
        this.item = theme;
        File imageFile = resolveImageFile(theme);
        if (imageFile == null) {
            int[] colors = theme.getColors();
            GradientDrawable gradient = null;
            // The number of colours picks the drawable: null or empty leaves gradient null, one
            // colour is set as a solid fill, and more colours give a horizontal blend in array
            // order.
            if (colors != null) {
                if (colors.length == 1) {
                    gradient = new GradientDrawable();
                    gradient.setColor(colors[0]);
                } else if (colors.length > 1) {
                    gradient = new GradientDrawable(GradientDrawable.Orientation.LEFT_RIGHT, colors);
                }
            }

            // The image view is hidden in both no-file branches; only the swatch's visibility
            // differs between them.
            if (gradient != null) {
                gradient.setShape(GradientDrawable.OVAL);
                swatchView.setImageDrawable(gradient);
                swatchView.setVisibility(View.VISIBLE);
                swatchView.setScaleType(ImageView.ScaleType.CENTER);
                imageView.setVisibility(View.GONE);
            } else {
                swatchView.setVisibility(View.GONE);
                imageView.setVisibility(View.GONE);
            }
        } else {
            swatchView.setVisibility(View.GONE);
            // A synchronous load is tried first, and the async loader runs only when it reports
            // failure.
            boolean loaded = ListItemUtils.loadFileInto(imageFile, imageView);
            if (!loaded) {
                loadImageAsync(imageFile, theme);
            }
        }
        labelView.setText(theme.getTitleText());
        if (!isTouchEnabled()) {
            // In the favourite case the holder sets favorite to true, passes it to showIcon and
            // registers itself as the click listener, so taps go to its own onClick.
            if (theme.hasLectures() && FeatureConfig.isThemeFavoritesEnabled()) {
                this.favorite = true;
                ListItemUtils.showIcon(getModeImage(), this.item, this.favorite);
                getModeImage().setOnClickListener(this);
                getModeImage().setClickable(true);
            } else {
                // Clearing the listener and clickability keeps a view recycled from a favourite
                // row from staying clickable.
                getModeImage().setImageResource(R.drawable.arrow_right);
                getModeImage().setOnClickListener(null);
                getModeImage().setClickable(false);
            }
        }
    }


}

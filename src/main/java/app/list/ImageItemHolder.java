/*
 * Binds an ImageEntity into a row that shows a bitmap taken synchronously from the image cache by
 * URL, plus its title. No asynchronous loading is started, so loadImage has nothing to do.
 */
package app.list;

import android.graphics.Bitmap;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import de.teldatix.android.eyeguidecf.EyeGuideCFApp;
import de.teldatix.android.eyeguidecf.R;

import app.image.ImageEntity;
import app.model.Item;

/**
 * List item showing a cached image with a title.
 */
public class ImageItemHolder extends ActionItemHolder {

    private final ImageView image;
    private final TextView title;
    private final TextView subtitle;

    private final LinearLayout container;

    private final View root;


    /**
     * Package-private, so only classes in this package can create it.
     */
    ImageItemHolder(View itemView) {
        super(itemView, 15);
        image = (ImageView) itemView.findViewById(R.id.static_ui_element_listitem_image_image);
        title = (TextView) itemView.findViewById(R.id.static_ui_element_listitem_image_title);
        subtitle = (TextView) itemView.findViewById(R.id.static_ui_element_listitem_image_subtitle);

        container = (LinearLayout) itemView.findViewById(R.id.static_ui_element_bottom_background);
        root = itemView;
    }

    @Override
    protected void loadImage(Item item) {
        //nothing
    }

    @Override
    public void bind(Item item) {
        final ImageEntity imageItem = (ImageEntity) item;
        // A bitmap that is not already cached leaves the image hidden for this bind.
        Bitmap bitmap = EyeGuideCFApp.getInstance().getImageCache().lookupBitmap(imageItem.getImageUrl());

        if (bitmap == null) {
            //Use default image > Gone
            image.setVisibility(View.GONE);
        } else {
            image.setImageBitmap(bitmap);
            // Made visible again because a recycled row may have hidden it for an earlier item.
            image.setVisibility(View.VISIBLE);
        }

        title.setText(imageItem.getTitle());

        // The bottom background container is hidden on every bind.
        container.setVisibility(View.GONE);

    }

}

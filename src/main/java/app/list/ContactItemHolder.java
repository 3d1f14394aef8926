/*
 * Binds a Group item into a contact row: an optional image resolved to a local file, a title, a
 * subtitle hidden when empty, and the inherited mode image. Row padding changes with whether an
 * image file exists. Images missing from the cache are loaded asynchronously and drawn through
 * loadImage.
 */
package app.list;

import android.content.res.Resources;
import android.graphics.Color;
import android.util.TypedValue;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import de.teldatix.android.eyeguidecf.FileStorage;
import de.teldatix.android.eyeguidecf.R;

import app.model.Item;
import app.help.ViewFinder;
import app.group.Group;

import java.io.File;

/**
 * ViewHolder for contact items.
 */
public final class ContactItemHolder extends ActionItemHolder {

    final ImageView icon;
    final TextView title;
    final TextView subtitle;
    final View container;

    private final View root;
    private final int paddingLarge;
    private final int paddingSmall;

    public ContactItemHolder(View itemView) {
        super(itemView, 0);
        // Reset so the highlight color is read from the configuration on first use.
        defaultColor = null;

        icon = ViewFinder.findImageView(itemView, R.id.static_ui_element_listitem_contact_image);
        title = ViewFinder.findTextView(itemView, R.id.static_ui_element_listitem_contact_title);
        subtitle = ViewFinder.findTextView(itemView, R.id.static_ui_element_listitem_contact_subtitle);
        container = ViewFinder.findLinearLayout(itemView, R.id.layout);
        root = itemView;

        Resources r = itemView.getResources();
        // Converted from 10dp and 5dp; at density 2.0 these are 20px and 10px.
        paddingLarge = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 10f, r.getDisplayMetrics());
        paddingSmall = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 5f, r.getDisplayMetrics());
    }

    /**
     * Returns null when storage has no local file for the item's image URI, and bind then hides
     * the image.
     */
    public static File resolveFile(Group item) {
        final String mediaUri = item.getImageUri();
        return FileStorage.INSTANCE.getLicenseFile(mediaUri);
    }

    @Override
    protected void loadImage(Item item) {
        ListItemUtils.loadFileInto(resolveFile((Group) item), this.icon);
    }

    @Override
    public void bind(Item item) {
        final Group contact = (Group) item;
        this.item = contact;
        final ImageView imageView = this.icon;

        final File localPath = resolveFile(contact);
        if (localPath == null) {
            // show no image view
            imageView.setVisibility(View.GONE);
            // change padding to large size
            container.setPadding(paddingLarge, 2, paddingLarge, 2);
        } else {
            // change padding to small size
            container.setPadding(paddingSmall, 2, paddingLarge, 2);
            // load image
            boolean loaded = ListItemUtils.loadFileInto(localPath, imageView);
            // A cache miss hides the image for now; the async load later calls loadImage, which
            // redraws it if this holder is still bound to the same item.
            if (!loaded) {
                loadImageAsync(localPath, item);
            }
        }

        // Runs after the factory's expanded/pinned coloring, so contact rows always end up
        // transparent.
        root.setBackgroundColor(Color.TRANSPARENT);
        if (!isTouchEnabled()) {
            bindMode();
        }

        this.title.setText(contact.getTitle());
        ListItemUtils.setTextOrHide(contact.getSubtitle(), this.subtitle);
    }

}

/*
 * Binds a Person into a row with a circular avatar, a name, a job-and-organization subtitle and
 * the inherited mode image. Persons looked up from the address book use their in-memory photo and
 * an add-contact icon. Others use a local image file, loaded asynchronously on a cache miss, and
 * the regular flag icon from bindMode.
 */
package app.list;

import android.graphics.Bitmap;
import android.text.TextUtils;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import de.teldatix.android.eyeguidecf.FileStorage;
import de.teldatix.android.eyeguidecf.R;
import de.teldatix.android.eyeguidecf.views.CircleImageView;

import contacts.LookupPerson;
import contacts.Person;
import app.featureconfig.FeatureConfig;
import app.help.ViewFinder;
import app.model.Item;

import java.io.File;

/**
 * View holder for person items, including persons looked up from the address
 * book.
 * <ul>
 * <li>AvatarView - <tt>avatar</tt></li>
 * <li>Title Label - <tt>title</tt></li>
 * <li>Description Label - <tt>subtitle</tt></li>
 * </ul>
 */
public final class MediaItemHolder extends ActionItemHolder {

    final TextView title;
    final TextView subtitle;
    final CircleImageView avatar;

    public MediaItemHolder(View itemView) {
        super(itemView, 9);
        title = ViewFinder.findTextView(itemView, R.id.contact_name);
        subtitle = ViewFinder.findTextView(itemView, R.id.contact_description);
        avatar = ViewFinder.findCircleImageView(itemView, R.id.contact_icon);
    }

    @Override
    protected void loadImage(Item item) {
        ListItemUtils.loadFileInto(resolveFile((Person) item), this.avatar);
    }

    @Override
    public void bind(Item item) {
        final Person person = (Person) item;
        this.item = person;
        final ImageView imageView = this.avatar;
        final File localPath = resolveFile(person);
        // Circular cropping and visibility are reset on each bind because the view may be recycled
        // from a row that showed the placeholder.
        avatar.setDisableCircularTransformation(false);
        boolean lookUpPerson = (item instanceof LookupPerson);
        this.avatar.setVisibility(View.VISIBLE);

        if (lookUpPerson) {
            Bitmap photo = ((LookupPerson) item).getPhoto();
            if (photo != null) {
                this.avatar.setImageBitmap(photo);
            } else {
                // The placeholder is drawn uncropped; cropping is switched off wherever no real
                // photo is available.
                avatar.setDisableCircularTransformation(true);
                this.avatar.setImageResource(R.drawable.no_person_icon);
            }
        } else if (localPath == null) {
            avatar.setDisableCircularTransformation(true);
            // Use default image
            this.avatar.setImageResource(R.drawable.no_person_icon);
        } else {
            boolean loaded = ListItemUtils.loadFileInto(localPath, imageView);
            if (!loaded) {
                loadImageAsync(localPath, person);
            }
        }

        // In touch mode the handle icon from enableTouch is kept.
        if (!isTouchEnabled()) {
            if (lookUpPerson) {
                this.getModeImage().setImageResource(R.drawable.ic_addcontact);
            } else {
                bindMode();
            }
        }

        this.title.setText(person.getDisplayName());
        // For job Lead and organization Sales the subtitle reads Lead - Sales. With no job title
        // it is the organization alone, and if both are empty the subtitle view is hidden.
        String textSubtitle = person.getJobTitle();
        if (!TextUtils.isEmpty(textSubtitle)) {
            if (!TextUtils.isEmpty(person.getOrganization())) {
                textSubtitle += " - " + person.getOrganization();
            }
        } else {
            textSubtitle = person.getOrganization();
        }

        ListItemUtils.setTextOrHide(textSubtitle, this.subtitle);
    }

    /**
     * The logo and its click toggling appear only when person favorites are enabled in the feature
     * configuration; otherwise bindMode falls back to the empty flag or hides the image.
     */
    @Override
    protected boolean shouldShowLogo() {
        return FeatureConfig.isPersonFavoritesEnabled();
    }

    File resolveFile(Person item) {
        return FileStorage.INSTANCE.getPersonFile(item.getImage());
    }
}

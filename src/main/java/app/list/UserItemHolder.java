/*
 * Binds a Job into a user row with a role line, a company headline and the inherited mode image.
 * The avatar comes from a local file, or the first letter of the first name is shown when there is
 * no file. Cache misses load the avatar asynchronously. The row background is reset to transparent
 * before bindMode runs.
 */
package app.list;

import android.graphics.Color;
import android.text.TextUtils;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import de.teldatix.android.eyeguidecf.FileStorage;
import de.teldatix.android.eyeguidecf.R;

import app.company.Company;
import app.featureconfig.FeatureConfig;
import app.model.Item;
import app.job.Job;

import java.io.File;

/**
 * View-Holder handler for user items.
 * Contains features:
 * <ul>
 * <li>Avatar</li>
 * <li>Role</li>
 * <li>Company</li>
 * </ul>
 */
public final class UserItemHolder extends ActionItemHolder {

    private final TextView name;
    private final TextView info;
    private final TextView detail;
    private final ImageView avatar;
    private final View root;

    UserItemHolder(View itemView) {
        super(itemView, 0);
        // Reset so the highlight color is read again from the configuration on first use.
        defaultColor = null;

        avatar = (ImageView) itemView.findViewById(R.id.userlist_item_avatar);
        name = (TextView) itemView.findViewById(R.id.userlist_item_name);
        detail = (TextView) itemView.findViewById(R.id.userlist_item_role);
        info = (TextView) itemView.findViewById(R.id.userlist_item_info);
        root = itemView;
    }

    private static File resolveFile(Job item) {
        final String mediaUri = item.getImageUri();
        return FileStorage.INSTANCE.getJobFile(mediaUri);
    }

    @Override
    protected void loadImage(Item item) {
        ListItemUtils.loadFileInto(resolveFile((Job) item), this.avatar);
    }

    @Override
    public void bind(Item item) {
        final Job job = (Job) item;
        this.item = job;
        final ImageView imageView = avatar;

        final File localPath = resolveFile(job);
        if (localPath == null) {
            imageView.setVisibility(View.GONE);
        	// show the first letter of the name instead
        	String firstName = job.getFirstName();
        	// The initial is shown only when the initials feature is on and a first name exists;
        	// with first name Anna the view shows A.
        	if (FeatureConfig.isInitialsEnabled() && !TextUtils.isEmpty(firstName)) {
        		name.setVisibility(View.VISIBLE);
        		name.setText(job.getFirstName().substring(0, 1));
        	}
        } else {
        	// With an avatar file the initial view is hidden and the image's visibility is set by
        	// loadFileInto.
        	name.setVisibility(View.GONE);
            boolean loaded = ListItemUtils.loadFileInto(localPath, imageView);
            if (!loaded) {
                loadImageAsync(localPath, item);
            }
        }

        root.setBackgroundColor(Color.TRANSPARENT);
        if (!isTouchEnabled()) {
            bindMode();
        }
        detail.setText(job.getRole());
        Company company = job.getCompany();
        // No company gives an empty headline, which hides the info view. An empty description
        // shows the company name alone, otherwise the text is name - description.
        String headline = "";
        if (company != null) {
        	String description = company.getDescription();
        	headline = TextUtils.isEmpty(description) ? company.getName() : (company.getName() + " - " + description);
        }
        ListItemUtils.setTextOrHide(headline, info);
    }

}

/*
 * Binds a Contact into a matchmaking row: name, role status, job-and-organization subtitle, an
 * avatar loaded by Glide and a profile-completeness bar. The mode image shows match state instead
 * of the flag when a match exists or is pending. The background comes from getBackgroundColor,
 * which subclasses can override, and the bound contact is kept in person so that method can read
 * it. Hidden contacts are drawn faded.
 */
package app.list;

import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.text.TextUtils;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.bumptech.glide.Glide;

import de.teldatix.android.eyeguidecf.R;
import de.teldatix.android.eyeguidecf.views.CircleImageView;

import app.featureconfig.AppLog;
import app.help.ViewFinder;
import app.contacts.Contact;
import app.model.Item;
import com.bumptech.glide.load.DataSource;
import com.bumptech.glide.load.engine.GlideException;
import com.bumptech.glide.request.RequestListener;
import com.bumptech.glide.request.RequestOptions;
import com.bumptech.glide.request.target.Target;

/**
 * List item for matchmaking contacts with avatar, status and profile
 * completeness.
 */
public class PersonItemHolder extends ActionItemHolder {

    private final TextView titleView;

    private final TextView nameView;

    private final CircleImageView avatar;

    private final LinearLayout weightContainer;

    private final TextView statusView;

    /**
     * Null until the first bind, and getBackgroundColor needs it set.
     */
    protected Contact person;

    public PersonItemHolder(View itemView) {
        this(itemView, 14);
    }

    /**
     * Lets subclasses pass their own view type while sharing the view lookups.
     */
    protected PersonItemHolder(View itemView, final int type) {
        super(itemView, type);
        titleView = ViewFinder.findTextView(itemView, R.id.contact_name);
        nameView = ViewFinder.findTextView(itemView, R.id.contact_description);
        avatar = ViewFinder.findCircleImageView(itemView, R.id.contact_icon);
        weightContainer = (LinearLayout) itemView.findViewById(R.id.contact_matching_weight_container);
        statusView = (TextView) itemView.findViewById(R.id.contact_description_user_status);
        person = null;
    }

    @Override
    protected void loadImage(Item item) {
        /* No file support */
    }

    @Override
    public void bind(Item item) {
        final Contact person = (Contact) item;
        this.person = person;
        this.item = person;
        if (!isTouchEnabled()) {
            // A matched contact shows the accepted icon and a pending request the pending icon.
            // Either way the image is not clickable, so a tap cannot change the flag. Only other
            // contacts get the regular flag handling.
            if (person.isMatchedWithLink() || person.isMatchRequestPending()) {
                getModeImage().setImageResource(
                        (person.isMatchedWithLink() ? R.drawable.ic_match_accepted : R.drawable.ic_match_pending));
                getModeImage().setOnClickListener(null);
                getModeImage().setClickable(false);
                getModeImage().setVisibility(View.VISIBLE);
            } else {
                bindMode();
            }
        }

        titleView.setText(person.getDisplayName());
        // Hidden contacts have title and avatar at 30% opacity; the value is set on every bind so
        // a recycled row returns to full opacity.
        float alpha = person.isHidden() ? 0.3f : 1.0f;
        titleView.setAlpha(alpha);
        avatar.setAlpha(alpha);
        avatar.setDisableCircularTransformation(true);
        String roleName = person.getRoleName();
        if (TextUtils.isEmpty(roleName)) {
            statusView.setVisibility(View.GONE);
        } else {
            statusView.setVisibility(View.VISIBLE);
            statusView.setText(roleName);
        }
        if (person.isProfileComplete()) {
            LinearLayout filled = (LinearLayout) itemView.findViewById(R.id.colored);
            LinearLayout empty = (LinearLayout) itemView.findViewById(R.id.not_colored);
            TextView percentageText = (TextView) itemView.findViewById(R.id.contact_description_percentage);

            // The bar splits a container by weight: completeness 70 gives the filled part weight
            // 70, the empty part 30, and the label 70%. The 100 is a raw pixel height.
            LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(0, 100);
            params.weight = person.getProfileCompleteness();
            filled.setLayoutParams(params);

            LinearLayout.LayoutParams params2 = new LinearLayout.LayoutParams(0, 100);
            params2.weight = 100 - person.getProfileCompleteness();
            empty.setLayoutParams(params2);


            percentageText.setText(person.getProfileCompleteness() + "%");
            weightContainer.setVisibility(View.VISIBLE);
        } else {
            weightContainer.setVisibility(View.GONE);
        }

        // Cropping stays off while the placeholder shows and is turned on in onImageLoaded once a
        // real image arrives. Both callbacks return false so Glide still sets the resource or
        // placeholder itself.
        Glide.with(avatar).load(person.getAvatar())
                .apply(new RequestOptions().placeholder(R.drawable.no_person_icon))
                .listener(new RequestListener() {
                    @Override
                    public boolean onResourceReady(Object resource, Object model,
                                                   Target target, DataSource dataSource, boolean isFirstResource) {
                        return onImageLoaded((Drawable) resource, model, target, dataSource, isFirstResource);
                    }

                    @Override
                    public boolean onLoadFailed(GlideException e, Object model, Target target, boolean isFirstResource) {
                        // Failures with a null model are not logged, and the placeholder stays in
                        // place either way.
                        if (model != null) {
                            String message = "";
                            if (e != null) {
                                e.printStackTrace();
                                message = e.getMessage();
                            }
                            AppLog.logInfo("Glide onLoadFailed in MatchMakingPersonItem " + message);
                        }
                        return false;
                    }

                    public boolean onImageLoaded(Drawable resource, Object model,
                                                 Target target, DataSource dataSource, boolean isFirstResource) {
                        avatar.setDisableCircularTransformation(false);
                        return false;
                    }
                }).into(avatar);

        String textSubtitle = person.getJobTitle();
        if (!TextUtils.isEmpty(textSubtitle)) {
            if (!TextUtils.isEmpty(person.getOrganization())) {
                textSubtitle += " - " + person.getOrganization();
            }
        } else {
            textSubtitle = person.getOrganization();
        }

        // Set after the factory's expanded/pinned coloring, so this choice wins.
        itemView.setBackgroundColor(getBackgroundColor());
        ListItemUtils.setTextOrHide(textSubtitle, nameView);
    }

    protected int getBackgroundColor() {
        // Highlight color for confirmed, linked or pending matches, transparent otherwise.
        return (person.matchConfirmed || person.isMatchedWithLink()
                || person.isMatchRequestPending() ? getDefaultColor() : Color.TRANSPARENT);
    }

}

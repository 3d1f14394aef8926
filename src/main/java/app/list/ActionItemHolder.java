/*
 * Base for list rows that carry a mode image, an ImageView that either shows the item's flag icon
 * and toggles it on tap, or acts as a touch handle that forwards presses to a TouchListener.
 * Subclasses assign item in bind and then call bindMode unless touch mode is on. bindMode picks
 * the icon from the item's flag position and the favorites setting. enableTouch and disableTouch
 * switch between the two modes, and onClick saves a new position through SyncManager and redraws
 * the icon from it.
 */
package app.list;

import android.content.res.Resources;
import android.util.TypedValue;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ImageView;

import de.teldatix.android.eyeguidecf.EyeGuideCFApp;
import de.teldatix.android.eyeguidecf.R;

import app.model.FlaggedEntity;
import app.oauth.SyncManager;
import app.touch.TouchListener;

/**
 * Base view-holder for items with a mode image, which shows either the flag
 * icon of the item or a touch handle.
 */
public abstract class ActionItemHolder extends BaseItemHolder implements View.OnClickListener {

    /**
     * Optional: null when the layout has no view with the mode-image id, while a view with that id
     * that is not an ImageView makes construction fail.
     */
    final protected ImageView modeImage;
    private boolean touchEnabled;
    private TouchListener touchedItem;
    /**
     * Pixel sizes converted from 10, 5 and 2 dp using the display density and truncated by the int
     * cast; at density 2.0, 10dp gives 20px.
     */
    final int sizeLarge;
    final int sizeSmall;
    final int sizeMedium;
    protected FlaggedEntity item;

    protected boolean favorite;

    protected ActionItemHolder(View itemView, int type) {
        super(itemView, type);
        View temp = itemView.findViewById(R.id.static_ui_element_listitem_mode_image);

        if (temp != null) {
            if (!(temp instanceof ImageView)) {
                throw new RuntimeException("static_ui_element_listitem_mode_image must be an image view");
            }

            modeImage = (ImageView) temp;
        } else {
            modeImage = null;
        }

        touchedItem = null;

        Resources r = itemView.getResources();
        sizeLarge = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 10f, r.getDisplayMetrics());
        sizeMedium = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 5f, r.getDisplayMetrics());
        sizeSmall = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 2f, r.getDisplayMetrics());
    }

    /**
     * Returns false without changes when there is no mode image or touch is already on, so a
     * repeated call does not stack listeners. Clicks are removed first so a tap on the handle
     * cannot also save a flag position.
     */
    public boolean enableTouch(final TouchListener listener) {
        if (modeImage == null || touchEnabled) {
            return false;
        }
        touchedItem = listener;
        modeImage.setVisibility(View.VISIBLE);
        modeImage.setImageResource(R.drawable.flagicon_touch);
        modeImage.setOnClickListener(null);
        modeImage.setClickable(false);
        modeImage.setOnTouchListener(new View.OnTouchListener() {

            @Override
            public boolean onTouch(View v, MotionEvent event) {
                // Only the initial press is forwarded, with the whole row as the view; returning
                // false leaves the event unconsumed for other handlers.
                if (event.getAction() == MotionEvent.ACTION_DOWN) {
                    listener.onTouch(getItemView(), event);
                }

                return false;
            }
        });
        this.touchEnabled = true;
        return true;
    }

    /**
     * Only removes the touch listener; the handle icon remains until the next bind, where
     * subclasses call bindMode again because isTouchEnabled is now false.
     */
    public boolean disableTouch() {
        this.touchEnabled = false;
        if (modeImage != null) {
            modeImage.setOnTouchListener(null);
        }
        return false;
    }

    /**
     * Should the logo be clickable and shown.
     */
    protected boolean shouldShowLogo() {
        return true;
    }

    /**
     * Favorites are enabled based on the feature flag {@code favoritesInListEnabled}.
     */
    boolean isFavoritesEnabled() {
        return EyeGuideCFApp.getInstance().getWebToursConfigPlist().getBoolean("favoritesInListEnabled", false);
    }

    protected final ImageView getModeImage() {
        return modeImage;
    }

    protected final boolean isTouchEnabled() {
        return touchEnabled;
    }

    /**
     * Shows the icon matching the given flag position.
     */
    protected void setModeImageForType(FlaggedEntity entity, final Integer position) {
        int resource = ListItemUtils.iconResource(entity, position, favorite);
        getModeImage().setImageResource(resource);
    }

    protected void setClickEnabled(boolean clickable) {
        if (clickable) {
            getModeImage().setOnClickListener(this);
            getModeImage().setClickable(true);
        } else {
            getModeImage().setOnClickListener(null);
            getModeImage().setClickable(false);
        }
    }

    @Override
    public void onClick(View v) {
        // Reacts only to taps on the mode image for visible items, and item must already be set by
        // bind. The position returned by saveAppointment picks the new icon, using the favorite
        // value computed in the last bindMode.
        if (v.equals(getModeImage()) && item.isVisible()) {
            final Integer newPosition = SyncManager.getInstance().saveAppointment(item);
            setModeImageForType(this.item, newPosition);
        }
    }

    protected void bindMode() {
        // Computed first because showIcon here and setModeImageForType in onClick both use it to
        // decide the fallback icon.
        favorite = isFavoritesEnabled() && item.isVisible();

        boolean logoShowable = shouldShowLogo() && item.isVisible();
        if (logoShowable) {
            ListItemUtils.showIcon(getModeImage(), this.item, favorite);
            setClickEnabled(true);
        } else {
            if (item.isSyncable()) {
                getModeImage().setImageResource(R.drawable.flagicon_empty);
                setClickEnabled(false);
                getModeImage().setVisibility(View.VISIBLE);
            } else {
                getModeImage().setVisibility(View.GONE);
            }
        }
    }
}

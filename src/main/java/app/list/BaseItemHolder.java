package app.list;

import app.util.PropertyListMap;

import android.view.View;

import de.teldatix.android.eyeguidecf.EyeGuideCFApp;

import app.featureconfig.FeatureConfig;
import app.model.Item;

import java.io.File;

/**
 * Common Holder properties shared between different types.
 */
public abstract class BaseItemHolder {

    /**
     * Null means the config has not been read yet.
     */
    private Boolean logoEnabledCache = null;

    /**
     * Last item whose async image was requested; completion is matched against it by identity.
     */
    Item pendingImageItem = null;

    final protected View itemView;

    protected Integer defaultColor = null;

    protected int itemType;

    protected BaseItemHolder(View view, final int type) {
        itemView = view;
        itemType = type;
    }

    public final View getItemView() {
        return itemView;
    }

    /**
     * Returns the configured highlight color; it is read once and cached.
     */
    protected int getDefaultColor() {
        // Read once per holder; a subclass leaving it null makes the first call read the config.
        if (defaultColor == null) {
            defaultColor = FeatureConfig.getHighlightColor();
        }
        return defaultColor;
    }

    protected final boolean isLogoInListEnabled() {
        // A missing config caches false, so a config that appears later is not picked up by this
        // holder. A non-Boolean value fails the cast.
        if (null == logoEnabledCache) {
            logoEnabledCache = false;
            PropertyListMap config = EyeGuideCFApp.getInstance().getWebToursConfigPlist();
            if (config != null) {
                logoEnabledCache = (Boolean) config.getValueOr("logoInListEnabled", false);
            }
        }
        return logoEnabledCache;
    }

    /**
     * Loads the given file asynchronously into the image cache. Upon completion,
     * {@link #loadImage(Item)} is called with the {@code item}.
     */
    protected final void loadImageAsync(File localPath, Item item) {
        // Recorded before the load starts, so the completion check can compare against it.
        pendingImageItem = item;
        EyeGuideCFApp.getInstance().getImageCache().loadAsync(localPath, new ItemRefresher(this, item));
    }

    /**
     * Load an already scaled image .
     */
    protected final void loadScaledImageAsync(File localPath, Item item, int width, int height) {
        // Same pending-item rule as loadImageAsync, for an image scaled to width by height.
        pendingImageItem = item;
        EyeGuideCFApp.getInstance().getImageCache().loadScaledAsync(localPath, new ItemRefresher(this,
                item), width, height);
    }

    /**
     * Typically subclasses override this method to allow the loading of an image after construction (also known as lazy loading).
     *
     * @see #loadImageAsync(File, Item).
     */
    protected abstract void loadImage(Item item);

    /**
     * Binds the given model item to the views wrapped by this view holder.
     */
    public abstract void bind(Item item);

    /**
     * Calls {@link BaseItemHolder#loadImage(Item)} of the holder for the item.
     */
    private final class ItemRefresher implements Runnable {

        final Item item;
        final BaseItemHolder holder;

        public ItemRefresher(BaseItemHolder holder, Item item) {
            this.item = item;
            this.holder = holder;
        }

        @Override
        public void run() {
            // A holder rebound to another item in the meantime skips the stale result.
            if (holder.pendingImageItem == item) {
                holder.loadImage(item);
            }
        }
    }

}

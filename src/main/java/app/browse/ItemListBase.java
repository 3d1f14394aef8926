package app.browse;

import android.net.Uri;

import app.entity.Theme;
import app.featureconfig.FeatureConfig;
import app.sorting.LoadFlag;

/**
 * A page of the items of a theme: its title, splash and banner come from the theme. When the page searches in the
 * themes itself ({@link #useCustomAlphaFilter}), the loader filters by the typed text.
 */
public abstract class ItemListBase extends BaseListFragment {

    protected final Theme item;
    protected final String[] ids;
    protected boolean useCustomAlphaFilter;

    protected ItemListBase(Theme item, Uri uri, ViewCallback callback) {
        this(item, null, uri, callback, FeatureConfig.DEFAULT_SORT_ORDER);
    }

    /**
     * @param ids the ids of the items to list instead of those of the theme, or null
     */
    protected ItemListBase(Theme item, String[] ids, Uri uri, ViewCallback callback, LoadFlag sortMode) {
        super(uri, callback, sortMode);
        this.item = item;
        this.ids = ids;
    }

    public Theme getItem() {
        return item;
    }

    @Override
    public String getTitle() {
        return item != null ? item.getTitleText() : null;
    }

    @Override
    public String getHeader() {
        return item != null ? item.getSplashId() : null;
    }

    @Override
    public String getFooter() {
        return item != null ? item.getBannerId() : null;
    }

    @Override
    public String getSearchHint() {
        return uri.getQueryParameter("searchPlaceholder");
    }

    @Override
    protected boolean supportsAlphaFilter() {
        return useCustomAlphaFilter;
    }
}

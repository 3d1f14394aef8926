/*
 * Shows the vehicles and themes found under one theme, combining a theme query with a vehicle
 * source in a single ItemsLoader. The theme query is added first in the default sort order. The
 * vehicle source follows, in the chosen sort order, and comes either from the theme's vehicle
 * table or from the active filter. Tapping an entry opens a poll uri for a vehicle or a pages uri
 * for a theme.
 */
package app.browse;

import android.net.Uri;
import android.text.TextUtils;

import app.featureconfig.FeatureConfig;
import app.filter.FilterState;
import app.util.AppUris;
import app.model.Item;
import app.sorting.LoadFlag;
import app.entity.Theme;
import app.entity.ThemeQuery;
import app.vehicle.Vehicle;
import app.vehicle.VehicleThemeTable;

import java.util.List;

class ItemSearchPage extends ThemeSearchLoader {
    public ItemSearchPage(Theme theme, Uri uri, ViewCallback cb) {
        super(theme, uri, cb);
    }

    @Override
    public Class getItemClass() {
        return Vehicle.class;
    }

    @Override
    protected ItemsLoader loadData(FilterState filter, LoadFlag sortOrder, String query) throws Exception {
        ThemeQuery themeQuery;
        // Uses the inherited useCustomAlphaFilter and item fields. With the custom alpha filter on
        // and search text present, the text is searched under the theme resolved by
        // ThemeQuery.resolveRoot. Otherwise the query is built from this theme's id alone.
        if (useCustomAlphaFilter && !TextUtils.isEmpty(query)) {
            Theme themeIds = ThemeQuery.resolveRoot(this.item);
            themeQuery = new ThemeQuery(Vehicle.class, query, themeIds);
        } else {
            themeQuery = new ThemeQuery(item.getId(), Vehicle.class);
        }

        // The theme query is added before the vehicle source, always in the default sort order,
        // whatever sortOrder says.
        ItemsLoader loader = new ItemsLoader(true).addFilteredSource(themeQuery, FeatureConfig.DEFAULT_SORT_ORDER, false);

        // With no filter, the vehicles tied to this theme's id are listed. With a filter, its
        // vehicle source is used instead.
        if (FilterState.isEmptyFilter(filter)) {
            loader.addSource(new VehicleThemeTable(item.getId()), sortOrder, true, this);
        } else {
            loader.addSource(filter.getSource(Vehicle.class), sortOrder, true, this);
        }
        return loader;
    }

    @Override
    public Uri getItemUri(Item item) {
        if (item instanceof Vehicle) {
            return AppUris.pollUri(item.getId());
        } else if (item instanceof Theme) {
            Theme theme = (Theme) item;
            // A theme opens a pages uri made from its id and its title text.
            return AppUris.pagesUri(theme.getId(), theme.getTitleText());
        }
        return null;
    }
}

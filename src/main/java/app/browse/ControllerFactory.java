/*
 * Maps a page URI to the Page that shows it, dispatching first on the URI host and then on query
 * parameters or path. createController compares the host with host names held on the app object in
 * a fixed order, and the first match picks a private builder. Builders that open a single theme
 * read the item id from the URI, look the theme up scoped to one content kind, and return NullPage
 * when none is found, while a missing id raises an exception. Some builders turn on PageCache for
 * their page through setCacheEnabled, and a URI no branch handles ends in an exception.
 */
package app.browse;

import android.net.Uri;
import android.text.TextUtils;

import app.company.Company;
import app.db.query.Stand;
import app.entity.Theme;
import app.entity.ThemeQuery;
import app.featureconfig.FeatureConfig;
import app.image.ImageEntity;
import app.job.Job;
import app.model.ViewMode;
import app.product.ProductEntity;
import app.sorting.FlagPairSortOrder;
import app.sorting.FlagSortOrder;
import app.sorting.LoadFlag;
import app.util.AppUris;
import app.util.DeepLinkRouter;
import app.vehicle.Vehicle;

import de.teldatix.android.eyeguidecf.EyeGuideCFApp;

public final class ControllerFactory
{
    /**
     * Created lazily by getInstance; the factory keeps no other state.
     */
    private static ControllerFactory instance;

    private ControllerFactory() {
    }

    private Page createAlphaController(final Uri uri, final ViewCallback viewCallback) {
        return new SimpleList(uri, viewCallback);
    }

    private Page createBrowseController(final Uri uri, final ViewCallback viewCallback) {
        // Checked in priority order: selectDestination wins over navDialogCompanies, which wins
        // over a non-empty mainId; otherwise the stand filter page.
        if (uri.getBooleanQueryParameter("selectDestination", false)) {
            return new StandRedirectPage(uri, viewCallback);
        }
        if (uri.getBooleanQueryParameter("navDialogCompanies", false)) {
            // Cached page, so restoring the same saved state reuses its loader.
            return new FlaggedListLoader(uri, viewCallback, false).setCacheEnabled(true);
        }
        if (!TextUtils.isEmpty(uri.getQueryParameter("mainId"))) {
            return new MainIdList(uri, viewCallback);
        }
        return new StandFilterPage(uri, viewCallback);
    }

    private Page createPersistedController(final Uri uri, final ViewCallback viewCallback) throws Exception {
        // The id is required; a missing or empty one is an error rather than an empty page.
        final String itemId = DeepLinkRouter.getItemId(uri);
        if (TextUtils.isEmpty(itemId)) {
            throw new Exception("Uri does not contain persistent id " + uri.toString());
        }
        // Lookup scoped to companies; an id naming no such theme yields NullPage instead of an
        // exception.
        final Theme byId = (Theme) new ThemeQuery(Company.class).findById(ViewMode.LIST, itemId);
        if (byId == null) {
            return new NullPage(viewCallback);
        }
        return new ThemeFilterPage(byId, uri, viewCallback);
    }

    private Page createPersistedListController(final Uri uri, final ViewCallback viewCallback) throws Exception {
        final String itemId = DeepLinkRouter.getItemId(uri);
        if (TextUtils.isEmpty(itemId)) {
            throw new Exception("Uri does not contain persistent id " + uri.toString());
        }
        // This unscoped lookup only decides which kinds of content the theme has.
        final Theme byId = (Theme) new ThemeQuery().findById(ViewMode.LIST, itemId);
        if (byId == null) {
            return new NullPage(viewCallback);
        }
        // A theme with exactly one kind of content opens that content's list directly
        if ((byId.hasCompanies() ? 1 : 0) + (byId.hasLectures() ? 1 : 0) + (byId.hasProducts() ? 1 : 0) + (byId.hasVehicles() ? 1 : 0) + (byId.hasJobs() ? 1 : 0) == 1) {
            // Example: a theme with only products sums to 1 and opens
            // createCompanyProductController; one with companies and jobs sums to 2 and gets
            // ThemeRoleLoader. Each delegate reads the id again and runs its own scoped query.
            if (byId.hasCompanies()) {
                return this.createPersistedController(uri, viewCallback);
            }
            if (byId.hasLectures()) {
                return this.createDestinationController(uri, viewCallback);
            }
            if (byId.hasProducts()) {
                return this.createCompanyProductController(uri, viewCallback);
            }
            if (byId.hasVehicles()) {
                return this.createEventController(uri, viewCallback);
            }
            if (byId.hasJobs()) {
                return this.createStandController(uri, viewCallback);
            }
        }
        return new ThemeRoleLoader(uri, viewCallback);
    }

    private Page createSimpleController(final Uri uri, final ViewCallback viewCallback) {
        return new JobsFragment(uri, viewCallback);
    }

    private Page createStandController(final Uri uri, final ViewCallback viewCallback) throws Exception {
        final String itemId = DeepLinkRouter.getItemId(uri);
        if (TextUtils.isEmpty(itemId)) {
            throw new Exception("Uri does not contain persistent id " + uri.toString());
        }
        // Lookup scoped to jobs; both hostThemeJobs and themes whose only content is jobs arrive
        // here.
        final Theme byId = (Theme) new ThemeQuery(Job.class).findById(ViewMode.LIST, itemId);
        if (byId == null) {
            return new NullPage(viewCallback);
        }
        return new SearchFragment(byId, uri, viewCallback);
    }

    private Page createDetailController(final Uri uri, final ViewCallback viewCallback) {
        return new HallFragment(uri, viewCallback);
    }

    private Page createEmptyDetailController(final Uri uri, final ViewCallback viewCallback) {
        return new ItemFragment(uri, viewCallback);
    }

    private Page createAppointmentsController(final Uri uri, final ViewCallback viewCallback) {
        return new ConfirmationFragment(uri, viewCallback);
    }

    private Page createChatsController(final Uri uri, final ViewCallback viewCallback) {
        return new InboxFragment(uri, viewCallback);
    }

    private Page createListController(final Uri uri, final ViewCallback viewCallback) {
        // The matchmaking list uses the configured matchmaking sort option and caches its loader.
        return new RecommendationsLoader(uri, viewCallback, FeatureConfig.getMatchmakingSortOption()).setCacheEnabled(true);
    }

    /**
     * Public, unlike the other builders, and typed to return CountByIdPage.
     */
    public CountByIdPage createRecommendationsController(final Uri uri, final ViewCallback viewCallback) {
        return new CountByIdPage(uri, viewCallback);
    }

    private Page createSearchController(final Uri uri, final ViewCallback viewCallback) {
        return new UriListLoader(uri, viewCallback);
    }

    private Page createCompanyController(final Uri uri, final ViewCallback viewCallback) {
        // Only presence matters: companyId with an empty value still chooses the keyed loader.
        final String queryParameter = uri.getQueryParameter("companyId");
        if (queryParameter != null) {
            return new CustomKeyLoader(queryParameter, uri, viewCallback);
        }
        return new CustomLoader(uri, viewCallback);
    }

    private Page createInnovationController(final Uri uri, final ViewCallback viewCallback) {
        final String queryParameter = uri.getQueryParameter("companyId");
        if (queryParameter != null) {
            // innovation is three-valued: null when the parameter is absent, otherwise
            // getBooleanQueryParameter's reading, where "false" and "0" give false and other
            // values true. Example: innovation=0 gives false, no parameter gives null.
            Boolean value = null;
            if (uri.getQueryParameter("innovation") != null) {
                value = uri.getBooleanQueryParameter("innovation", false);
            }
            return new KeyedFilterLoader(queryParameter, value, uri, viewCallback);
        }
        // innovationHall is consulted only when no companyId is present.
        final String queryParameter2 = uri.getQueryParameter("innovationHall");
        if (queryParameter2 != null) {
            return new SearchListLoader(queryParameter2, uri, viewCallback);
        }
        return new FilteredListLoader(uri, viewCallback);
    }

    private Page createCompanyProductController(final Uri uri, final ViewCallback viewCallback) throws Exception {
        // The item id is required even on the companyId branch, which skips the theme lookup and
        // passes both ids on.
        final String itemId = DeepLinkRouter.getItemId(uri);
        if (TextUtils.isEmpty(itemId)) {
            throw new Exception("Uri does not contain persistent id " + uri.toString());
        }
        final String queryParameter = uri.getQueryParameter("companyId");
        // Unlike the other companyId checks, an empty value here counts as absent.
        if (!TextUtils.isEmpty(queryParameter)) {
            return new PairedSearchLoader(queryParameter, itemId, uri, viewCallback);
        }
        final Theme byId = (Theme) new ThemeQuery(ProductEntity.class).findById(ViewMode.LIST, itemId);
        if (byId == null) {
            return new NullPage(viewCallback);
        }
        return new ThemeSearchLoader(byId, uri, viewCallback);
    }

    private Page createHomeController(final Uri uri, final ViewCallback viewCallback) {
        return new SearchList(uri, viewCallback);
    }

    private Page createRouteController(final Uri uri, final ViewCallback viewCallback) {
        return new DateFilterList(uri, viewCallback);
    }

    private Page createDestinationController(final Uri uri, final ViewCallback viewCallback) throws Exception {
        final String itemId = DeepLinkRouter.getItemId(uri);
        // An explicit id list makes the item id optional; the theme then stays null and the pages
        // get the list instead.
        final String[] idList = AppUris.idsFromUri(uri);
        Theme theme = null;
        if (idList == null) {
            if (TextUtils.isEmpty(itemId)) {
                throw new Exception("Uri does not contain persistent id " + uri.toString());
            }
            final Theme byId = (Theme) new ThemeQuery().findById(ViewMode.LIST, itemId);
            if (byId == null) {
                return new NullPage(viewCallback);
            }
            theme = byId;
        }
        // A date filter in the URI chooses EventsByDateList with that filter; theme and id list
        // are passed on unchanged either way.
        if (DeepLinkRouter.hasDateFilter(uri)) {
            return new EventsByDateList(theme, idList, uri, viewCallback, DeepLinkRouter.getDateFilter(uri));
        }
        return new ExpandableList(theme, idList, uri, viewCallback);
    }

    private Page createCompaniesController(final Uri uri, final ViewCallback viewCallback) {
        final String queryParameter = uri.getQueryParameter("companyId");
        // Presence of companyId, even empty, selects the per-company list.
        if (queryParameter != null) {
            return new CustomItemList(queryParameter, uri, viewCallback);
        }
        return new ItemListPage(uri, viewCallback);
    }

    private Page createEventController(final Uri uri, final ViewCallback viewCallback) throws Exception {
        final String itemId = DeepLinkRouter.getItemId(uri);
        if (TextUtils.isEmpty(itemId)) {
            throw new Exception("Uri does not contain persistent id " + uri.toString());
        }
        // Lookup scoped to vehicles; missing themes give NullPage.
        final Theme byId = (Theme) new ThemeQuery(Vehicle.class).findById(ViewMode.LIST, itemId);
        if (byId == null) {
            return new NullPage(viewCallback);
        }
        return new ItemSearchPage(byId, uri, viewCallback);
    }

    public static ControllerFactory getInstance() {
        // Created on first use and reused afterwards.
        if (ControllerFactory.instance == null) {
            ControllerFactory.instance = new ControllerFactory();
        }
        return ControllerFactory.instance;
    }

    public Page createController(final Uri uri, final ViewCallback viewCallback) throws Exception {
        // A URI without a host matches none of the configured names and ends in the exception at
        // the bottom.
        final String host = uri.getHost();
        // The first configured name equal to the host wins, so the order of these checks decides
        // between equal names.
        if (EyeGuideCFApp.getInstance().hostThemeCompanies.equals(host)) {
            return this.createPersistedController(uri, viewCallback);
        }
        if (EyeGuideCFApp.getInstance().titleAbout.equals(host)) {
            return this.createBrowseController(uri, viewCallback);
        }
        if (EyeGuideCFApp.getInstance().hostProducts.equals(host)) {
            return this.createInnovationController(uri, viewCallback);
        }
        if (EyeGuideCFApp.getInstance().hostVehicles.equals(host)) {
            return this.createCompaniesController(uri, viewCallback);
        }
        if (EyeGuideCFApp.getInstance().hostJobs.equals(host)) {
            return this.createSimpleController(uri, viewCallback);
        }
        if (EyeGuideCFApp.getInstance().hostLicenses.equals(host)) {
            // With no item id the empty detail page, otherwise the detail page.
            if (TextUtils.isEmpty(DeepLinkRouter.getItemId(uri))) {
                return this.createEmptyDetailController(uri, viewCallback);
            }
            return this.createDetailController(uri, viewCallback);
        }
        else {
            if (EyeGuideCFApp.getInstance().hostThemeProducts.equals(host)) {
                return this.createCompanyProductController(uri, viewCallback);
            }
            if (EyeGuideCFApp.getInstance().hostThemeVehicles.equals(host)) {
                return this.createEventController(uri, viewCallback);
            }
            if (EyeGuideCFApp.getInstance().hostThemeJobs.equals(host)) {
                return this.createStandController(uri, viewCallback);
            }
            // Sessions and lectures share one builder.
            if (EyeGuideCFApp.getInstance().hostSessions.equals(host) || EyeGuideCFApp.getInstance().hostLectures.equals(host)) {
                return this.createRouteController(uri, viewCallback);
            }
            if (EyeGuideCFApp.getInstance().hostBrands.equals(host)) {
                return this.createSearchController(uri, viewCallback);
            }
            if (EyeGuideCFApp.getInstance().titleFeedback.equals(host)) {
                return this.createDestinationController(uri, viewCallback);
            }
            if (EyeGuideCFApp.getInstance().hostSettings.equals(host)) {
                return this.createAlphaController(uri, viewCallback);
            }
            if (EyeGuideCFApp.getInstance().hostSearch.equals(host)) {
                return this.createHomeController(uri, viewCallback);
            }
            if (EyeGuideCFApp.getInstance().hostNews.equals(host)) {
                return this.createCompanyController(uri, viewCallback);
            }
            if (EyeGuideCFApp.getInstance().hostThemes.equals(host)) {
                return this.createPersistedListController(uri, viewCallback);
            }
            if (EyeGuideCFApp.getInstance().hostMatchmaking.equals(host)) {
                // Matchmaking dispatches on the path without its leading slash, ignoring case; any
                // other path falls through to the exception.
                final String pathWithoutSlash = AppUris.pathWithoutSlash(uri);
                if (pathWithoutSlash.equalsIgnoreCase("list")) {
                    return this.createListController(uri, viewCallback);
                }
                if (pathWithoutSlash.equalsIgnoreCase("chats")) {
                    return this.createChatsController(uri, viewCallback);
                }
                if (pathWithoutSlash.equalsIgnoreCase("appointments")) {
                    return this.createAppointmentsController(uri, viewCallback);
                }
            }
            else {
                // These literal hosts are checked only when the host is not the matchmaking one.
                if ("recommendations".equals(host)) {
                    return this.createRecommendationsController(uri, viewCallback);
                }
                if ("navDialog".equals(host)) {
                    // navDialog needs navDialogPois or navDialogStands; POIs win when both are
                    // set, and neither leads to the exception. Both pages are cached
                    // ClassListLoaders differing in entity class and sort order.
                    if (uri.getBooleanQueryParameter("navDialogPois", false)) {
                        return new ClassListLoader(uri, viewCallback, ImageEntity.class, false, LoadFlag.CUSTOM, new FlagPairSortOrder(false, false)).setCacheEnabled(true);
                    }
                    if (uri.getBooleanQueryParameter("navDialogStands", false)) {
                        return new ClassListLoader(uri, viewCallback, Stand.class, false, LoadFlag.CUSTOM, new FlagSortOrder(false)).setCacheEnabled(true);
                    }
                }
            }
            // Reached for every unhandled host, including matchmaking with an unknown path.
            throw new Exception("Couldn't create view controller for uri " + uri.toString());
        }
    }
}

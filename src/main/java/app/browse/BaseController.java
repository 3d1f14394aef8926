/*
 * Loads list pages in the background from a URI, a category filter, a sort order and typed alpha
 * text, producing a SectionAdapter. The constructor and setSearchText set that state, resetFilter
 * asks the subclass's loadData for an ItemLoader and runs LoaderTask, and setFilterText either
 * reloads or runs AlphaFilterTask over the loader that is already loaded. getSubtitle writes the
 * state as JSON and setSearchText reads it back; when caching is on, PageCache keyed by that JSON
 * lets a restored page reuse a loader instead of loading again. startTask cancels the previous
 * task, so only one task is referenced at a time, and both tasks report through the nullable
 * ViewCallback.
 */
package app.browse;

import android.net.Uri;
import android.os.AsyncTask;
import android.view.Menu;

import app.model.AssignmentRepository;
import app.entity.Theme;
import app.featureconfig.AppLog;
import app.featureconfig.FeatureConfig;
import app.filter.FilterState;
import app.list.ItemFactory;
import app.sorting.LoadFlag;
import app.util.StringUtils;
import app.list.SectionAdapter;

import de.teldatix.android.eyeguidecf.EyeGuideCFApp;
import de.teldatix.android.eyeguidecf.R;

import java.util.Collections;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Subclasses must supply loadData; supportsAlphaFilter, createItemFactory, createDefaultFilter,
 * getSortOrders and the extras hooks are optional overrides whose defaults return false, null, one
 * order or nothing.
 */
abstract class BaseController implements Page
{
    /**
     * Receives data, error and mode notifications; every use checks it for null, so a controller
     * without a view still runs.
     */
    protected ViewCallback callback;
    /**
     * The task last started by startTask, cleared when it finishes or by onRefresh; only this one
     * can be cancelled.
     */
    protected AsyncTask loadTask;
    /**
     * Typed text narrowing the list; null or empty means no alpha filter.
     */
    protected String alphaFilter;
    /**
     * Loader from loadData for the current filter and sort order; null until resetFilter succeeds
     * and again after any load error.
     */
    protected ItemLoader result;
    /**
     * Filled by loadCache from PageCache and consumed once by applyCachedResult on the next
     * resetFilter.
     */
    protected ItemLoader cachedResult;
    /**
     * Alpha-filtered adapter from the last task; getSortHelper returns it only while alpha text is
     * set and the loader cannot filter by itself.
     */
    protected SectionAdapter items;
    protected LoadFlag sortMode;
    /**
     * Category filter; null means none, and an empty state read from JSON is turned into null.
     */
    protected FilterState filter;
    protected final Uri uri;

    protected BaseController(Uri uri, ViewCallback callback) {
        this(uri, callback, FeatureConfig.DEFAULT_SORT_ORDER);
    }

    protected BaseController(Uri uri, ViewCallback callback, final LoadFlag sortMode) {
        this.uri = uri;
        this.filter = null;
        // A filter id in the URI preselects that theme: the first argument is the parent's title
        // when a parent exists, else the theme's own title, followed by a one-element id list and
        // the theme's title.
        final String filterId = uri.getQueryParameter("filter");
        if (!StringUtils.isEmpty(filterId)) {
            final Theme theme1 = AssignmentRepository.findById(filterId);
            if (theme1 != null) {
                final Theme theme2 = AssignmentRepository.findById(theme1.getParentId());
                this.filter = new FilterState();
                this.filter.set((theme2 != null) ? theme2.getTitle() : theme1.getTitle(), Collections.singletonList(theme1.getId()), theme1.getTitle());
            }
        }
        this.result = null;
        this.callback = callback;
        this.sortMode = sortMode;
        this.alphaFilter = null;
        this.items = null;
    }

    @Override
    public String getHeader() {
        return null;
    }

    @Override
    public String getFooter() {
        return null;
    }

    @Override
    public String getSearchHint() {
        return null;
    }

    @Override
    public String getCategory() {
        return EyeGuideCFApp.getInstance().getString(R.string.list_category_default);
    }

    @Override
    public int getSelectedIndex() {
        return -1;
    }

    @Override
    public void setSearchText(final String lastFilterText) {
        // reset drops the old loader first, so the resetFilter at the end either applies a loader
        // cached under this exact JSON string or loads anew.
        this.reset();
        try {
            final JSONObject json = new JSONObject(lastFilterText);
            this.filter = FilterState.fromJson(json);
            // Storing an empty filter as null makes canLoadMore and getSubtitle treat it as no
            // filter.
            if (this.filter != null && this.filter.isEmpty()) {
                this.filter = null;
            }
            this.alphaFilter = json.optString("alphaFilter", null);
            final String sort = json.optString("sortMode", null);
            // A JSON without a sortMode key keeps the current order.
            if (sort != null) {
                this.sortMode = LoadFlag.parse(sort, FeatureConfig.DEFAULT_SORT_ORDER);
            }
            this.items = null;
            this.lastJson = lastFilterText;
            // Subclasses read their own keys before loadCache and resetFilter use the state to
            // reload.
            this.readExtras(json);
            this.loadCache(lastFilterText);
            this.resetFilter();
        }
        catch (Exception ex) {
            AppLog.logSourceError(BaseController.class, ex);
            this.items = null;
            this.filter = null;
            this.alphaFilter = null;
            this.resetFilter();
        }
    }

    @Override
    public String getTitle() {
        return null;
    }

    @Override
    public final void onStart() {
        // Clears any alpha text; when nothing is loaded yet, setFilterText takes its reload branch
        // and starts the first load.
        this.setFilterText("");
    }

    @Override
    public void refresh() {
    }

    @Override
    public final void onStop() {
        // getDefaultSortOrder yields the order after the current one, so with two or more orders
        // each stop moves to the next order and reloads; with a single order nothing changes.
        final LoadFlag defaultSortOrder = this.getDefaultSortOrder();
        if (this.sortMode != defaultSortOrder) {
            this.setSortMode(defaultSortOrder);
        }
    }

    @Override
    public void createMenu(final Menu menu) {
    }

    @Override
    public final LoadFlag getSortOrder() {
        return this.sortMode;
    }

    @Override
    public boolean isFilterEnabled() {

        return false;
    }

    @Override
    public boolean isMarked(final String s) {

        return false;
    }

    @Override
    public void onPause() {
        this.closed = true;
    }

    @Override
    public final String getQuery() {
        return this.alphaFilter;
    }

    @Override
    public String getSubtitle() {
        try {
            // Builds the JSON that setSearchText reads back: filter fields, alphaFilter only when
            // non-empty, sortMode always, then subclass extras.
            final JSONObject result = (this.filter != null && !this.filter.isEmpty()) ? this.filter.toJson() : new JSONObject();
            if (!StringUtils.isEmpty(this.alphaFilter)) {
                result.put("alphaFilter", this.alphaFilter);
            }
            result.put("sortMode", this.sortMode.toString());
            this.writeExtras(result);
            // When caching is enabled this also stores the current loader under the same JSON
            // string, so a later setSearchText with that string can reuse it.
            this.cacheJson(result.toString());
            return (result.length() > 0) ? result.toString() : null;
        }
        catch (JSONException ex) {
            AppLog.logSourceError(BaseController.class, ex);
            return null;
        }
    }

    protected void writeExtras(final JSONObject jsonObject) throws JSONException {
    }

    protected void readExtras(final JSONObject jsonObject) {
    }

    @Override
    public boolean canLoadMore() {
        // True whenever alpha text or a non-empty category filter narrows the list.
        return !StringUtils.isEmpty(this.alphaFilter) || (this.filter != null && !this.filter.isEmpty());
    }

    @Override
    public final SectionAdapter getSortHelper() {
        // Nothing is shown until the loader reports itself loaded.
        if (this.result == null || !this.result.isLoaded())
        {

            return null;
        }
        // Alpha-filtered items come from the last filter task unless the loader filters by itself
        if (!StringUtils.isEmpty(this.alphaFilter) && !this.supportsAlphaFilter()) {
            return this.items;
        }
        // Otherwise the loader builds the adapter using the subclass's factory, which is null
        // unless overridden.
        return this.result.load(this.createItemFactory());
    }

    @Override
    public Uri getMenuUri(final int n) {
        return null;
    }

    /**
     * Drops loader and filtered items; a running task is not cancelled here.
     */
    public void reset() {
        this.alphaFilter = null;
        this.result = null;
        this.items = null;
    }

    @Override
    public void load() {
    }

    @Override
    public String getEmptyMessage() {
        if (!StringUtils.isEmpty(this.alphaFilter)) {
            return EyeGuideCFApp.getInstance().getString(R.string.list_empty_filtered);
        }
        return EyeGuideCFApp.getInstance().getString(R.string.list_empty);
    }

    protected boolean supportsAlphaFilter() {
        return false;
    }

    protected ItemFactory createItemFactory() {
        return null;
    }

    @Override
    public void applyFilter(FilterState filter) {
        this.filter = filter;
        this.alphaFilter = null;
        this.items = null;
        this.resetFilter();
    }

    @Override
    public FilterState getFilterSpec() {
        // A null filter falls back to the subclass default, null unless overridden.
        return (this.filter != null) ? this.filter : this.createDefaultFilter();
    }

    @Override
    public void resetFilter() {
        // A loader restored by loadCache is used once in place of a fresh load.
        if (this.applyCachedResult()) {
            return;
        }
        try {
            // An exception from loadData goes to onError and leaves result null, so getSortHelper
            // keeps returning null.
            this.result = this.loadData(this.filter, this.sortMode, this.alphaFilter);
        }
        catch (Exception e) {
            if (this.callback != null) {
                this.callback.onError(e);
            }
            this.result = null;
            return;
        }
        // The new loader is marked as loading before its task starts.
        this.result.setLoading(true);
        if (this.callback != null) {
            this.callback.onModeChanged(SortMode.DEFAULT);
        }
        this.startTask(new LoaderTask(this.result, this.alphaFilter));
    }

    @Override
    public final void setFilterText(final String newFilter) {
        this.alphaFilter = newFilter;
        // A full reload is needed when there is no loaded loader to filter, or when loadData
        // applies the alpha text itself.
        if (this.result == null || !this.result.isLoaded() || this.supportsAlphaFilter()) {
            this.resetFilter();
            return;
        }
        // Example: typing "ab" on a loaded list runs AlphaFilterTask over the existing loader;
        // clearing the text drops the filtered items and redraws from the loader.
        if (!StringUtils.isEmpty(this.alphaFilter)) {
            if (this.callback != null) {
                this.callback.onModeChanged(SortMode.ALPHA_FILTER);
            }
            this.startTask(new AlphaFilterTask(this.result, this.alphaFilter));
        }
        else {
            // Empty text becomes null so later checks see no alpha filter.
            this.alphaFilter = null;
            this.items = null;
            if (this.callback != null) {
                this.callback.onDataChanged();
            }
        }
    }

    public final void setSortMode(final LoadFlag sortMode) {
        // Every sort change reloads through resetFilter, which applies a pending cached loader
        // first if there is one.
        this.sortMode = sortMode;
        this.resetFilter();
    }

    // Returns the sort order following the current one, wrapping around to the first
    @Override
    public final LoadFlag getDefaultSortOrder() {
        // Example with orders A, B, C: current B stops the loop at i=1, increments to 2 and
        // returns C; current C gives 3, which wraps to A; an order not in the array leaves i at
        // the length and also yields A.
        final LoadFlag[] sortOrders = this.getSortOrders();
        if (sortOrders.length < 2) {
            return this.sortMode;
        }
        int i;
        for (i = 0; i < sortOrders.length; ++i) {
            if (sortOrders[i] == this.sortMode) {
                ++i;
                break;
            }
        }
        return sortOrders[(i < sortOrders.length) ? i : 0];
    }

    @Override
    public LoadFlag[] getSortOrders() {
        return new LoadFlag[] { FeatureConfig.DEFAULT_SORT_ORDER };
    }

    protected FilterState createDefaultFilter() {

        return null;
    }

    protected abstract ItemLoader loadData(FilterState filterState, LoadFlag sortMode, String alphaFilter) throws Exception;

    /**
     * One-shot: the cached loader is cleared as it is applied, so only the next resetFilter skips
     * loading.
     */
    protected boolean applyCachedResult() {
        if (cachedResult != null) {
            result = cachedResult;
            cachedResult = null;
            if (callback != null) {
                callback.onDataChanged();
            }
            return true;
        }
        return false;
    }

    protected void cacheJson(final String s) {
        // The key is the full JSON string from getSubtitle; an empty key or a disabled cache
        // stores nothing.
        if (this.cacheEnabled && s != null && s.length() > 0) {
            PageCache.getInstance().put(s, this.result);
        }
    }

    // Returns false only when caching is enabled and no cached loader exists for the key
    public boolean loadCache(final String s) {
        // With caching off or an empty key there is nothing to look up, which counts as success.
        if (!this.cacheEnabled || s == null || s.length() <= 0) {
            return true;
        }
        // A null from PageCache leaves cachedResult null, so the next resetFilter loads normally.
        this.cachedResult = PageCache.getInstance().take(s);
        return this.cachedResult != null;
    }

    /**
     * Returns this so the factory can enable caching while creating the page.
     */
    public Page setCacheEnabled(final boolean cacheEnabled) {
        this.cacheEnabled = cacheEnabled;
        return this;
    }

    /**
     * Off by default; when on, getSubtitle stores loaders and setSearchText looks them up.
     */
    protected boolean cacheEnabled;
    protected String lastJson;
    protected boolean closed;

    @Override
    public void onRefresh() {
        // cancel(false) lets a running background step finish, but AsyncTask then skips
        // onPostExecute, so its result is not applied.
        if (this.loadTask != null) {
            this.loadTask.cancel(false);
            this.loadTask = null;
        }
    }

    protected void startTask(final AsyncTask loadTask) {
        this.onRefresh();
        // The new task is recorded after it is handed to the app's executor, replacing the one
        // just cancelled.
        EyeGuideCFApp.getInstance().executeTask(loadTask);
        this.loadTask = loadTask;
    }

    /**
     * Runs a full load in the background and, when alpha text was given, returns the
     * alpha-filtered adapter instead of the full one.
     */
    protected final class LoaderTask extends AsyncTask
    {
        private ItemLoader dataSource;
        private final String alphaFilter;

        public LoaderTask(final ItemLoader dataSource, final String alphaFilter) {
            this.dataSource = dataSource;
            this.alphaFilter = alphaFilter;
        }

        @Override
        protected Object doInBackground(final Object... array) {
            AppLog.logInfoSource(BaseController.class, "loader");
            try {
                // The full load always runs first, even when loadByAlpha's result then replaces
                // it.
                final SectionAdapter load = this.dataSource.load(BaseController.this.createItemFactory());

                return !StringUtils.isEmpty(this.alphaFilter) ? this.dataSource.loadByAlpha(this.alphaFilter) : load;
            }
            catch (Exception t) {
                AppLog.logUnknownThrowable(t);
                // Exceptions are returned as the result so onPostExecute on the main thread can
                // report them.
                return t;
            }
        }

        @Override
        protected void onPostExecute(final Object o) {
            BaseController.this.loadTask = null;
            if (o instanceof SectionAdapter) {
                // Without alpha text items stays null and getSortHelper reads from the loader;
                // with alpha text the filtered adapter is kept here.
                if (!StringUtils.isEmpty(this.alphaFilter)) {
                    BaseController.this.items = (SectionAdapter)o;
                }
                if (BaseController.this.callback != null) {
                    BaseController.this.callback.onDataChanged();
                }
            }
            else if (o instanceof Exception) {
                if (BaseController.this.callback != null) {
                    BaseController.this.callback.onError((Exception)o);
                }
                // A failed load drops the loader, so getSortHelper returns null and the next
                // setFilterText reloads.
                BaseController.this.result = null;
            }
            else {
                // A null adapter from the loader ends up here and is only logged.
                AppLog.logError("shouldn't be here, result = " + ((o != null) ? o.toString() : "(null)"));
            }
        }
    }

    /**
     * Filters an already loaded loader by alpha text without reloading it.
     */
    private final class AlphaFilterTask extends AsyncTask
    {
        private ItemLoader dataSource;
        private final String alphaFilter;

        public AlphaFilterTask(final ItemLoader dataSource, final String alphaFilter) {
            this.dataSource = dataSource;
            this.alphaFilter = alphaFilter;
        }

        @Override
        protected Object doInBackground(final Object... array) {
            try {
                return this.dataSource.loadByAlpha(this.alphaFilter);
            }
            catch (Exception t) {
                AppLog.logUnknownThrowable(t);
                return t;
            }
        }

        @Override
        protected void onPostExecute(final Object o) {
            BaseController.this.loadTask = null;
            // Results from a cancelled run are dropped.
            if (this.isCancelled()) {
                AppLog.logInfo("cancelled");
                return;
            }
            if (o instanceof SectionAdapter) {
                BaseController.this.items = (SectionAdapter)o;
                if (BaseController.this.callback != null) {
                    BaseController.this.callback.onDataChanged();
                }
            }
            else if (o instanceof Exception) {
                if (BaseController.this.callback != null) {
                    BaseController.this.callback.onError((Exception)o);
                }
                BaseController.this.result = null;
            }
        }
    }
}

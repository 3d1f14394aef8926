/*
 * Fetches matchmaking contacts for the current user from a remote API in pages and shows them in
 * two sections, one from an online and one from an offline contact factory. resetFilter starts a
 * fresh load. It reads toggles from the filter, rebuilds the DataLoader through loadData, and
 * starts a fetch whose reply reaches onResponse. onResponse stores contacts and recommendations on
 * the user profile and section titles on the two TitleComparators, then starts a LoaderTask.
 * loadNextPage appends further pages until maxPage. Without a logged-in user, a cached response
 * file is used instead.
 */
package app.browse;

import android.net.Uri;
import android.os.AsyncTask;
import android.text.TextUtils;
import android.view.Menu;
import android.widget.Toast;

import de.teldatix.android.eyeguidecf.EyeGuideCFApp;
import de.teldatix.android.eyeguidecf.FileStorage;
import de.teldatix.android.eyeguidecf.R;

import java.io.File;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import api.ApiBase;
import api.UserApi;
import app.contacts.Contact;
import app.contacts.OfflineContactFactory;
import app.contacts.OnlineContactFactory;
import app.contacts.UserProfile;
import app.featureconfig.AppLog;
import app.featureconfig.FeatureConfig;
import app.list.AbstractTreeAdapter;
import app.list.ItemFactory;
import app.model.Item;
import app.model.Repository;
import app.net.ResponseCallback;
import app.sorting.LoadFlag;
import app.util.AnalyticsTracker;
import app.util.ApiHelper;
import app.util.AppUris;
import app.filter.ToggleFilter;
import app.sorting.SortKeyProvider;
import matchmaking.MatchmakingListFragment;
import app.filter.FilterState;

public class RecommendationsLoader extends BaseController implements DataObserver, ResponseCallback {
    /**
     * Profile of the current user. It receives the users and recommendations parsed from replies,
     * and is replaced by a new empty profile when loading from the cache file.
     */
    UserProfile adapter;
    boolean useCache;
    /**
     * Both section providers are recreated by each loadData call. onResponse sets their titles, so
     * a reply must not arrive before loadData has run at least once.
     */
    private TitleComparator titleFirst;
    private TitleComparator titleSecond;
    /**
     * The running next-page fetch. When it is null or finished, another page may be requested.
     */
    private AsyncTask nextPageTask = null;
    private boolean onlySuitable = false;
    private boolean showHidden = false;
    UserApi.SortOrder sortOrder = UserApi.SortOrder.MMSortDefault;
    /**
     * Stays -1 until setSortPosition is called; getSelectedIndex returns it.
     */
    private int sortPosition = -1;
    /**
     * Reset to 1 on a fresh load, while the initial fetch asks for page 0. Each next-page reply
     * increments it, and it is compared against maxPage.
     */
    private int currentPage = 1;
    private int maxPage;

    @Override
    public Class getItemClass() {
        return Contact.class;
    }

    public RecommendationsLoader(Uri uri, ViewCallback viewCallback, UserApi.SortOrder sortOrder) {
        super(uri, viewCallback);
        this.sortOrder = sortOrder;
    }

    @Override
    public int getSelectedIndex() {
        return this.sortPosition;
    }

    @Override
    public void resetFilter() {
        ViewCallback viewCallback = this.callback;
        if (viewCallback != null) {
            // Listeners are told the mode is DEFAULT before any data is touched.
            viewCallback.onModeChanged(SortMode.DEFAULT);
        }
        // The user is read again on every reset, so being logged out between loads switches to the
        // cache path.
        UserProfile currentUser = ApiBase.getCurrentUser(EyeGuideCFApp.getInstance());
        this.adapter = currentUser;
        if (currentUser == null || ApiBase.isGuest()) {
            // Without a logged-in user fall back to the cached response, or close the screen
            File loadCachedFile = loadCachedFile();
            if (loadCachedFile == null || !loadFromCache(loadCachedFile)) {
                // The screen is refreshed when no cache file exists or its content could not be
                // loaded.
                this.callback.getDisplayHost().refreshScreen();
            }
            return;
        }
        // A toggle only overrides its field when the filter defines it; a missing toggle keeps the
        // earlier value.
        FilterState filterState = this.filter;
        if (filterState != null) {
            ToggleFilter toggle = filterState.getToggle("onlySuitable");
            if (toggle != null) {
                setOnlySuitable(toggle.isChecked());
            }
            ToggleFilter toggle2 = this.filter.getToggle("showHidden");
            if (toggle2 != null) {
                setShowHidden(toggle2.isChecked());
            }
        }
        AppLog.logDebug(getClass().getSimpleName() + " forceReload " + this.closed);
        // A fetch starts when the loader was closed or applyCachedResult returns false; otherwise
        // the cached result stands and nothing is fetched. Resetting the page counters makes
        // loadNextPage wait for the new maxPage.
        if (this.closed || !applyCachedResult()) {
            this.closed = false;
            this.currentPage = 1;
            this.maxPage = 0;
            try {
                this.result = loadData(this.filter, this.sortMode, this.alphaFilter);
            } catch (Exception e) {
                if (viewCallback != null) {
                    viewCallback.onError(e);
                }
                this.result = null;
                return;
            }
            this.result.setFirstPage(true);
            // The reply is delivered to this object's onResponse, onError or onHttpError.
            this.loadTask = startLoading();
        }
    }

    @Override
    public FilterState getFilterSpec() {
        FilterState filterState = this.filter;
        // Without a stored filter, a new default is built on every call and is not stored.
        return filterState == null ? createDefaultFilter() : filterState;
    }

    @Override
    protected ItemFactory createItemFactory() {
        return new AbstractTreeAdapter();
    }

    @Override
    protected FilterState createDefaultFilter() {
        // All four toggles start off, so a default filter narrows nothing.
        FilterState filterState = new FilterState();
        filterState.setToggle("withPhoto", false);
        filterState.setToggle("confirmedOnly", false);
        filterState.setToggle("onlySuitable", false);
        filterState.setToggle("showHidden", false);
        return filterState;
    }

    @Override
    protected void writeExtras(JSONObject jSONObject) throws JSONException {
        super.writeExtras(jSONObject);
        // The page counters are persisted so a restored screen knows how far paging went.
        // readExtras falls back to maxPage 0 and currentPage 1 when the keys are absent.
        jSONObject.put("recoveryMaxPage", this.maxPage);
        jSONObject.put("currentPage", this.currentPage);
    }

    @Override
    protected void readExtras(JSONObject jSONObject) {
        super.readExtras(jSONObject);
        this.maxPage = jSONObject.optInt("recoveryMaxPage", 0);
        this.currentPage = jSONObject.optInt("currentPage", 1);
    }

    @Override
    protected boolean supportsAlphaFilter() {
        return true;
    }

    /**
     * A sort key provider that puts every item into one section, whose key and title are the
     * settable title and whose label is empty. compareItems returns 0 for any pair, so it imposes
     * no order of its own.
     */
    class TitleComparator implements SortKeyProvider {
        private String title;

        TitleComparator() {
        }

        public void setTitle(String str) {
            this.title = str;
        }

        @Override
        public String sectionKey(List list, Item item) {
            return this.title;
        }

        @Override
        public int compare(Object obj, Object obj2) {
            return compareItems((Item) obj, (Item) obj2);
        }

        public int compareItems(Item item, Item item2) {
            return 0;
        }

        @Override
        public String sectionTitle(List list, Item item) {
            return this.title;
        }

        @Override
        public String sectionLabel(List list, Item item) {
            return "";
        }
    }

    @Override
    public void onResponse(String str) {
        // loadTask is cleared first, so the initial fetch counts as finished even if parsing fails
        // below.
        this.loadTask = null;
        try {
            String optString;
            String optString2;
            // A reply starting with "[" is a bare user array. It becomes the contacts,
            // appointments come from toUserList(null), both titles stay empty and maxPage is
            // unchanged. Any other reply is parsed as an object carrying users, recommendations,
            // maxPage and titles.
            if (str != null && str.startsWith("[")) {
                this.adapter.setContacts(ApiHelper.toUserList(new JSONArray(str)));
                this.adapter.setAppointments(ApiHelper.toUserList(null));
                optString = "";
                optString2 = "";
            } else {
                JSONObject jSONObject = new JSONObject(str);
                this.adapter.setContacts(ApiHelper.getUsers(jSONObject));
                this.adapter.setAppointments(ApiHelper.getRecommendations(jSONObject));
                try {
                    // A missing maxPage is logged and the previous value is kept; the rest of the
                    // reply is still used.
                    this.maxPage = jSONObject.getInt("maxPage");
                } catch (JSONException e) {
                    AppLog.logUnknownThrowable(e);
                }
                optString = jSONObject.optString("recommendations_title");
                optString2 = jSONObject.optString("users_title");
            }
            // Empty titles fall back to string resources: the users title to the all-users text
            // and the recommendations title to the recommended-users text.
            if (TextUtils.isEmpty(optString2)) {
                optString2 = EyeGuideCFApp.getInstance().getApplicationContext().getString(R.string.contactsTitleAllUsers);
            }
            if (TextUtils.isEmpty(optString)) {
                optString = EyeGuideCFApp.getInstance().getApplicationContext().getString(R.string.contactsTitleRecommendedUsers);
            }
            // titleFirst sections the online factory's source and takes the recommendations title;
            // titleSecond sections the offline source and takes the users title.
            this.titleFirst.setTitle(optString);
            this.titleSecond.setTitle(optString2);
            ItemLoader dataRequest = this.result;
            // The list is rebuilt from the current result with the current alpha filter.
            startTask(new LoaderTask(dataRequest, this.alphaFilter));
        } catch (JSONException e2) {
            // A parse failure is logged and passed to the callback, and no LoaderTask starts.
            AppLog.logUnknownThrowable(e2);
            this.callback.onError(e2);
        }
    }

    @Override
    public boolean isFilterEnabled() {
        return FeatureConfig.hasNoMatchMakingFilterThemes();
    }

    public UserApi.SortOrder getMatchSortOrder() {
        return this.sortOrder;
    }

    /**
     * Requests the next page only when no page fetch is running and currentPage is below maxPage.
     * For example, with maxPage 3: the initial fetch asked for page 0, this call sends 1 and the
     * reply raises currentPage to 2, the next call sends 2 and raises it to 3, and after that 3 <
     * 3 stops paging.
     */
    public void loadNextPage() {
        AsyncTask asyncTask = this.nextPageTask;
        if (asyncTask == null || asyncTask.getStatus() == AsyncTask.Status.FINISHED) {
            if (this.currentPage < this.maxPage) {
                try {
                    // result is rebuilt with fresh section providers, so the titles set in the
                    // reply below go onto the new ones.
                    this.result = loadData(this.filter, this.sortMode, this.alphaFilter);
                } catch (Exception e) {
                    ViewCallback viewCallback = this.callback;
                    if (viewCallback != null) {
                        viewCallback.onError(e);
                    }
                    this.result = null;
                    return;
                }
                this.result.setFirstPage(true);
                FilterState filterState = this.filter;
                if (filterState != null) {
                    ToggleFilter toggle = filterState.getToggle("onlySuitable");
                    if (toggle != null) {
                        setOnlySuitable(toggle.isChecked());
                    }
                }
                ((MatchmakingListFragment) this.callback).showProgress();
                this.nextPageTask = UserApi.fetchMatches(EyeGuideCFApp.getInstance().getApplicationContext(), new ResponseCallback() {
                    @Override
                    public void onResponse(String str) {
                        ((MatchmakingListFragment) RecommendationsLoader.this.callback).hideProgress();
                        // The page advances before parsing, so even a malformed reply moves paging
                        // forward.
                        RecommendationsLoader.this.currentPage++;
                        RecommendationsLoader.this.nextPageTask = null;
                        String str2;
                        try {
                            JSONObject jSONObject = new JSONObject(str);
                            List users = ApiHelper.getUsers(jSONObject);
                            // Later pages go through addContacts, while the first page goes
                            // through setContacts; recommendations are not touched here.
                            RecommendationsLoader.this.adapter.addContacts(users);
                            // Unlike the first page, a missing maxPage here throws into the catch
                            // below, so the list is not rebuilt.
                            RecommendationsLoader.this.maxPage = jSONObject.getInt("maxPage");
                            String optString = jSONObject.optString("recommendations_title");
                            String optString2 = jSONObject.optString("users_title");
                            String string = TextUtils.isEmpty(optString2) ? EyeGuideCFApp.getInstance().getApplicationContext().getString(R.string.contactsTitleAllUsers) : optString2;
                            if (!TextUtils.isEmpty(optString)) {
                                str2 = optString;
                            } else {
                                str2 = EyeGuideCFApp.getInstance().getApplicationContext().getString(R.string.contactsTitleRecommendedUsers);
                            }
                            RecommendationsLoader.this.titleFirst.setTitle(str2);
                            RecommendationsLoader.this.titleSecond.setTitle(string);
                            RecommendationsLoader.this.startTask(new LoaderTask(RecommendationsLoader.this.result, RecommendationsLoader.this.alphaFilter));
                        } catch (JSONException e2) {
                            AppLog.logUnknownThrowable(e2);
                            RecommendationsLoader.this.callback.onError(e2);
                        }
                    }

                    @Override
                    public void onError(Exception exc) {
                        ((MatchmakingListFragment) RecommendationsLoader.this.callback).hideProgress();
                    }

                    @Override
                    public void onHttpError(int i, String str) {
                        ((MatchmakingListFragment) RecommendationsLoader.this.callback).hideProgress();
                    }
                }, this.adapter, getFilterSpec(), this.onlySuitable, this.alphaFilter, this.useCache, this.showHidden, this.currentPage, this.sortOrder);
            }
        }
    }

    public void setOnlySuitable(boolean z) {
        this.onlySuitable = z;
    }

    public void setShowHidden(boolean z) {
        this.showHidden = z;
    }

    @Override
    public void applyFilter(FilterState filterState) {
        // The alpha filter and the current items are dropped before reloading, so the new filter
        // starts from an unfiltered list.
        this.filter = filterState;
        this.alphaFilter = null;
        this.items = null;
        resetFilter();
    }

    public void setSortOrder(UserApi.SortOrder sortOrder) {
        this.sortOrder = sortOrder;
        // Changing the sort order reloads at once through resetFilter.
        resetFilter();
    }

    public void setSortPosition(int i) {
        this.sortPosition = i;
    }

    @Override
    public LoadFlag[] getSortOrders() {
        // An empty array, so no sort orders are offered.
        return new LoadFlag[0];
    }

    protected AsyncTask startLoading() {
        // The initial fetch always asks for page 0 and reports to this object.
        return UserApi.fetchMatches(EyeGuideCFApp.getInstance().getApplicationContext(), this, this.adapter, getFilterSpec(), this.onlySuitable, this.alphaFilter, this.useCache, this.showHidden, 0, this.sortOrder);
    }

    @Override
    public void onError(Exception exc) {
        this.loadTask = null;
        // The profile's lists are cleared before the error reaches the callback, a short toast is
        // shown and the host refreshes.
        this.adapter.clearLists();
        this.callback.onError(exc);
        Toast.makeText(EyeGuideCFApp.getInstance(), R.string.meetingError, Toast.LENGTH_SHORT).show();
        this.callback.getDisplayHost().refreshScreen();
    }

    @Override
    public void onHttpError(int i, String str) {
        this.loadTask = null;
        // HTTP 403 clears the session and refreshes the host without calling onError. Any other
        // code is logged and handled as onError with the body as message.
        if (i == 403) {
            ApiHelper.clearSession();
            this.callback.getDisplayHost().refreshScreen();
            return;
        }
        AppLog.logInfo("server error: " + i + " " + str);
        onError(new RuntimeException(str));
    }

    @Override
    public Uri getItemUri(Item item) {
        if (item instanceof Contact) {
            return AppUris.appointmentIdUri(item.getUuid());
        }
        return null;
    }

    @Override
    protected DataLoader loadData(FilterState filterState, LoadFlag loadFlag, String str) throws Exception {
        OfflineContactFactory offlineContactFactory = new OfflineContactFactory();
        OnlineContactFactory onlineContactFactory = new OnlineContactFactory();
        // The sort flag is only stored as the lastSortOrder preference; both sources are added
        // with NONE instead.
        EyeGuideCFApp.getInstance().setStringPref("lastSortOrder", loadFlag.toString());
        DataLoader dataLoader = new DataLoader(true);
        TitleComparator titleComparator = new TitleComparator();
        this.titleFirst = titleComparator;
        titleComparator.setTitle("");
        TitleComparator titleComparator2 = new TitleComparator();
        this.titleSecond = titleComparator2;
        titleComparator2.setTitle("");
        LoadFlag loadFlag2 = LoadFlag.NONE;
        Integer num = ItemLoader.MODE_SECTIONED;
        // The online source is added before the offline one, each sectioned and observed by this
        // loader with its own title provider.
        dataLoader.addSortedSource(onlineContactFactory, loadFlag2, num, this, this.titleFirst);
        dataLoader.addSortedSource(offlineContactFactory, loadFlag2, num, this, this.titleSecond);
        return dataLoader;
    }

    @Override
    public void onItemsLoaded(Repository repository, List list) {
    }

    @Override
    public void onPostLoad(List list) {
    }

    @Override
    public void onCacheLoaded(List list) {
    }

    @Override
    public Uri getMenuUri(int i) {
        return null;
    }

    @Override
    public void createMenu(Menu menu) {
        super.createMenu(menu);
    }

    @Override
    public void load() {
        // load only reports the list view to analytics; fetching is started by resetFilter.
        AnalyticsTracker.getInstance().trackListView(getItemClass());
    }

    /**
     * Replaces the profile with a new empty one and saves it, rebuilds result, then feeds the
     * cached text through onResponse. It returns true for any non-empty text. onResponse handles
     * its own JSON errors, so malformed cached text still returns true.
     */
    private boolean loadFromCache(File file) {
        boolean z = false;
        try {
            String readText = FileStorage.INSTANCE.readText(file);
            if (!TextUtils.isEmpty(readText)) {
                UserProfile userProfile = new UserProfile();
                this.adapter = userProfile;
                UserApi.saveProfile(userProfile);
                this.result = loadData(this.filter, this.sortMode, this.alphaFilter);
                this.result.setFirstPage(true);
                onResponse(readText);
                z = true;
            }
            return z;
        } catch (Exception e) {
            AppLog.logUnknownThrowable(e);
            return z;
        }
    }

    private File loadCachedFile() {
        File databaseFile = null;
        try {
            // Returns null when the "mm.json" database file does not exist, or when
            // getDatabaseFile throws before assigning it.
            databaseFile = FileStorage.INSTANCE.getDatabaseFile("mm.json", false, false);
            if (!databaseFile.exists()) {
                return null;
            }
        } catch (Exception e) {
            AppLog.logUnknownThrowable(e);
        }
        return databaseFile;
    }

    @Override
    public String getEmptyMessage() {
        return EyeGuideCFApp.getInstance().getString(R.string.emptyMessageContacts);
    }
}
